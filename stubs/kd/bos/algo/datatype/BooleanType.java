// Stand-in for the host platform's data engine: the Boolean column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equals("1") || s.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (s.equals("0") || s.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        }
        throw new IllegalArgumentException("Cannot convert '" + value + "' to Boolean");
    }
}
