// Stand-in for the host platform: what a form is opened with.
package kd.bos.form;

public class FormShowParameter {
}
