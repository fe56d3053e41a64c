// Stand-in for the host platform's data engine: the String column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    @Override
    public Object convert(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
