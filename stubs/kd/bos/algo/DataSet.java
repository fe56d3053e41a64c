// Stand-in for the host platform's data engine: an in-memory data set that is consumed by iterating it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

// Operations work on the rows not yet consumed and return a new DataSet; the source is left as it was.
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    // The rows not yet consumed (row arrays are never changed in place, so they may be shared).
    List<Object[]> rest() {
        return rows.subList(cursor, rows.size());
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public void close() {
        // nothing to release
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    public DataSet select(String items) {
        return select(splitTopLevel(items));
    }

    public DataSet select(String[] items) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String text : items) {
            Expr.Item item = Expr.parseItem(text, meta);
            names.add(item.name());
            exprs.add(item.expr());
        }
        return compute(names, exprs);
    }

    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    // An existing name is replaced in its place, a new one appended; all are evaluated on the source row.
    public DataSet addFields(String[] exprs, String[] names) {
        if (exprs.length != names.length) {
            throw new IllegalArgumentException("addFields: " + exprs.length + " expressions, " + names.length + " names");
        }
        List<String> outNames = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        List<Expr> outExprs = new ArrayList<>();
        for (int i = 0; i < meta.size(); i++) {
            outExprs.add(Expr.column(meta, i));
        }
        for (int i = 0; i < exprs.length; i++) {
            Expr e = Expr.parse(exprs[i], meta);
            int at = outNames.indexOf(names[i].trim());
            if (at >= 0) {
                outExprs.set(at, e);
            } else {
                outNames.add(names[i].trim());
                outExprs.add(e);
            }
        }
        return compute(outNames, outExprs);
    }

    public DataSet addNullField(String name) {
        return addField("null", name);
    }

    // The column keeps its type and place; the values are converted to its type.
    public DataSet updateField(String name, String expr) {
        int at = meta.indexOf(name);
        Expr e = Expr.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] copy = row.clone();
            copy[at] = meta.type(at).convert(e.eval(row));
            out.add(copy);
        }
        return new DataSet(meta, out);
    }

    public DataSet filter(String expr) {
        return splitByFilter(new String[]{expr}, false)[0];
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    // One set per expression (the rows for which it is the first true one), then the unmatched rows if asked.
    public DataSet[] splitByFilter(String[] exprs, boolean includeRest) {
        Expr[] parsed = new Expr[exprs.length];
        List<List<Object[]>> parts = new ArrayList<>();
        for (int i = 0; i <= exprs.length; i++) {
            parts.add(new ArrayList<>());
            if (i < exprs.length) {
                parsed[i] = Expr.parse(exprs[i], meta);
            }
        }
        for (Object[] row : rest()) {
            int hit = 0;
            while (hit < parsed.length && !parsed[hit].test(row)) {
                hit++;
            }
            parts.get(hit).add(row);
        }
        DataSet[] out = new DataSet[includeRest ? parts.size() : exprs.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new DataSet(meta, parts.get(i));
        }
        return out;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(copy(), fields);
    }

    // Rows of this set, then of each other set converted to this set's column types.
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet other : others) {
            if (other.meta.size() != meta.size()) {
                throw new IllegalArgumentException("union: " + other.meta.size() + " columns, expected " + meta.size());
            }
            for (Object[] row : other.rest()) {
                out.add(meta.convertRow(row));
            }
        }
        return new DataSet(meta, out);
    }

    // Items "name", "name ASC" or "name DESC"; stable, nulls first.
    public DataSet orderBy(String[] items) {
        int[] cols = new int[items.length];
        boolean[] desc = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+");
            desc[i] = parts.length == 2 && parts[1].equalsIgnoreCase("desc");
            if (parts.length > 2 || parts.length == 2 && !desc[i] && !parts[1].equalsIgnoreCase("asc")) {
                throw new IllegalArgumentException("Bad orderBy item: " + items[i]);
            }
            cols[i] = meta.indexOf(parts[0]);
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort((a, b) -> {
            for (int i = 0; i < cols.length; i++) {
                Object x = a[cols[i]];
                Object y = b[cols[i]];
                int c = x == null || y == null || !desc[i] ? Expr.compareNullsFirst(x, y) : Expr.compare(y, x);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        return new DataSet(meta, out);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(copy(), right.copy(), type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    // A new set with one column per expression, evaluated on each remaining row.
    private DataSet compute(List<String> names, List<Expr> exprs) {
        DataType[] types = new DataType[exprs.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = exprs.get(i).type;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] values = new Object[types.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = exprs.get(i).eval(row);
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names.toArray(new String[0]), types), out);
    }

    // Splits at commas outside parentheses and quotes.
    private static String[] splitTopLevel(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out.toArray(new String[0]);
    }
}
