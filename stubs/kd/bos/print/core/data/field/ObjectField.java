// Stand-in for the host platform: any value in a printed row.
package kd.bos.print.core.data.field;

public class ObjectField extends Field {

    public ObjectField(Object value) { super(value); }
}
