// Stand-in for the host platform: listener called before a base data picker opens.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
