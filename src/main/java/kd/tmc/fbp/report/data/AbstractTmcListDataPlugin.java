/*
 * Supplies tree helpers to report data plug-ins whose rows carry rowid, pid and level. Both public
 * tree methods read the DataSet into Object[] rows, index children by pid with getChildren, and
 * build a new DataSet from the worked arrays. getSumDataSetByLevel rolls each row's sum fields up
 * over its whole subtree; removeNoDataTreeDs prunes empty leaves and then branches left without
 * children. transQueryParam turns the query's filter items into a name-to-value map.
 */
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 资金报表取数插件基类：树形报表（rowid、pid、level）的汇总
 */
public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * 过滤条件转为Map：过滤字段 -> 值
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        // A repeated property name keeps the value of its last filter item.
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }

    /**
     * 按层级汇总：每行保留其所有列（otherFields 原样带出），汇总字段为本行值加其下所有行的值（pid为上级rowid，空值按0），
     * 结果按level排列。
     */
    public DataSet getSumDataSetByLevel(DataSet ds, List<String> sumFields, String otherFields) {
        RowMeta rowMeta = ds.getRowMeta();
        List<Object[]> rows = readRows(ds);
        Map<String, List<Object[]>> children = getChildren(rows, rowMeta);
        int[] sumIndexes = sumFields.stream().mapToInt(rowMeta::getFieldIndex).toArray();
        // Subtree totals are memoized per row. Arrays use identity for equals and hashCode, so the
        // key is the row object itself, and a row first reached as another row's child is not
        // summed again.
        Map<Object[], BigDecimal[]> sums = new HashMap<>();
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Sums go into a clone, leaving the row in rows with its own values.
            Object[] sumRow = row.clone();
            // For example, rows A (rowid 1, no pid, amount null), B (pid 1, 100) and C (pid 1, 50)
            // give A 150, B 100 and C 50.
            BigDecimal[] rowSums = sumBelow(row, rowMeta, sumIndexes, children, sums);
            for (int i = 0; i < sumIndexes.length; i++) {
                sumRow[sumIndexes[i]] = rowSums[i];
            }
            result.add(sumRow);
        }
        int level = rowMeta.getFieldIndex("level");
        // List.sort is stable, so rows of one level keep their input order; a null level sorts
        // first.
        result.sort(Comparator.comparing(row -> (Integer) DataType.IntegerType.convert(row[level]),
            Comparator.nullsFirst(Comparator.naturalOrder())));
        // Sum columns are declared BigDecimal because their values were replaced with BigDecimals;
        // other columns keep their types.
        DataType[] types = new DataType[rowMeta.getFields().length];
        for (int i = 0; i < types.length; i++) {
            types[i] = sumFields.contains(rowMeta.getFieldNames()[i]) ? DataType.BigDecimalType
                : rowMeta.getFields()[i].getDataType();
        }
        return createDataSet(new RowMeta(rowMeta.getFieldNames(), types), result);
    }

    /**
     * 去掉汇总字段全为0或空的末级行，再去掉因此没有下级的分组行
     */
    public DataSet removeNoDataTreeDs(DataSet ds, List<String> sumFields) {
        RowMeta rowMeta = ds.getRowMeta();
        List<Object[]> rows = readRows(ds);
        // These are the rowids that have at least one child in the input; such group rows are
        // never removed as empty leaves.
        Set<String> groups = getChildren(rows, rowMeta).keySet();
        int rowid = rowMeta.getFieldIndex("rowid");
        // A leaf is removed when every sum field is null or numerically zero, so "0.00" counts as
        // zero.
        rows.removeIf(row -> !groups.contains(String.valueOf(row[rowid])) && sumFields.stream()
            .map(field -> row[rowMeta.getFieldIndex(field)])
            .allMatch(value -> value == null || new BigDecimal(value.toString()).signum() == 0));
        // Removing a childless group can leave its own parent childless, so passes repeat until
        // one removes nothing. For example, group A over zero-valued leaves B and C loses B and C
        // first, then A, and the next pass stops. A group row is removed once it is childless,
        // whatever its own amounts.
        boolean removed = true;
        while (removed) {
            Set<String> parents = getChildren(rows, rowMeta).keySet();
            removed = rows.removeIf(row -> groups.contains(String.valueOf(row[rowid]))
                && !parents.contains(String.valueOf(row[rowid])));
        }
        return createDataSet(rowMeta, rows);
    }

    private BigDecimal[] sumBelow(Object[] row, RowMeta rowMeta, int[] sumIndexes, Map<String, List<Object[]>> children,
        Map<Object[], BigDecimal[]> sums) {
        BigDecimal[] rowSums = sums.get(row);
        if (rowSums != null) {
            return rowSums;
        }
        rowSums = new BigDecimal[sumIndexes.length];
        for (int i = 0; i < sumIndexes.length; i++) {
            Object value = row[sumIndexes[i]];
            rowSums[i] = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
        // rowid is looked up as a string, matching getChildren's keys, so a Long 1 and a String
        // "1" pid link up.
        String rowid = String.valueOf(row[rowMeta.getFieldIndex("rowid")]);
        for (Object[] child : children.getOrDefault(rowid, new ArrayList<>())) {
            BigDecimal[] childSums = sumBelow(child, rowMeta, sumIndexes, children, sums);
            for (int i = 0; i < sumIndexes.length; i++) {
                rowSums[i] = rowSums[i].add(childSums[i]);
            }
        }
        sums.put(row, rowSums);
        return rowSums;
    }

    // 上级rowid -> 下级行
    private Map<String, List<Object[]>> getChildren(List<Object[]> rows, RowMeta rowMeta) {
        int pid = rowMeta.getFieldIndex("pid");
        Map<String, List<Object[]>> children = new HashMap<>();
        for (Object[] row : rows) {
            // Rows with a null pid are roots and belong to no group.
            if (!Objects.isNull(row[pid])) {
                children.computeIfAbsent(String.valueOf(row[pid]), key -> new ArrayList<>()).add(row);
            }
        }
        return children;
    }

    private List<Object[]> readRows(DataSet ds) {
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        // Values are read by field name into arrays in RowMeta order, the positions that
        // getFieldIndex returns.
        for (Row row : ds.copy()) {
            Object[] values = new Object[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                values[i] = row.get(fieldNames[i]);
            }
            rows.add(values);
        }
        return rows;
    }

    private DataSet createDataSet(RowMeta rowMeta, List<Object[]> rows) {
        return Algo.create(getClass().getSimpleName()).createDataSet(new Input[] {new CollectionInput(rowMeta, rows)});
    }
}
