/*
 * Builds the data for the daily bank balance tree report. It converts the query parameters,
 * resolves the orgs the user may query (failing if there are none) and loads the detail rows. It
 * then adds statcurrency and sumlevel columns, lets the tree helpers add org-tree rows and summary
 * totals for three report amounts, and sorts by longnumber. When the tree step yields nothing, it
 * returns an empty dataset with only a companyname column.
 */
package kd.tmc.bei.report.plugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.report.helper.BankDailyBalanceQueryHelper;
import kd.tmc.bei.report.helper.BankDailyBalanceTreeQueryHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class BankDailyBalanceListDataPlugin extends AbstractTmcListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam) {
        //获取条件
        Map<String, Object> paramMap = this.transQueryParam(reportQueryParam);
        //获取有权限的查询组织
        List<Long> orgIdList = BankDailyBalanceQueryHelper.getQueryOrgIds(reportQueryParam, "filter_org", "filter_orgview");
        // When no queryable org remains, the report fails with a business exception rather than
        // showing empty rows.
        if (EmptyUtil.isEmpty(orgIdList)) {
            throw new KDBizException(ResManager.loadKDString("当前用户无资金组织权限。", "BankDailyBalanceListDataPlugin_0", "tmc-bei-report", new Object[0]));
        }
        // The org list is put into paramMap under orgIdList and passed to the detail query.
        paramMap.put("orgIdList", orgIdList);
        DataSet bizDs = BankDailyBalanceQueryHelper.query(paramMap, false);
        //汇总字段
        List<String> stat = Arrays.asList("reportamount", "reportvalibalance", "reportlstbalance");
        // This column mapping is passed to both tree helper calls: companyname and orgname map to
        // orgname, and company maps to rowid. The initial capacity of 4 holds these three entries
        // without a resize.
        Map<String, String> vTreeBaseMap = new HashMap<String, String>(4) {
            private static final long serialVersionUID = 1L;

            {
                put("companyname", "orgname");
                put("orgname", "orgname");
                put("company", "rowid");
            }
        };
        //统计币种、业务日期
        DynamicObject reportcurrency = (DynamicObject)paramMap.get("filter_statcurrency");
        Date bizdate = (Date)paramMap.get("filter_bizdate");
        // The values added to vbizBaseMap are expression text. That is why the date is wrapped in
        // single quotes and the statistics currency is given as its id string.
        Map<String, String> vbizBaseMap = BankDailyBalanceTreeQueryHelper.getBizBaseMap(bizDs, stat, vTreeBaseMap);
        if (bizdate != null) {
            vbizBaseMap.put("searchdate", "'" + DateUtils.formatString(bizdate, "yyyy-MM-dd") + "'");
        }
        if (reportcurrency != null) {
            vbizBaseMap.put("statcurrency", reportcurrency.getString("id"));
        }
        // The three original-currency amounts are given as the text null, and currency is given as
        // 0.
        vbizBaseMap.put("originalamount", "null");
        vbizBaseMap.put("originalvalibalance", "null");
        vbizBaseMap.put("originallstbalance", "null");
        vbizBaseMap.put("currency", "0");
        // The L suffix makes the new statcurrency column a long literal; for example, a currency
        // key of 1 becomes the expression 1L. sumlevel starts at 0 on the detail rows.
        Long statCurrency = (Long)((DynamicObject)paramMap.get("filter_statcurrency")).getPkValue();
        bizDs = bizDs.addFields(new String[] {statCurrency + "L", "0"}, new String[] {"statcurrency", "sumlevel"});
        bizDs = BankDailyBalanceTreeQueryHelper.getBizDsWithOrgTree(bizDs, "rowid", "company", stat,vTreeBaseMap, vbizBaseMap, orgIdList);
        // Summary rows are computed only when the tree dataset has rows. Otherwise the empty
        // dataset is returned and the longnumber sort is skipped.
        if (bizDs != null && !bizDs.isEmpty()) {
            bizDs = BankDailyBalanceTreeQueryHelper.getSumDataSet(bizDs, stat, false, this);
        } else {
            return this.createEmptyDs();
        }
        bizDs = bizDs.orderBy(new String[] {"longnumber"});
        return bizDs;
    }

    //空数据集
    private DataSet createEmptyDs() {
        // Builds a dataset with no rows and a single companyname string column.
        RowMeta rowMeta = new RowMeta(new String[] { "companyname" }, new DataType[] { DataType.StringType });
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }
}
