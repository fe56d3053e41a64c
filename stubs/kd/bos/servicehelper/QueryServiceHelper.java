// Stand-in for the host platform's query service: selects over one stored entity through the data engine.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    // A property path in a select: not inside a literal, not a function name, not a keyword.
    private static final Pattern PATH = Pattern.compile("(?<![\\w.])[A-Za-z_][\\w.]*+(?!\\s*\\()");
    private static final Set<String> KEYWORDS = Set.of("as", "and", "or", "not", "is", "null", "in", "case", "when",
        "then", "else", "end");

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        DataSet dataSet = queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(type);
            for (String name : names) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        return rows;
    }

    /**
     * Each path of the select and order becomes a column of the stored objects that pass the filters (a reference
     * gives its pk, a path through a multi-select one row per entry); the data engine then sorts and selects.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        String[] orders = StringUtils.isBlank(orderBys) ? new String[0] : orderBys.split(",");
        Set<String> pathSet = paths(selectFields);
        for (String order : orders) {
            pathSet.add(order.trim().split("\\s+")[0]);
        }
        List<String> paths = new ArrayList<>(pathSet);
        DynamicObject[] all = BusinessDataServiceHelper.load(entityName, null);
        DataType[] types = paths.stream().map(path -> typeOf(all, path)).toArray(DataType[]::new);
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(paths.toArray(new String[0]), types));
        for (DynamicObject object : BusinessDataServiceHelper.load(entityName, filters)) {
            List<List<Object>> columns = new ArrayList<>();
            int count = 1;
            for (String path : paths) {
                List<Object> values = pathValues(object, path);
                columns.add(values);
                count = Math.max(count, values.size());
            }
            for (int n = 0; n < count; n++) {
                Object[] row = new Object[paths.size()];
                for (int i = 0; i < row.length; i++) {
                    List<Object> values = columns.get(i);
                    row[i] = values.size() == 1 ? values.get(0) : n < values.size() ? values.get(n) : null;
                }
                builder.append(row);
            }
        }
        return builder.build().orderBy(orders).select(selectFields);
    }

    /** Values at a dotted path: references walked, one value per multi-select entry, a reference at the end as its pk. */
    public static List<Object> pathValues(DynamicObject object, String path) {
        List<Object> values = new ArrayList<>();
        collect(object, path.split("\\."), 0, values);
        return values;
    }

    private static void collect(Object value, String[] parts, int at, List<Object> out) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection entries = (DynamicObjectCollection) value;
            for (DynamicObject entry : entries) {
                collect(at == parts.length ? entry.get("fbasedataid") : entry, parts, at, out);
            }
            if (entries.isEmpty()) {
                out.add(null);
            }
        } else if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (at == parts.length) {
                out.add(object.getPkValue());
            } else {
                collect(object.get(parts[at]), parts, at + 1, out);
            }
        } else {
            out.add(at == parts.length ? value : null);
        }
    }

    private static Set<String> paths(String selectFields) {
        Set<String> paths = new LinkedHashSet<>();
        Matcher matcher = PATH.matcher(selectFields.replaceAll("'[^']*'", "''"));
        while (matcher.find()) {
            if (!KEYWORDS.contains(matcher.group().toLowerCase())) {
                paths.add(matcher.group());
            }
        }
        return paths;
    }

    // A stored column's type comes from its values over all objects of the entity.
    private static DataType typeOf(DynamicObject[] objects, String path) {
        for (DynamicObject object : objects) {
            for (Object value : pathValues(object, path)) {
                if (value != null) {
                    return DataType.of(value);
                }
            }
        }
        return DataType.StringType;
    }
}
