// Stand-in for the host platform's data engine: the column layout of a data set.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("RowMeta: " + names.length + " names but " + types.length + " types");
        }
        this.names = names.clone();
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
            index.putIfAbsent(names[i], i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public int getFieldIndex(String name) {
        Integer i = index.get(name);
        return i == null ? -1 : i;
    }

    // Index of a column; an unknown name throws.
    int indexOf(String name) {
        int i = name == null ? -1 : getFieldIndex(name.trim());
        if (i < 0) {
            throw new IllegalArgumentException("Unknown field: " + name);
        }
        return i;
    }

    int size() {
        return fields.length;
    }

    DataType type(int i) {
        return fields[i].getDataType();
    }

    // A copy of the values converted to the column types.
    Object[] convertRow(Object[] values) {
        if (values.length != fields.length) {
            throw new IllegalArgumentException("Row has " + values.length + " values, expected " + fields.length);
        }
        Object[] out = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = type(i).convert(values[i]);
        }
        return out;
    }
}
