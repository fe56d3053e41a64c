// Stand-in for the host platform's data engine: the Long column type.
package kd.bos.algo.datatype;

import java.math.BigDecimal;
import kd.bos.algo.DataType;

public class LongType extends DataType {
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return new BigDecimal(String.valueOf(value).trim()).longValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert '" + value + "' to Long");
        }
    }
}
