// Stand-in for the host platform's data engine: the column data types and value conversion.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public abstract class DataType {
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType TimestampType = new kd.bos.algo.datatype.TimestampType();

    protected DataType() {
    }

    // Converts a value to this type; null stays null, an unconvertible value throws IllegalArgumentException.
    public abstract Object convert(Object value);

    // The type of a Java value.
    public static DataType of(Object value) {
        if (value instanceof Integer || value instanceof Short) {
            return IntegerType;
        }
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return BigDecimalType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof Date) {
            return TimestampType;
        }
        return StringType;
    }

    // The short name, e.g. "BigDecimal".
    @Override
    public String toString() {
        return getClass().getSimpleName().replace("Type", "");
    }
}
