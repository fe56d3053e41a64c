// Stand-in for the host platform's data engine: the BigDecimal column type.
package kd.bos.algo.datatype;

import java.math.BigDecimal;
import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                // fall through to the error below
            }
        }
        throw new IllegalArgumentException("Cannot convert '" + value + "' to BigDecimal");
    }
}
