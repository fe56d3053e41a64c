// Stand-in for the host platform: a value in a printed row.
package kd.bos.print.core.data.field;

public abstract class Field {

    private final Object value;

    protected Field(Object value) { this.value = value; }

    // The value's text, empty for null.
    @Override
    public String toString() { return value == null ? "" : value.toString(); }
}
