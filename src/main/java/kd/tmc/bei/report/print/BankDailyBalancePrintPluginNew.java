/*
 * Fills the custom print data sources of the bank daily balance report from the report view open
 * in the current session. loadCustomData finds that view by the data source's page id and collects
 * its non-empty filter values into a map. It takes the report currency from that map. It then adds
 * either one header row with the currency label and statistic unit, or one body row per
 * BankDailyBalanceQueryHelper result, to the event's row list. Body rows hold exactly the fields
 * the print data source queries, each formatted by getValueFormatIfNeed into labels or signed,
 * grouped amounts.
 */
package kd.tmc.bei.report.print;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.tmc.bei.report.helper.BankDailyBalanceQueryHelper;
import kd.tmc.fbp.common.enums.AmountUnitEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class BankDailyBalancePrintPluginNew extends AbstractPrintPlugin {

    /**
     * These are the print data source names; other names add no rows.
     */
    private static final String TABLE_FIELD = "table_field";
    private static final String TABLE_HEAD = "table_head";
    private static final String ACCT_TYPE = "accttype";
    private static final String ACCT_STYLE = "acctstyle";
    private static final String REPORT_AMOUNT = "reportamount";
    private static final String ORIGINAL_AMOUNT = "originalamount";
    private static final String REPORT_VALIBALANCE = "reportvalibalance";
    private static final String ORIGINAL_VALIBALANCE = "originalvalibalance";
    private static final String REPORT_LSTBALANCE = "reportlstbalance";
    private static final String ORIGINAL_LSTBALANCE = "originallstbalance";
    private static final String MODIFY_TIME = "modifytime";
    private static final String DATA_SOURCE = "datasource";
    private static final String CURRENCY_UNIT = "currencyunit";
    private static final String REPORT_CURRENCY = "reportcurrency";
    /**
     * This is the resource group passed to every ResManager lookup.
     */
    private static final String SYSTEM_TYPE = "tmc-bei-report";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        //报表数据源名称
        String dataSourceName = dataSource.getDsName();
        // The page id links the print job to the report form it was launched from. If that page is
        // not a ReportView, the header gets no currency name and an empty unit code, and the body
        // gets no rows.
        IFormView rptFormView = SessionManager.getCurrent().getView(dataSource.getPageId());
        //报告币
        DynamicObject reportCurrency = null;

        Map<String, Object> filterValueMap = null;
        String statisticunit = "";
        if (rptFormView instanceof ReportView) {
            ReportListModel listModel =  (ReportListModel)((ReportView) rptFormView).getReportList().getReportModel();
            List<FilterItemInfo> filterItems = listModel.getReportQueryParam().getFilter().getFilterItems();
            // Filter items without a property name or value are dropped. Collectors.toMap throws
            // IllegalStateException if two remaining items share a property name.
            filterValueMap = filterItems.stream().filter(f -> StringUtils.isNotBlank(f.getPropName()) && f.getValue() != null)
                    .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue));
            // This stays null when the filter has no report currency; the header then shows only
            // the label and colon, and report amounts print empty.
            reportCurrency = (DynamicObject) filterValueMap.get("filter_statcurrency");
        }

        if (kd.bos.dataentity.utils.StringUtils.equals(dataSourceName, TABLE_HEAD)) {
            StringBuilder bdcurrency = new StringBuilder();
            //表头创建
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            String currencyLabel = ResManager.loadKDString("报告币", "BankDailyBalancePrintPlugin_1", SYSTEM_TYPE);
            bdcurrency.append(currencyLabel);
            bdcurrency.append(":");
            if (reportCurrency != null) bdcurrency.append(reportCurrency.getString("name"));
            StringBuilder currencyUnit = new StringBuilder();
            currencyUnit.append(ResManager.loadKDString("统计单位：", "BankDailyBalancePrintPlugin_2", SYSTEM_TYPE));
            // The unit code stays "" when no view filter was read, and becomes null when the
            // filter has no unit value.
            if (filterValueMap != null) statisticunit = (String) filterValueMap.get("filter_currencyunit");
            currencyUnit.append(AmountUnitEnum.getName(statisticunit));

            // Each header cell is a TextField keyed by the template's field name.
            DataRowSet capitalsumhead = new DataRowSet();
            capitalsumhead.put(CURRENCY_UNIT, new TextField(currencyUnit.toString()));
            capitalsumhead.put(REPORT_CURRENCY, new TextField(bdcurrency.toString()));
            customDataRows.add(capitalsumhead);
        } else if(TABLE_FIELD.equals(dataSourceName)){
            // The body fields come from the print data source, so only queried fields are read
            // from each row.
            List<String> queryField = dataSource.getQueryField();
            //表体创建
            List<DataRowSet> customDataRows = evt.getCustomDataRows();

            // Without a report view there is no query parameter to run, so the body stays empty.
            if(rptFormView instanceof ReportView){ //查询数据
                ReportListModel listModel =  (ReportListModel)((ReportView) rptFormView).getReportList().getReportModel();
                ReportQueryParam queryParam = listModel.getReportQueryParam();
                // Runs the report query again with the view's current parameters; rows are added
                // in dataset order.
                DataSet dataSet = BankDailyBalanceQueryHelper.query(queryParam);
                try {
                    while(dataSet.hasNext()){
                        Row row = dataSet.next();
                        DataRowSet dataRowSet = fillData(row, queryField, reportCurrency);
                        customDataRows.add(dataRowSet);
                    }
                } finally {
                    // The dataset is closed also when a row fails to print.
                    if (EmptyUtil.isNoEmpty(dataSet)) {
                        dataSet.close();
                    }
                }
            }
        }
    }

    /**
     * Each queried field name is read from the row as a column, so every template field must exist
     * in the query result. Values are wrapped as ObjectField, which keeps the Date for modifytime.
     */
    private DataRowSet fillData(Row row, List<String> queryField, DynamicObject reportCurrency) {
        DataRowSet dataRowSet = new DataRowSet();
        for(String name : queryField){
            dataRowSet.put(name, new ObjectField(getValueFormatIfNeed(name, row, reportCurrency)));
        }
        return dataRowSet;
    }

    /**
     * Null columns print as an empty string. Original amounts take sign and precision from the
     * row's currencysign and currencyamtprecision columns, and report amounts take them from the
     * report currency. Codes become localized labels, and other values print through toString.
     */
    private Object getValueFormatIfNeed(String name, Row row, DynamicObject reportCurrency) {
        Object obj = row.get(name);
        if (Objects.isNull(obj)) {
            return "";
        }
        switch (name) {
            case ACCT_TYPE:
                return getAcctType(obj);
            case ACCT_STYLE:
                return getAcctStyle(obj);
            case ORIGINAL_AMOUNT:
            case ORIGINAL_VALIBALANCE:
            case ORIGINAL_LSTBALANCE:
                String currencySign = row.getString("currencysign");
                Integer currencyAmtPrecision = row.getInteger("currencyamtprecision");
                return getAmountValue(obj, currencySign, currencyAmtPrecision);
            case REPORT_AMOUNT:
            case REPORT_VALIBALANCE:
            case REPORT_LSTBALANCE:
                // Report amounts use the report currency taken from the filter, for sign and
                // precision. Without one they print empty, as its name does in the head.
                if (reportCurrency == null) {
                    return "";
                }
                String reportCurrencySign = reportCurrency.getString("sign");
                Integer reportCurrencyAmtPrecision = reportCurrency.getInt("amtprecision");
                return getAmountValue(obj, reportCurrencySign, reportCurrencyAmtPrecision);
            case MODIFY_TIME:
                return obj;
            case DATA_SOURCE:
                return getDataSource(obj);
            default:return obj.toString();
        }
    }

    /**
     * Unknown account type codes give an empty label; a non-String value fails the cast.
     */
    private String getAcctType(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "in_out":
                return ResManager.loadKDString("收支户", "AbstractBeiQingAnlsDataPlugin_6", SYSTEM_TYPE, new Object[0]);
            case "in":
                return ResManager.loadKDString("收入户", "AbstractBeiQingAnlsDataPlugin_7", SYSTEM_TYPE, new Object[0]);
            case "out":
                return ResManager.loadKDString("支出户", "AbstractBeiQingAnlsDataPlugin_8", SYSTEM_TYPE, new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Account style codes map to localized labels, and unlisted codes print as an empty string.
     */
    private String getAcctStyle(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "basic":
                return ResManager.loadKDString("基本存款账户", "AbstractBeiQingAnlsDataPlugin_0",SYSTEM_TYPE, new Object[0]);
            case "normal":
                return ResManager.loadKDString("一般存款账户", "AbstractBeiQingAnlsDataPlugin_1", SYSTEM_TYPE, new Object[0]);
            case "temp":
                return ResManager.loadKDString("临时存款账户", "AbstractBeiQingAnlsDataPlugin_2", SYSTEM_TYPE, new Object[0]);
            case "spcl":
                return ResManager.loadKDString("专用存款账户", "AbstractBeiQingAnlsDataPlugin_3", SYSTEM_TYPE, new Object[0]);
            case "fgn_curr":
                return ResManager.loadKDString("经常项目外汇账户", "AbstractBeiQingAnlsDataPlugin_4", SYSTEM_TYPE, new Object[0]);
            case "fng_fin":
                return ResManager.loadKDString("资本项目外汇账户", "AbstractBeiQingAnlsDataPlugin_5", SYSTEM_TYPE, new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Example: Double 1500.5 with sign "$" and precision 2 becomes "$1,500.50". A BigDecimal equal
     * to zero prints as "0" with no sign, and Integer or other values print through toString with
     * no sign.
     */
    private String getAmountValue(Object obj, String currencySign, Integer currencyAmtPrecision) {
        String value;
        if (obj instanceof Integer) {
            value = obj.toString();
        } else if (obj instanceof BigDecimal) {
            BigDecimal amount = (BigDecimal) obj;
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO.toString();
            }
            return currencySign + formatDecimal(amount, currencyAmtPrecision);
        } else if (obj instanceof Double) {
            Double doubleValue = (Double) obj;
            BigDecimal decimal = BigDecimal.valueOf(doubleValue);
            return currencySign + formatDecimal(decimal, currencyAmtPrecision);
        } else {
            value = obj.toString();
        }

        return value;
    }

    /**
     * The precision must be non-null when unboxed into scale. Rounding is DecimalFormat's default
     * HALF_EVEN, so 0.125 at scale 2 gives 0.12, and grouping and decimal symbols follow the
     * default locale.
     */
    public static String formatDecimal(final BigDecimal val, final int scale) {
        final DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern(toPattern(scale));
        return decimalFormat.format(val);
    }

    /**
     * Scale 3 gives "###,###,###,###,##0.000". A scale of 0 or below gives "###,###,###,###,##0",
     * so 1234.6 prints as "1,235".
     */
    public static String toPattern(final int scale) {
        final StringBuilder s = new StringBuilder(25);
        s.append(scale > 0 ? "###,###,###,###,##0." : "###,###,###,###,##0");
        for (int i = 0; i < scale; ++i) {
            s.append('0');
        }
        return s.toString();
    }

    /**
     * Unknown source codes give an empty label rather than the code itself.
     */
    private String getDataSource(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "frombank":
                return ResManager.loadKDString("银企接口", "AbstractBeiQingAnlsDataPlugin_9", SYSTEM_TYPE, new Object[0]);
            case "import":
                return ResManager.loadKDString("模板导入", "AbstractBeiQingAnlsDataPlugin_10", SYSTEM_TYPE, new Object[0]);
            case "modify":
                return ResManager.loadKDString("系统修复", "AbstractBeiQingAnlsDataPlugin_11", SYSTEM_TYPE, new Object[0]);
            default:
                return "";
        }
    }
}
