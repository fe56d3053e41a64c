// Stand-in for the host platform's data engine: a pending inner or left join of two data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<Integer> leftKeys = new ArrayList<>();
    private final List<Integer> rightKeys = new ArrayList<>();
    private final List<Integer> outCols = new ArrayList<>();
    private final List<Boolean> outRight = new ArrayList<>();   // whether each output column is from the right

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(left.getRowMeta().indexOf(leftField));
        rightKeys.add(right.getRowMeta().indexOf(rightField));
        return this;
    }

    // Each name is looked up in the left columns first, then the right.
    public JoinDataSet select(String[] fields) {
        outCols.clear();
        outRight.clear();
        for (String f : fields) {
            boolean fromRight = left.getRowMeta().getFieldIndex(f.trim()) < 0;
            outCols.add((fromRight ? right : left).getRowMeta().indexOf(f));
            outRight.add(fromRight);
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        outCols.clear();
        outRight.clear();
        for (String f : leftFields) {
            outCols.add(left.getRowMeta().indexOf(f));
            outRight.add(false);
        }
        for (String f : rightFields) {
            outCols.add(right.getRowMeta().indexOf(f));
            outRight.add(true);
        }
        return this;
    }

    // Left rows in order, each with its matching right rows in order; LEFT keeps unmatched rows with nulls.
    public DataSet finish() {
        int n = outCols.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            RowMeta m = (outRight.get(i) ? right : left).getRowMeta();
            names[i] = m.getFieldNames()[outCols.get(i)];
            types[i] = m.type(outCols.get(i));
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rest()) {
            List<Object> key = key(r, rightKeys);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rest()) {
            List<Object> key = key(l, leftKeys);
            List<Object[]> matches = key == null ? null : index.get(key);
            if (matches == null && type == JoinType.LEFT) {
                out.add(combine(l, null));
            }
            for (Object[] r : matches == null ? Collections.<Object[]>emptyList() : matches) {
                out.add(combine(l, r));
            }
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    // The join key of a row by value; null when a key value is null (such rows never match).
    private static List<Object> key(Object[] row, List<Integer> cols) {
        Object[] key = new Object[cols.size()];
        for (int i = 0; i < key.length; i++) {
            if (row[cols.get(i)] == null) {
                return null;
            }
            key[i] = Expr.key(row[cols.get(i)]);
        }
        return Arrays.asList(key);
    }

    private Object[] combine(Object[] l, Object[] r) {
        Object[] out = new Object[outCols.size()];
        for (int i = 0; i < out.length; i++) {
            Object[] from = outRight.get(i) ? r : l;
            out[i] = from == null ? null : from[outCols.get(i)];
        }
        return out;
    }
}
