// Stand-in for the host platform: a text value in a printed row.
package kd.bos.print.core.data.field;

public class TextField extends Field {

    public TextField(String value) { super(value); }
}
