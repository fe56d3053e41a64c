/*
 * Builds a tree-shaped report dataset that nests business rows under the organisation structure,
 * and trims that tree after level summing. getOrgDateSet reads the org tree, optionally cut down
 * to selected orgs and re-parented to their nearest selected ancestor. getBizDsWithOrgTree joins
 * business rows to that tree and stacks three row kinds into one union sharing rowid, pid,
 * isgroupnode and level columns: org rows, intermediate rows under group orgs, and business rows.
 * updataRowId and updataPId rebuild datasets row by row to assign fresh ids and remap parents, and
 * getDsMap turns two columns into a lookup map. getSumDataSet hands summing to the list plugin and
 * then drops leaf rows that carry no data.
 */
package kd.tmc.bei.report.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class BankDailyBalanceTreeQueryHelper {

    private final static Log logger = LogFactory.getLog(BankDailyBalanceTreeQueryHelper.class);

    /**
     * Tree bookkeeping columns carried by every output row; they head the shared select list and
     * are excluded from default-value maps and from the carried fields passed to summing.
     */
    private static final List<String> TREELIST = Arrays.asList("rowid", "pid", "isgroupnode", "level", "sumlevel");
    private static final String LONGNUMBER = "longnumber";


    /**
     * Same as the eight-argument form with no company view id, so getOrgDateSet picks the org view
     * by number instead of by id.
     */
    public static DataSet getBizDsWithOrgTree(DataSet bizDsBase, String lField, String rField,
        List<String> sumList, Map<String, String> vTreeBaseMap, Map<String, String> vbizBaseMap, List<Long> orgIdList) {
        return getBizDsWithOrgTree(bizDsBase, lField, rField, sumList, vTreeBaseMap, vbizBaseMap,null, orgIdList);
    }

    /**
     * Flat fallback: every row gets pid 0, isgroupnode '0' and level 0, giving a one-level tree.
     * The rowid added here is the same for all rows; updataRowId then replaces it with a fresh id
     * per row.
     */
    public static DataSet getBizDsUpOrgTree(DataSet bizDsBase) {
        if(bizDsBase == null) return bizDsBase;
        return updataRowId(bizDsBase.addFields(new String[] {String.valueOf(DBServiceHelper.genGlobalLongId()), "0","'0'","0"},
    new String[] {"rowid", "pid", "isgroupnode", "level"}));
    }

    public static DataSet getBizDsWithOrgTree(DataSet bizDsBase, String lField, String rField,
        List<String> sumList, Map<String, String> vTreeBaseMap, Map<String, String> vbizBaseMap,Long companyViewId, List<Long> orgIdList) {

        if(bizDsBase == null || lField == null || rField == null) return bizDsBase;

        if(vTreeBaseMap == null) vTreeBaseMap = new HashMap<>(10);
        if(vbizBaseMap == null) vbizBaseMap = new HashMap<>(10);

        //获取组织数据数据
        DataSet orgDataSet = getOrgDateSet(companyViewId, orgIdList);

        // Empty business data or no org data gives the flat tree, with longnumber added as a null
        // column so the column set still includes it. isEmpty runs on a copy so bizDsBase stays
        // readable afterwards.
        if(orgDataSet == null || bizDsBase.copy().isEmpty()) return getBizDsUpOrgTree(bizDsBase.addNullField(LONGNUMBER));

        //判断是否存在
         boolean islField =
                 Arrays.stream(orgDataSet.getRowMeta().getFields()).anyMatch(o -> o.getName().equals(lField));
         boolean isrField =
                 Arrays.stream(bizDsBase.getRowMeta().getFields()).anyMatch(o -> o.getName().equals(rField));

         if(!(islField && isrField)) return getBizDsUpOrgTree(bizDsBase.addNullField(LONGNUMBER));

        //合并select集合
        List<String> fieldList = new ArrayList<>(TREELIST);
        fieldList.addAll(vTreeBaseMap.keySet());
        fieldList.addAll(vbizBaseMap.keySet());
        fieldList.addAll(sumList);
        fieldList.add(LONGNUMBER);

        String[] selectField = fieldList.toArray(new String[0]);

        //汇总字段默认值
        String[] sumVel = sumList.stream().map(o -> "0").toArray(String[]::new);

        //join select
        DataSet orgBizDs =
            orgDataSet.copy().join(bizDsBase).on(lField, rField).select(selectField).finish();

        //分组字段
        List<String> groupField = new ArrayList<>(TREELIST);
        groupField.addAll(vTreeBaseMap.keySet());
        groupField.add(LONGNUMBER);

        //分组组织下的中间层级
        DataSet groupNodeDs =
            orgBizDs.copy().where(" isgroupnode='1'").groupBy(groupField.toArray(new String[0])).finish();
        groupNodeDs = addMapFields(groupNodeDs, vbizBaseMap).addFields(sumVel, sumList.toArray(new String[0]))
            .updateField("pid", "rowid").updateField("level", "level+1").select(selectField);
        groupNodeDs = updataRowId(groupNodeDs);
        // Maps each group org's rowid to the rowid of its intermediate row, so updataPId can hang
        // that org's business rows beneath it.
        Map<String, String> tPidMap = getDsMap(groupNodeDs, "pid", "rowid");

        //添加银行账户层级
        DataSet accountDs =
            orgBizDs.updateField("pid", "rowid").updateField("level", "level+" + (tPidMap.size()>0 ? "2" : "1"));
        accountDs = updataRowId(accountDs);
         accountDs =  updataPId(accountDs, tPidMap);

        if(accountDs == null) return accountDs;
        //合并self数据
        DataSet orgRowDs = addMapFields(orgDataSet,vbizBaseMap);
        orgRowDs = addMapFields(orgRowDs,vTreeBaseMap);
        orgRowDs = orgRowDs.addFields(sumVel,sumList.toArray(new String[0])).select(selectField);
        return accountDs.union(groupNodeDs, orgRowDs);
    }

    /**
     * Builds default-value expressions, keyed by column name, for every business column that is
     * not a tree, summed, vTreeBaseMap or longnumber column. These are used with addFields on rows
     * that carry no business data. Example: a BigDecimal balance maps to 0.00, a Long id to 0, a
     * timestamp to null and any other type to an empty string literal.
     */
    public static Map<String, String> getBizBaseMap(DataSet bizDsBase, List<String> sumList,
        Map<String, String> vTreeBaseMap) {
        if(bizDsBase == null) return Collections.emptyMap();

        Map<String, DataType> bizDsBaseAllFieldMap =
            Arrays.stream(bizDsBase.getRowMeta().getFields()).collect(Collectors.toMap(Field::getName, Field::getDataType));

        List<String> bizDsBaseAllFieldList = new ArrayList<>(bizDsBaseAllFieldMap.keySet());
        if (vTreeBaseMap != null) {
            bizDsBaseAllFieldList.removeAll(vTreeBaseMap.keySet());
        }
        bizDsBaseAllFieldList.removeAll(sumList);
        bizDsBaseAllFieldList.removeAll(TREELIST);
        bizDsBaseAllFieldList.remove(LONGNUMBER);

        return bizDsBaseAllFieldList.stream().collect(Collectors.toMap((o -> o),(o -> {
            DataType tDataType = bizDsBaseAllFieldMap.get(o);
            if (tDataType instanceof BigDecimalType) return "0.00";
            if ((tDataType instanceof IntegerType) || (tDataType instanceof LongType)) return "0";
            if ((tDataType instanceof TimestampType)) return "null";
            return "''";
        })));
    }

    public static List<String> getFieldList(DataSet bizDsBase) {

        if (bizDsBase == null) return Collections.emptyList();
        return Arrays.stream(bizDsBase.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList());
    }

    /**
     * Adds one column per map entry, named by the key and computed from the value expression; an
     * empty map returns the copy unchanged.
     */
    private static DataSet addMapFields(DataSet rowidDataSet, Map<String, String> vTreeGbMap) {
        DataSet bizDS = rowidDataSet.copy();

        if (vTreeGbMap.size() > 0) {
            List<String> vTreeGbKeyList = new ArrayList<>(10);
            List<String> vTreeGbValueList = new ArrayList<>(10);

            for (Map.Entry<String, String> vTreeGbEntry : vTreeGbMap.entrySet()) {
                vTreeGbKeyList.add(vTreeGbEntry.getKey());
                vTreeGbValueList.add(vTreeGbEntry.getValue());
            }

            bizDS = bizDS.addFields(vTreeGbValueList.toArray(new String[0]), vTreeGbKeyList.toArray(new String[0]));
        }
        return bizDS;
    }

    public static DataSet getSumDataSet(DataSet allDateSet,List<String> sumList,boolean isRemoveNoData, AbstractTmcListDataPlugin tAbstractTmcListDataPlugin) {
        if(allDateSet == null || allDateSet.copy().isEmpty() ) return allDateSet;

        // Every column that is neither a tree column nor summed is passed to the plugin's level
        // summing as a carried field.
        List<String> selectList = BankDailyBalanceTreeQueryHelper.getFieldList(allDateSet);
        selectList.removeAll(TREELIST);
        selectList.removeAll(sumList);

        DataSet bizDs =
            tAbstractTmcListDataPlugin.getSumDataSetByLevel(allDateSet, sumList, String.join(",", selectList.toArray(new String[0])));

        if(isRemoveNoData){
            bizDs = tAbstractTmcListDataPlugin.removeNoDataTreeDs(bizDs.copy(), sumList);
        }else{
            // Without removal of empty rows, isgroupnode is recomputed from the data: a row
            // becomes a group node only if some row's pid equals its rowid. Example: r1 with pid 0
            // and r2 with pid r1 give r1 '1' and r2 '0'.
            String[] fieldNames = bizDs.getRowMeta().getFieldNames();
            DataSet pidGroupDs = bizDs.copy().groupBy(new String[] {"pid"}).finish().select("pid parentid");

            bizDs = bizDs.leftJoin(pidGroupDs).on("rowid", "parentid").select(fieldNames,new String[] {"parentid"}).finish();
            bizDs = bizDs.updateField("isgroupnode", "case when parentid=null then '0' else '1' end ");
            // Leaf rows with a null modifytime go into the first part of the split, and index 1
            // holds the remaining rows, so only those leaves are dropped. The summed data must
            // therefore contain a modifytime column.
            bizDs =
                bizDs.splitByFilter(new String[] {"isgroupnode = '0' and modifytime = null"}, true)[1];
        }

        return bizDs;
    }

    /**
     * Rebuilds the dataset row by row under the same row meta, replacing pid with its mapped value
     * when the map has it as a key and copying every other value. Null, empty or pid-less input,
     * or an empty map, returns the input itself.
     */
    private static DataSet updataPId(DataSet bizDsSet, Map<String, String> tPidMap) {

        List<String> rowFieldList = getFieldList(bizDsSet);
        String pid = "pid";
        if(bizDsSet == null || bizDsSet.copy().isEmpty() || !rowFieldList.contains(pid) || tPidMap == null || tPidMap.size() < 1) return bizDsSet;

        DataSet bizDs = bizDsSet.copy();
        DataSetBuilder bizDsBulider = Algo.create(BankDailyBalanceTreeQueryHelper.class.getSimpleName()).createDataSetBuilder(bizDs.getRowMeta());
        for(Row row: bizDs){
            List<Object> updataRow = new ArrayList<>(rowFieldList.size());
            rowFieldList.forEach(rowField ->{
                if(rowField.equals(pid) && tPidMap.containsKey(row.getString(rowField))) {
                    updataRow.add(tPidMap.get(row.getString(rowField)));
                }
                else{
                    updataRow.add(row.get(rowField));
                }
            });
            bizDsBulider.append(updataRow.toArray());
        }
        bizDs.close();

        return bizDsBulider.build();
    }

    /**
     * Reads two columns of a copy into a string map, where a repeated key keeps the value from the
     * last row read; missing columns or empty data give an empty map.
     */
    private static Map<String, String> getDsMap(DataSet bizDsSet, String keyField, String valueField) {

        Map<String, String> tDsMap = new HashMap<>(16);
        List<String> rowFieldList = getFieldList(bizDsSet);

        if(bizDsSet == null || bizDsSet.copy().isEmpty() || !rowFieldList.contains(keyField) || !rowFieldList.contains(valueField) ) return tDsMap;

        DataSet bizDs = bizDsSet.copy();
        for(Row row: bizDs){
            tDsMap.put(row.getString(keyField),row.getString(valueField));
        }
        bizDs.close();
        return tDsMap;
    }

    /**
     * Same row-by-row rebuild as updataPId, but each row's rowid becomes a newly generated global
     * id as a string.
     */
    private static DataSet updataRowId(DataSet bizDsSet) {
        List<String> rowFieldList = getFieldList(bizDsSet);
        String rowid = "rowid";
        if(bizDsSet == null || bizDsSet.copy().isEmpty() || !rowFieldList.contains(rowid) ) return bizDsSet;

        DataSet bizDs = bizDsSet.copy();
        DataSetBuilder bizDsBulider = Algo.create(BankDailyBalanceTreeQueryHelper.class.getSimpleName()).createDataSetBuilder(bizDs.getRowMeta());
        for(Row row: bizDs){
            List<Object> updataRow = new ArrayList<>(rowFieldList.size());
            rowFieldList.forEach(rowField ->{
                if(rowField.equals(rowid)) {
                    updataRow.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
                }
                else{
                    updataRow.add(row.get(rowField));
                }
            });
            bizDsBulider.append(updataRow.toArray());
        }
        bizDs.close();

        return bizDsBulider.build();
    }

    /**
     * Queries the org structure for the tree type shown, narrowed to the given view id or else to
     * the view with the matching number, ordered by sortcode. Leaves get isgroupnode '0', other
     * orgs '1', and all rows get sumlevel 0.
     */
    private static DataSet getOrgDateSet(Long companyViewId, List<Long> orgIdList) {
        QFilter tQFilter = new QFilter("view.treetype", "=", "08");
        if (companyViewId != null) {
            tQFilter.and("view.id", "=", companyViewId);
        }else {
            tQFilter.and("view.number", "=", "08");
        }

        String selectFields =
            "org rowidals,org.name orgname,parent.id pid,parent.number pnumber,( case when isleaf='1' then '0' else '1' end ) isgroupnode,longnumber,level,sortcode,0 sumlevel";

        DataSet orgDataSet =
            QueryServiceHelper.queryDataSet("tree-org", "bos_org_structure", selectFields, tQFilter.toArray(),
                "sortcode");

        if(orgIdList == null || orgIdList.isEmpty()) return orgDataSet;
        // Parent map of the whole tree, taken before filtering, so upward walks can pass through
        // orgs that were not selected.
        Map<String, String> tRowidPidMap = getDsMap(orgDataSet, "rowidals", "pid");
        orgDataSet = orgDataSet.addField("rowidals", "rowid")
        .where("rowid in (" + String.join(",", orgIdList.stream().map(Object::toString).toArray(String[] ::new)) + ")");

        // Orgs whose parent was not selected are re-parented to their nearest selected ancestor,
        // or to 0 if there is none. Example: A and C are selected, C's parent B is not, and B's
        // parent is A. getPid walks from B to A, so tPidMap gets B to A and C's pid becomes A.
        // Keying by the old pid moves all selected children of B together.
        Map<String, String> orgidMap = getDsMap(orgDataSet, "rowid", "pid");
        Map<String, String> tPidMap = new HashMap<>(10);

        for(Map.Entry<String, String> orgidentry : orgidMap.entrySet()){
            String treeOrg = getPid(tRowidPidMap, orgidMap,orgidentry.getValue());
            if(!treeOrg.equals(orgidentry.getValue())) {
                tPidMap.put(orgidentry.getValue(), treeOrg);
            }
        }

        if(tPidMap.size() > 0) {
            orgDataSet = updataPId(orgDataSet, tPidMap);
        }

        return orgDataSet;
    }

    //向上查找已选组织中的上级，找不到时返回"0"
    private static String getPid(Map<String, String> tRowidPidMap, Map<String, String> orgidMap, String treeOrg) {
        // Recurses one parent step per call until it meets a selected id. A selected starting id
        // comes back unchanged, which the caller uses to skip orgs whose parent is already
        // selected.
        if(orgidMap.containsKey(treeOrg)) return treeOrg;
        if(tRowidPidMap.containsKey(treeOrg)) {
            treeOrg = tRowidPidMap.get(treeOrg);
            return getPid(tRowidPidMap, orgidMap, treeOrg);
        }

        return "0";
    }

}
