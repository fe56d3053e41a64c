// Stand-in for the host platform's data engine: a row backed by an array of values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

final class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String name) {
        return values[meta.indexOf(name)];
    }

    @Override
    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public Long getLong(String name) {
        return (Long) DataType.LongType.convert(get(name));
    }

    @Override
    public Integer getInteger(String name) {
        return (Integer) DataType.IntegerType.convert(get(name));
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(name));
    }

    @Override
    public Date getDate(String name) {
        return (Date) DataType.TimestampType.convert(get(name));
    }
}
