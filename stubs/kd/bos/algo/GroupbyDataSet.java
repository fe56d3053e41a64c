// Stand-in for the host platform's data engine: a pending group-by with sums.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final List<Integer> cols = new ArrayList<>();   // group columns, then summed columns
    private final int keyCount;

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        for (String f : fields) {
            cols.add(source.getRowMeta().indexOf(f));
        }
        keyCount = fields.length;
    }

    public GroupbyDataSet sum(String field) {
        cols.add(source.getRowMeta().indexOf(field));
        return this;
    }

    // The group columns (types kept), then one BigDecimal sum per summed field; groups in order of first appearance.
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int n = cols.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            names[i] = meta.getFieldNames()[cols.get(i)];
            types[i] = i < keyCount ? meta.type(cols.get(i)) : DataType.BigDecimalType;
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rest()) {
            Object[] key = new Object[keyCount];
            Object[] first = new Object[n];
            for (int i = 0; i < keyCount; i++) {
                key[i] = Expr.key(row[cols.get(i)]);
                first[i] = row[cols.get(i)];
            }
            Object[] group = groups.computeIfAbsent(Arrays.asList(key), k -> first);
            for (int i = keyCount; i < n; i++) {
                Object v = row[cols.get(i)];
                if (v != null) {
                    group[i] = group[i] == null ? Expr.dec(v) : ((BigDecimal) group[i]).add(Expr.dec(v));
                }
            }
        }
        return new DataSet(new RowMeta(names, types), new ArrayList<>(groups.values()));
    }
}
