// Stand-in for the host platform: a control on a form.
package kd.bos.form.control;

public class Control {
}
