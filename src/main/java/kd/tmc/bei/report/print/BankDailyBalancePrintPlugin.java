/*
 * Supplies print data for the bank daily balance report through the print service hook.
 * customPrintDataEntities reads the report query parameters from the ReportDataProvider source and
 * requires a report currency in the filter. It then fills the caller's entity list for the data
 * source being printed: either one header row with the currency label and statistic unit, or one
 * body row per BankDailyBalanceQueryHelper result. Body rows are built on a DynamicObjectType
 * registered from COLUMN_CONFIG_MAP. getValueFormatIfNeed turns each value into display text, with
 * amounts signed and grouped by currency precision.
 */
package kd.tmc.bei.report.print;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.tmc.bei.report.helper.BankDailyBalanceQueryHelper;
import kd.tmc.fbp.common.enums.AmountUnitEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankDailyBalancePrintPlugin extends AbstractPrintServicePlugin {

    /**
     * Column names for each print data source, mapped to the Java type that rigisterType registers
     * for the property. Every body column is text except modifytime, which is registered as a
     * Date. Both levels are filled once in anonymous-subclass initializers, and only the outer map
     * is wrapped as unmodifiable.
     */
    private static Map<String, Map<String, Class>> COLUMN_CONFIG_MAP = Collections.unmodifiableMap(
            new HashMap<String, Map<String, Class>>(4) {{
                // Body keys are also read as Row column names by getValueFormatIfNeed, so each key
                // added here must be a column returned by BankDailyBalanceQueryHelper.query.
                put("table_field", new HashMap<String, Class>(32){{
                            put(COMPANY_NAME, String.class);
                            put(NUMBER, String.class);
                            put(ACCT_NAME, String.class);
                            put(NAME, String.class);
                            put(ACCT_PROPERTY_NAME, String.class);
                            put(ACCT_TYPE, String.class);
                            put(ACCT_STYLE, String.class);
                            put(CURRENCY_NAME, String.class);
                            put(OPEN_ORG_NAME, String.class);
                            put(REPORT_AMOUNT, String.class);
                            put(ORIGINAL_AMOUNT, String.class);
                            put(REPORT_VALIBALANCE, String.class);
                            put(ORIGINAL_VALIBALANCE, String.class);
                            put(REPORT_LSTBALANCE, String.class);
                            put(ORIGINAL_LSTBALANCE, String.class);
                            put(SEARCH_DATE, String.class);
                            put(MODIFY_TIME, Date.class);
                            put(DATA_SOURCE, String.class);
                }});
                // Header properties are set only by the table_head branch and are not read from a
                // Row.
                put(TABLE_HEAD, new HashMap<String, Class>(2){{
                            put(CURRENCY_UNIT, String.class);
                            put(REPORT_CURRENCY, String.class);
                }});
            }});

    /**
     * These are the print data source names; any other name gets an empty type and no rows.
     */
    private static final String TABLE_FIELD = "table_field";
    private static final String TABLE_HEAD = "table_head";

    private static final String COMPANY_NAME = "companyname";
    private static final String NUMBER = "number";
    private static final String ACCT_NAME = "acctname";
    private static final String NAME = "name";
    private static final String ACCT_PROPERTY_NAME = "acctpropertyname";
    private static final String ACCT_TYPE = "accttype";
    private static final String ACCT_STYLE = "acctstyle";
    private static final String CURRENCY_NAME = "currencyname";
    private static final String OPEN_ORG_NAME = "openorgname";
    private static final String REPORT_AMOUNT = "reportamount";
    private static final String ORIGINAL_AMOUNT = "originalamount";
    private static final String REPORT_VALIBALANCE = "reportvalibalance";
    private static final String ORIGINAL_VALIBALANCE = "originalvalibalance";
    private static final String REPORT_LSTBALANCE = "reportlstbalance";
    private static final String ORIGINAL_LSTBALANCE = "originallstbalance";
    private static final String SEARCH_DATE = "searchdate";
    private static final String MODIFY_TIME = "modifytime";
    private static final String DATA_SOURCE = "datasource";
    private static final String CURRENCY_UNIT = "currencyunit";
    private static final String REPORT_CURRENCY = "reportcurrency";

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        super.customPrintDataEntities(e);
        // Rows are appended to the event's list in place; the method itself returns nothing.
        List<DynamicObject> dyns = e.getDataEntities();
        // The cast requires a report data provider as the source; its query parameters carry the
        // user's filter for both header and body.
        ReportDataProvider reportProvider = (ReportDataProvider) e.getSource();
        ReportQueryParam queryParam = reportProvider.getQueryParam();

        String dataSourceName = e.getDataSourceName();
        // A fresh type is registered on every call, and its properties decide which columns
        // fillData sets.
        DynamicObjectType customDT = rigisterType(dataSourceName);
        //报告币
        FilterInfo filter = queryParam.getFilter();
        FilterItemInfo filterItem = filter.getFilterItem("filter_statcurrency");
        DynamicObject reportCurrency;
        // Without a report currency in the filter, neither the header nor the body gets rows. The
        // assignment only runs when the filter item exists, because of short-circuit evaluation.
        if (Objects.isNull(filterItem) || Objects.isNull(reportCurrency = (DynamicObject) filterItem.getValue())) {
            return;
        }
        // The filter value is reloaded by primary key, so name, sign and amtprecision are read
        // from the stored currency record.
        reportCurrency = BusinessDataServiceHelper.loadSingle(reportCurrency.getPkValue(), reportCurrency.getDynamicObjectType());

        // The header row combines the localized label, a colon and the currency name, plus the
        // unit label and the name that AmountUnitEnum gives for the filter_currencyunit code.
        if (StringUtils.equals(dataSourceName, TABLE_HEAD)) {
            StringBuilder bdcurrency = new StringBuilder();
            String currencyLabel = ResManager.loadKDString("报告币", "BankDailyBalancePrintPlugin_1", "tmc-bei-report", new Object[0]);
            bdcurrency.append(currencyLabel);
            bdcurrency.append(":");
            bdcurrency.append(reportCurrency.getString("name"));
            StringBuilder currencyUnit = new StringBuilder();
            currencyUnit.append(ResManager.loadKDString("统计单位：", "BankDailyBalancePrintPlugin_2", "tmc-bei-report", new Object[0]));
            String statisticunit = filter.getString("filter_currencyunit");
            currencyUnit.append(AmountUnitEnum.getName(statisticunit));

            DynamicObject capitalsumhead = new DynamicObject(customDT);
            capitalsumhead.set(CURRENCY_UNIT, currencyUnit.toString());
            capitalsumhead.set(REPORT_CURRENCY, bdcurrency);
            dyns.add(capitalsumhead);
        } else if (StringUtils.equals(dataSourceName, TABLE_FIELD)) {
            // The body gets one printed row per query result, in the order the dataset returns
            // them.
            DataSet dataSet = BankDailyBalanceQueryHelper.query(queryParam);
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    DynamicObject capitalsumbody = fillData(row, customDT, reportCurrency);
                    dyns.add(capitalsumbody);
                }
            } finally {
                // The dataset is closed also when a row fails to print.
                if (EmptyUtil.isNoEmpty(dataSet)) {
                    dataSet.close();
                }
            }
        }
    }

    /**
     * Sets each property registered on customDT from the row column of the same name, so the type,
     * not the row, decides which columns are read.
     */
    private DynamicObject fillData(Row row, DynamicObjectType customDT, DynamicObject reportCurrency) {
        DataEntityPropertyCollection properties = customDT.getProperties();
        DynamicObject capitalsumbody = new DynamicObject(customDT);
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            capitalsumbody.set(name, getValueFormatIfNeed(name, row, reportCurrency));
        }

        return capitalsumbody;
    }

    /**
     * A null column becomes an empty string, whatever the column. Account type, account style and
     * data source codes become localized labels. Original amounts use the row's currencysign and
     * currencyamtprecision, and report amounts use the report currency's sign and amtprecision.
     * modifytime stays a Date, and anything else prints through toString.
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
     * Unknown source codes map to an empty label rather than the raw code, and a non-String value
     * fails the cast.
     */
    private String getDataSource(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "frombank":
                return ResManager.loadKDString("银企接口", "AbstractBeiQingAnlsDataPlugin_9", "tmc-bei-report", new Object[0]);
            case "import":
                return ResManager.loadKDString("模板导入", "AbstractBeiQingAnlsDataPlugin_10", "tmc-bei-report", new Object[0]);
            case "modify":
                return ResManager.loadKDString("系统修复", "AbstractBeiQingAnlsDataPlugin_11", "tmc-bei-report", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Example: BigDecimal 1234567.891 with sign "$" and precision 2 gives "$1,234,567.89". A
     * BigDecimal equal to zero, such as 0.00, prints as plain "0" with no sign. An Integer or any
     * other type prints through toString with no sign. A Double goes through BigDecimal.valueOf
     * and is formatted with the sign, so 0.0 gives "$0.00".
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
     * The boxed precision from callers is unboxed into scale, so it must be non-null.
     * DecimalFormat rounds HALF_EVEN by default, so 2.345 at scale 2 gives 2.34 and 2.355 gives
     * 2.36. Grouping and decimal symbols follow the default locale.
     */
    public static String formatDecimal(final BigDecimal val, final int scale) {
        final DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern(toPattern(scale));
        return decimalFormat.format(val);
    }

    /**
     * Builds a grouped pattern with exactly scale fraction digits. For example, scale 2 gives
     * "###,###,###,###,##0.00". Scale 0 gives no decimal point.
     */
    public static String toPattern(final int scale) {
        final StringBuilder s = new StringBuilder(25);
        // A negative scale also takes the integer pattern, and the loop adds no zeros.
        s.append(scale > 0 ? "###,###,###,###,##0." : "###,###,###,###,##0");
        for (int i = 0; i < scale; ++i) {
            s.append('0');
        }
        return s.toString();
    }

    /**
     * Maps the stored account style code to its localized label; unknown codes give an empty
     * label.
     */
    private String getAcctStyle(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "basic":
                return ResManager.loadKDString("基本存款账户", "AbstractBeiQingAnlsDataPlugin_0","tmc-bei-report", new Object[0]);
            case "normal":
                return ResManager.loadKDString("一般存款账户", "AbstractBeiQingAnlsDataPlugin_1", "tmc-bei-report", new Object[0]);
            case "temp":
                return ResManager.loadKDString("临时存款账户", "AbstractBeiQingAnlsDataPlugin_2", "tmc-bei-report", new Object[0]);
            case "spcl":
                return ResManager.loadKDString("专用存款账户", "AbstractBeiQingAnlsDataPlugin_3", "tmc-bei-report", new Object[0]);
            case "fgn_curr":
                return ResManager.loadKDString("经常项目外汇账户", "AbstractBeiQingAnlsDataPlugin_4", "tmc-bei-report", new Object[0]);
            case "fng_fin":
                return ResManager.loadKDString("资本项目外汇账户", "AbstractBeiQingAnlsDataPlugin_5", "tmc-bei-report", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Maps the account type code to a localized label; any other code, including an empty one,
     * gives "".
     */
    private String getAcctType(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "in_out":
                return ResManager.loadKDString("收支户", "AbstractBeiQingAnlsDataPlugin_6", "tmc-bei-report", new Object[0]);
            case "in":
                return ResManager.loadKDString("收入户", "AbstractBeiQingAnlsDataPlugin_7", "tmc-bei-report", new Object[0]);
            case "out":
                return ResManager.loadKDString("支出户", "AbstractBeiQingAnlsDataPlugin_8", "tmc-bei-report", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * A name absent from COLUMN_CONFIG_MAP yields a type with no properties, so fillData then sets
     * nothing.
     */
    private DynamicObjectType rigisterType(String dataSourceName) {
        DynamicObjectType customDT = new DynamicObjectType();
        Map<String, Class> classMap = COLUMN_CONFIG_MAP.get(dataSourceName);
        if (Objects.isNull(classMap)) {
            return customDT;
        }
        for (Map.Entry<String, Class> entry : classMap.entrySet()) {
            Class clazz = entry.getValue();
            // Each property is registered with a default based on its class: "" for the String
            // columns and null for the Date column.
            customDT.registerProperty(entry.getKey(), entry.getValue(), getDefaultValue(clazz), false);
        }
        return customDT;
    }

    /**
     * Only String, BigDecimal and Integer get non-null defaults; any other class, such as Date,
     * falls through to null.
     */
    private Object getDefaultValue(Class clazz) {
        if (String.class.isAssignableFrom(clazz)) {
            return "";
        } else if (BigDecimal.class.isAssignableFrom(clazz)) {
            return BigDecimal.ZERO;
        } else if (Integer.class.isAssignableFrom(clazz)) {
            return 0;
        }
        return null;
    }
}
