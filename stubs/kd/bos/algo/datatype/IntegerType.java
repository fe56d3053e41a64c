// Stand-in for the host platform's data engine: the Integer column type.
package kd.bos.algo.datatype;

import java.math.BigDecimal;
import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return new BigDecimal(String.valueOf(value).trim()).intValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert '" + value + "' to Integer");
        }
    }
}
