package kd.tmc.bei.report.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.bei.extpoint.balance.IBalanceReportInterface;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *<p>Title:BankDailyBalanceQueryHelper</p>
 *<p>Description:账户当日余额报表帮助类</p>
 *
 */
public class BankDailyBalanceQueryHelper {
    
    // 起止日条件标记
    public static final  String DATE_RANGE_FLAG = "dateRangeFlag";
    // 核算组织字段
    public static final  String CONDITION_COMPANY = "filter_org";
    // 组织视图字段
    public static final  String CONDITION_ORGVIEW = "filter_orgview";
    // 银行字段
    public static final  String CONDITION_BANK = "filter_bank";
    // 银行账户字段
    public static final  String CONDITION_BANK_ACCOUNT_NUMBER = "filter_bankaccountnumber";
    // 币别字段
    public static final  String CONDITION_CURRENCY = "filter_currency";
    // 日期字段
    public static final  String CONDITION_DATE = "filter_bizdate";

    // 开始字段
    public static final  String CONDITION_START_DATE = "filter_startbizdate";

    // 结束字段
    public static final  String CONDITION_END_DATE = "filter_endbizdate";

    // 报告币字段
    public static final  String CONDITION_REPORT_CURRENCY = "filter_statcurrency";
    // 账户类别字段
    public static final  String CONDITION_ACCT_STYLE = "filter_acctstyle";
    // 账户类型字段
    public static final  String CONDITION_ACCTTYPE = "filter_accttype";
    // 账户性质字段
    public static final  String CONDITION_ACCT_PROPERTY = "filter_acctproperty";
    // 计量单位
    public static final  String CONDITION_CURRENCY_UNIT = "filter_currencyunit";
    // 报告币当日余额
    private static final String SHOW_REPORT_AMOUNT = "reportamount";
    // 原币当日余额
    private static final String SHOW_ORIGINAL_AMOUNT = "originalamount";
    // 报告币可用余额
    private static final String SHOW_REPORT_VALIBALANCE = "reportvalibalance";
    // 原币可用余额
    private static final String SHOW_ORIGINAL_VALIBALANCE = "originalvalibalance";
    // 报告币昨日余额
    private static final String SHOW_REPORT_LSTBALANCE = "reportlstbalance";
    // 原币昨日余额
    private static final String SHOW_ORIGINAL_LSTBALANCE = "originallstbalance";
    // 查询日期
    private static final String SHOW_SERACH_DATE = "searchdate";
    
    /**
     * Dotted field paths get an alias by removing every dot, so company.name becomes companyname
     * once getSelectFieldAlias has converted it.
     */
    private static final String ALIAS_SEPARATOR = ".";

    /**
     * Prefix that getDataBaseColumn strips from a condition key that has no mapped column, so
     * filter_bank becomes the column bank.
     */
    private static final String FILTER_SEPARATOR = "filter_";
    
    /**
     * A string filter value holding this separator becomes an "in" filter over its parts in
     * getQFilterByValue.
     */
    private static final String FILTER_MULTI_VALUE_SEPARATOR = ",";
    
    /**
     * Used both to join select lists and to split them back into the arrays that the join select
     * calls need.
     */
    private static final String COLUMN_SEPARATOR = ",";
    // 银行账户过滤字段
    private static final Set<String> BANK_CONDITION_SET = Collections.unmodifiableSet(new LinkedHashSet<String>(8) {
        {
            // Insertion order is kept by the LinkedHashSet, so doGetFilterByType ANDs the account
            // conditions in this order; the company key is answered from orgIdList, not from
            // filter_org.
            add(CONDITION_BANK);
            add(CONDITION_BANK_ACCOUNT_NUMBER);
            add(CONDITION_ACCT_STYLE);
            add(CONDITION_ACCTTYPE);
            add(CONDITION_ACCT_PROPERTY);
            add(CONDITION_COMPANY);
        }
    });
    
    // 过滤字段对应账户列
    private static final Map<String, Map<String, String>> CONDITION_FILED_MAP_DATABASE_COLUMN = Collections.unmodifiableMap(new HashMap<String, Map<String, String>>(4) {
        {
            // An empty column name here means that getDataBaseColumn derives the column from the
            // key itself, so filter_bank maps to bank and filter_acctstyle to acctstyle.
            put(FILTER_TYPE_BANK, new HashMap<String, String>(8) {
                {
                    put(CONDITION_BANK, "");
                    // The account filter's values are account ids, so they are matched against the
                    // id of bd_accountbanks instead of a derived column.
                    put(CONDITION_BANK_ACCOUNT_NUMBER, "id");
                    put(CONDITION_ACCT_STYLE, "");
                    put(CONDITION_ACCTTYPE, "");
                    put(CONDITION_ACCT_PROPERTY, "");
                    // The resolved organisation ids are matched against the account's org.id.
                    put(CONDITION_COMPANY, "org.id");
                }
            });
            put(FILTER_TYPE_BANK_BALANCE, new HashMap<String, String>(8) {
                {
                    put(CONDITION_BANK, "");
                }
            });
        }
    });
    // 过滤字段对应QFilter的操作符
    private static final Map<String, String> FILTER_FIELD_OPERATER = Collections.unmodifiableMap(new HashMap<String, String>(4) {
        {
            // Operators that override the default "in" or "=" chosen by getQFilterByValue; a
            // single date bounds from above, a start date from below and an end date from above.
            put(CONDITION_DATE, "<=");
            put(CONDITION_START_DATE, ">=");
            put(CONDITION_END_DATE, "<=");
        }
    });
    // 设置QFilter要过滤的非空字段
    private static final Map<String, Class> FILTER_FIELD_FILTER_NULL = Collections.unmodifiableMap(new HashMap<String, Class>(4) {
        {
            // Keys whose filters andConditionNonNull widens with a not-empty test chosen by this
            // class: Date adds != null and Long adds != 0L.
            put(CONDITION_START_DATE, Date.class);
            put(CONDITION_END_DATE, Date.class);
            put(CONDITION_DATE, Date.class);
            // An account condition also requires id != 0 on the account.
            put(CONDITION_BANK_ACCOUNT_NUMBER, Long.class);
        }
    });
    // 币别列
    private static final String SELECT_FIELD_BANK_CURRENCY_NAME = "currency.name";
    // 币别符号
    private static final String SELECT_FIELD_BANK_CURRENCY_SIGN = "currency.sign";
    // 币别精度列
    private static final String SELECT_FIELD_BANK_CURRENCY_AMTPRECISION = "currency.amtprecision";
    // 开户行列
    private static final String SELECT_FIELD_BANK_BANK_NAME = "accountbank.bank.name";
    // 核算组织列
    private static final String SELECT_FIELD_BANK_COMPANY_NAME = "company.name";
    // 报告币列
    private static final String SELECT_FIELD_BANK_REPORT_CURRENCY = "statcurrency";
    // 组织排序列
    private static final String COMPANY_NAME_ORDER_BY = "companynameorderby";
    // 账户类型
    private static final String FILTER_TYPE_BANK = "bd_accountbanks";
    // 账户当日余额
    private static final String FILTER_TYPE_BANK_BALANCE = "bei_bankbalance";
    // 账户当日余额所需列
    private static final String BANK_BALANCE_SELECT_FIELDS = String.join(COLUMN_SEPARATOR,
        // 核算组织
        "company",
        // 币别
        "currency",
        // 当日余额
        "amount",
        // 可用余额
        "valibalance",
        // 起始日
        "to_char(bizdate,'yyyy-MM-dd') as bizdate",
        "to_char(enddate,'yyyy-MM-dd') as enddate",
        SELECT_FIELD_BANK_CURRENCY_NAME,
        SELECT_FIELD_BANK_CURRENCY_SIGN,
        SELECT_FIELD_BANK_CURRENCY_AMTPRECISION,
        SELECT_FIELD_BANK_BANK_NAME,
        SELECT_FIELD_BANK_COMPANY_NAME,
        // 昨日余额
        "lstbalance",
        "bank",
        "accountbank",
        "datasource",
        "modifytime");

    private static final Log logger = LogFactory.getLog(BankDailyBalanceQueryHelper.class);
    // 汇率表币别列
    private static final String EXRATE_TABLE_CURRENCY_ID = "tarcurrency";
    // 汇率表汇率列
    private static final String EXRATE_TABLE_EXCHG_RATE = "rate";
    // 乘号
    private static final String MULTIPLY = "*";
    // 排序字段
    private static final String ORDER_BY_FIELD = "order_field";

    /**
     * 排序依据的合计字段
     */
    private static final String ORDER_BY_SUM_FIELD = "sum_level_field"; 
    
    /**
     * 排序依据的总计字段
     */
    private static final String ORDER_BY_TOTAL_FIELD = "total_field";
    
    
    /**
     * Organisation view id passed to getAllSubordinateOrgsForCache when the include-lower box is
     * ticked outside org-view mode.
     */
    private static final Long DEFAULTORGVIEWID = 8L;
    /**
     * 账户当日余额查询
     * @param reportQueryParam 报表查询参数
     * @return DataSet 
     */
    public static DataSet query(ReportQueryParam reportQueryParam){
        // Each filter item becomes one map entry named after its property; later helpers read
        // these keys, for example filter_bizdate and filter_currency.
        Map<String, Object> transQueryParam = transQueryParam(reportQueryParam);
        // Resolves the permitted organisations from the company and org-view filters before any
        // data is read.
        List<Long> orgIdList = getQueryOrgIds(reportQueryParam,CONDITION_COMPANY, CONDITION_ORGVIEW);
        // An empty organisation list stops the report with a business message, so no query runs
        // without an organisation restriction.
        if (EmptyUtil.isEmpty(orgIdList)) {
            throw new KDBizException(ResManager.loadKDString("当前用户无资金组织权限。", "BankDailyBalanceListDataPlugin_0", "tmc-bei-report", new Object[0]));
        }
        // Both getQFilter and doGetFilterByType read this key first, so the resolved list, not the
        // raw filter_org value, governs company filtering.
        transQueryParam.put("orgIdList", orgIdList);
        return query(transQueryParam);
    }

    /**
     * 账户当日余额查询
     * @param transQueryParam 报表参数
     * @return DataSet 
     */
    public static DataSet query(Map<String, Object> transQueryParam){
        // Callers of the map form get the subtotal and total rows by default.
        return query(transQueryParam, true);
    }

    /**
     * 账户当日余额查询
     * @param transQueryParam 报表参数
     * @param isAddTotal 是否添加合计行
     * @return DataSet 
     */
    public static DataSet query(Map<String, Object> transQueryParam, boolean isAddTotal) {
        // Declared outside the try so the catch block can close whichever of the three sources
        // were already opened.
        DataSet bankAccountDataSet = null;
        DataSet bankDailyBalanceDataSet = null;
        DataSet exratetableDataSet = null;
        try {
            // 获取账户当日余额过滤器
            QFilter bankBalanceQFilter = getQFilter(transQueryParam);
            // 获取账户DataSet
            bankAccountDataSet = getBankAccountDataSet(transQueryParam);
            // 获取账户当日余额DataSet
            bankDailyBalanceDataSet = getBankDailyBalanceDataSet(bankBalanceQFilter, transQueryParam);
            // 获取汇率表DataSet
            exratetableDataSet = getExratetableDataSet( transQueryParam);
            // 汇率表join账户当日余额
            DataSet bankBalanceExchg = bankDailyBalanceDataSet.leftJoin(exratetableDataSet)
                .on("currency", EXRATE_TABLE_CURRENCY_ID)
                .select(getSelectFields(bankDailyBalanceDataSet).split(COLUMN_SEPARATOR),
                    getSelectFields(exratetableDataSet).split(COLUMN_SEPARATOR)).finish();
            
            // Only passed on for logging; addFieldForDataSet reads the unit from the map itself.
            String currencyUnit = (String)transQueryParam.get(CONDITION_CURRENCY_UNIT);
            
            // 增加额外列
            bankBalanceExchg = addFieldForDataSet(bankBalanceExchg, currencyUnit, transQueryParam);
            
            // Captured before the join so the balance side keeps its own column names in the
            // projection.
            String selectFields = getSelectFields(bankBalanceExchg);
            // 账户AccountBank
            DataSet dataSet = bankBalanceExchg.join(bankAccountDataSet, JoinType.INNER)
                .on("accountbank", "id")
                .select(selectFields.split(COLUMN_SEPARATOR),getSelectFields(bankAccountDataSet).split(COLUMN_SEPARATOR))
                .finish();
            
            // 添加排序字段
            dataSet = addOrderByField(dataSet, "1", "2", "1");
            
            // Copies the company name into a separate sort column because subtotal rows overwrite
            // company.name with a suffixed label, and the copy keeps them next to their company's
            // details.
            dataSet = dataSet.select(getSelectFields(dataSet) + COLUMN_SEPARATOR + SELECT_FIELD_BANK_COMPANY_NAME + " as " + COMPANY_NAME_ORDER_BY);
            
            // When false, only detail rows are returned, with no subtotal or total rows.
            if (isAddTotal) {
                // 添加小计行
                dataSet = addSubtotal(dataSet);
                
                // 添加合计行
                dataSet = addTotal(dataSet);
            }
            logger.info("别名转换并排序返回结果集");
            // 别名转换,并排序
            DataSet resultDataSet = dataSet.select(getSelectFieldsConverAlias(dataSet))
             // 移除无别名列
            .orderBy(new String[]{
                // 排序优先级： 总计 > 小计 > 默认
                ORDER_BY_TOTAL_FIELD, COMPANY_NAME_ORDER_BY + "  ASC",
                ORDER_BY_SUM_FIELD, getFieldAlias(SELECT_FIELD_BANK_COMPANY_NAME) + "  ASC", 
                ORDER_BY_FIELD, getFieldAlias("openorg.name")+ " ASC",
                getFieldAlias(SELECT_FIELD_BANK_BANK_NAME)+ " ASC"
                // 币别
                ,getFieldAlias(SELECT_FIELD_BANK_CURRENCY_NAME) + " ASC"
                });
            logger.info("关闭DataSet");
            // The source and intermediate sets are closed here; the returned result stays open and
            // belongs to the caller.
            closeDataSet(bankAccountDataSet, bankDailyBalanceDataSet, exratetableDataSet, bankBalanceExchg, dataSet);
            return resultDataSet;
        }catch (KDBizException e) {
            logger.error(e.getMessage(), e);
            closeDataSet(bankAccountDataSet, bankDailyBalanceDataSet, exratetableDataSet);
            throw e;
        }
    }
    
    /**
     * 添加合计行
     * @param dataSet join后的dataset
     * @return DataSet 
     */
    private static DataSet addTotal(DataSet dataSet) {
        // Total rows share the detail layout, with company name set to the total label and other
        // absent columns NULL.
        logger.info("添加总计行");
        // 添加合计行
        GroupbyDataSet groupbyDataSet = dataSet.filter(ORDER_BY_SUM_FIELD + "=2")
                .groupBy(new String[] { SELECT_FIELD_BANK_REPORT_CURRENCY });
        // 求和
        DataSet totalDataSet = groupbyDataSet.sum(SHOW_REPORT_AMOUNT)
                // 报告币可用余额
        .sum(SHOW_REPORT_VALIBALANCE)
                // 报告币昨日余额
        .sum(SHOW_REPORT_LSTBALANCE)
        .finish();
        // 添加合计行标记列
        totalDataSet = addOrderByField(totalDataSet, "3", "1", "2");
        // 设置组织为{总计}
        totalDataSet = addFieldSameEmptyFromTarget(totalDataSet, dataSet,true);
        // The union becomes the new working set; its two inputs are closed right after.
        DataSet union = dataSet.union(totalDataSet);
        closeDataSet(dataSet, totalDataSet);
        return union;
    }

    /**
     * 关闭Dataset
     * @param dataSets dataset
     */
    private static void closeDataSet(DataSet... dataSets) {
        // A null varargs array and null entries are both skipped, so callers can pass sets that
        // were never opened.
        if (Objects.isNull(dataSets)) {
            return;
        }
        for (DataSet dataSet : dataSets) {
            if (!Objects.isNull(dataSet)) {
                dataSet.close();
            }
        }
    }

    /**
     * 给汇总结果集添加小计行	
     * @param dataSet 汇总结果集
     * @return DataSet 
     */
    private static DataSet addSubtotal(DataSet dataSet) {
        // 添加小计行
        logger.info("添加小计行");
        // A copy is grouped so the original set can still be unioned with the subtotals
        // afterwards; companynameorderby is a group key so each subtotal keeps its company's sort
        // value.
        GroupbyDataSet groupbyDataSet = dataSet.copy()
                .groupBy(new String[] { "company", SELECT_FIELD_BANK_COMPANY_NAME,COMPANY_NAME_ORDER_BY, SELECT_FIELD_BANK_REPORT_CURRENCY });
        // 求和
        DataSet sumDataSet = groupbyDataSet.sum(SHOW_REPORT_AMOUNT)
                // 报告币可用余额
        .sum(SHOW_REPORT_VALIBALANCE)
                // 报告币昨日余额
        .sum(SHOW_REPORT_LSTBALANCE)
        .finish()
        .select(new String[] {
                // 核算组织
                "company", SELECT_FIELD_BANK_COMPANY_NAME, COMPANY_NAME_ORDER_BY,
                // 报告币
                SELECT_FIELD_BANK_REPORT_CURRENCY
                // 小计列
                , SHOW_REPORT_AMOUNT, SHOW_REPORT_VALIBALANCE, SHOW_REPORT_LSTBALANCE
        });
        // 添加小计行标记列
        sumDataSet = addOrderByField(sumDataSet, "2", "1", "1");
        // 设置组织为{小计}
        sumDataSet = addFieldSameEmptyFromTarget(sumDataSet, dataSet,false);
        // The subtotals are appended to the details, and both inputs are closed.
        DataSet union = dataSet.union(sumDataSet);
        closeDataSet(dataSet, sumDataSet);
        return union;
    }
        

    /**
     * 添加空字段——与目标dataset同名字段填充，不存在的字段添加 NULL as [字段名]
     * @param sumDataSet 不一致dataset
     * @param targetDataSet 目标dataset
     * @param isTotal 是否是合计行
     * @return DataSet 
     */
    private static DataSet addFieldSameEmptyFromTarget(DataSet sumDataSet, DataSet targetDataSet, boolean isTotal) {
        // The result follows the target's column order, which union needs.
        Field[] fields = targetDataSet.getRowMeta().getFields();
        Field[] sumFields = sumDataSet.getRowMeta().getFields();
        Set<String> fieldNameSet = Arrays.stream(sumFields).map(Field::getName).collect(Collectors.toSet());
        // Example with target columns company, company.name, currency: company stays, company.name
        // becomes the localized label expression, and currency becomes NULL AS currency.
        List<String> stringList = Arrays.stream(fields).map(Field::getName)
                .map(name -> SELECT_FIELD_BANK_COMPANY_NAME.equals(name) ? getTotalName(name, isTotal)
                        : (fieldNameSet.contains(name) ? name : "NULL AS " + name))
                .collect(Collectors.toList());
        return sumDataSet.select(String.join(COLUMN_SEPARATOR, stringList));
    }

    /**
     * 获取总计或者小计的字段显示名称
     * @param name 字段名
     * @param isTotal 总计或小计
     * @return String 字段名称
     */
    private static String getTotalName(String name, boolean isTotal) {
        // Returns a select expression, not a plain name: a literal total label for totals, or the
        // company name concatenated with a subtotal suffix for subtotals, both aliased back to the
        // same column name.
        if (isTotal) {
            // The template is loaded from resources, so a translation must keep the %s placeholder
            // and the alias form.
            return String.format(ResManager.loadKDString("'总计' as %s","BankDailyBalanceQueryHelper_1","tmc-bei-report", new Object[0]), name);
        } else {
            // The template has two positional placeholders, both filled with the field name,
            // giving CONCAT(company.name ,'小计') as company.name.
            return String.format(ResManager.loadKDString("CONCAT(%1$s ,'小计') as %2$s","BankDailyBalanceQueryHelper_0","tmc-bei-report", new Object[0]), name, name);
        }
    }

    /**
     * 添加排序字段
     * @param dataSet join后的dataset
     * @return DataSet 
     */
    private static DataSet addOrderByField(DataSet dataSet, String sumLevel, String order, String totalOrder) {
        // The three values are expressions added as constant columns; the sort in query reads
        // ORDER_BY_TOTAL_FIELD, then ORDER_BY_SUM_FIELD, then ORDER_BY_FIELD.
        return dataSet.addField(sumLevel, ORDER_BY_SUM_FIELD)
                .addField(order, ORDER_BY_FIELD)
                .addField(totalOrder, ORDER_BY_TOTAL_FIELD);
    }
    
    /**
     * 获取select列别名
     * @param name 列名
     * @return String		别名 当不含有点(.)时（说明别名已经被转换过） 直接返回原值
     * 		 当字段为 xxx.xxx  具体参考AccountBank
     * 		返回xxx xxxxxx	
     * 		
     */
    private static String getSelectFieldAlias(String name) {
        // Select form: a dotted name comes back as the path followed by its alias.
        return getSelectFieldAlias(name, true);
    }
    
    /**
     * 获取select列别名
     * @param name 列名
     * @return String		别名 当不含有点(.)时（说明别名已经被转换过） 直接返回原值
     * 		 当字段为 xxx.xxx  具体参考AccountBank
     * 		返回xxx xxxxxx	
     * 	    （isSelect == false） 返回 xxxxxxxx
     */
    private static String getSelectFieldAlias(String name, boolean isSelect) {
        // Names without a dot are already plain or converted and are returned unchanged.
        if (!name.contains(ALIAS_SEPARATOR)) {
            return name;
        }
        // All dots are removed, so accountbank.bank.name gives accountbankbankname.
        String alias = name.replace(ALIAS_SEPARATOR, "");
        // With isSelect the result is accountbank.bank.name accountbankbankname for a select list,
        // otherwise just the alias for sort keys.
        return isSelect ? name + ( " " + alias) : alias; 
    }
    
    /**
     * 获取xxx.xxx 格式列的别名
     * @param name
     * @return string别名
     */
    private static String getFieldAlias(String name) {
        // Used for sort keys, which must name the alias columns produced by
        // getSelectFieldsConverAlias.
        return getSelectFieldAlias(name, false);
    }
    
    /**
     * 给dataset添加报告币;
     * 添加字段——原币当日余额、原币可用余额、原币昨日余额、报告币当日余额、报告币可用余额、报告币昨日余额<br>
     * 注：DataSet 中有Amout字段
     * @param dataSet	dataSet
     * @param currencyUnit	计量单位
     * @param paramMap	参数
     * @return DataSet 
     */
    private static DataSet addFieldForDataSet(DataSet dataSet, String currencyUnit, Map<String, Object> paramMap) {
        // The unit is read again from the map; a missing or empty unit means divide by 1, leaving
        // amounts unchanged.
        String unit = (String) paramMap.get(CONDITION_CURRENCY_UNIT);
        if (EmptyUtil.isEmpty(unit)) {
            unit = "1";
        }
        // The unit text goes straight into the expression, so a unit of 1000 yields amount/1000.
        String currencyRadix = "/" + unit;
        StringBuilder sb = new StringBuilder();
        logger.info("添加报告币显示，并重新按计量单位计算原币报告币,计量单位：{},计算基数:{}",currencyUnit,currencyRadix);
        
        // 原币当日余额
        dataSet = dataSet.addField(
                getField(sb, "amount", currencyRadix), SHOW_ORIGINAL_AMOUNT);
        // 报告币当日余额
        dataSet = dataSet.addField(
                getField(sb, getField(sb, "amount", MULTIPLY, EXRATE_TABLE_EXCHG_RATE), currencyRadix), SHOW_REPORT_AMOUNT);
        // 原币可用余额
        dataSet = dataSet.addField(
                getField(sb, "valibalance", currencyRadix), SHOW_ORIGINAL_VALIBALANCE);
        // 报告币可用余额
        dataSet = dataSet.addField(
                getField(sb, getField(sb, "valibalance", MULTIPLY, EXRATE_TABLE_EXCHG_RATE), currencyRadix), SHOW_REPORT_VALIBALANCE);
        // 原币昨日余额
        dataSet = dataSet.addField(
                getField(sb, "lstbalance", currencyRadix), SHOW_ORIGINAL_LSTBALANCE);
        // 报告币昨日余额
        dataSet = dataSet.addField(
                getField(sb, getField(sb, "lstbalance", MULTIPLY, EXRATE_TABLE_EXCHG_RATE), currencyRadix), SHOW_REPORT_LSTBALANCE);
        // Returns the set with six more columns; the report columns are empty where the left join
        // found no rate.
        return dataSet;
    }
    
    /**
     * 获取查询的所有列
     * @param dataSet dataSet;
     * @param filters 用于过滤的字段
     * @return String 		列名以逗号分隔；
     * 		在转换别名时 dataSet会移除无别名的列
     * @see DataSet#select(String)
     */
    private static String getSelectFields(DataSet dataSet, String...filters) {
        // Plain column names, with no alias conversion, for projections and joins.
        return getSelectFieldsIfConverAlias(dataSet, false, filters);
    }

    /**
     * 获取查询的所有列
     * @param dataSet dataSet;
     * @param filters 用于过滤的字段
     * @return String 	列名以逗号分隔；
     * 		在转换别名时 dataSet会移除无别名的列
     * @see DataSet#select(String)
     */
    private static String getSelectFieldsIfConverAlias(DataSet dataSet,boolean converAlias, String...filters) {
        Field[] fields = dataSet.getRowMeta().getFields();
        // Varargs are normally an empty array, so with no filters nothing is excluded.
        Set<String> filterSet = Objects.isNull(filters) ? new HashSet<String>(2) : Arrays.stream(filters).collect(Collectors.toSet());
        List<String> collect = Arrays.stream(fields).map(Field::getName)
                .filter(name -> !filterSet.contains(name))
                .map(name -> converAlias ? getSelectFieldAlias(name) : name)
                .collect(Collectors.toList());
        // Joined with a comma so the result can be split back with COLUMN_SEPARATOR.
        return String.join(",", collect);
    }
    
    /**
     * 获取查询的所有列
     * @param dataSet dataSet;
     * @param filters 用于过滤的字段
     * @return String 		列名以逗号分隔；
     * 		在转换别名时 dataSet会移除无别名的列
     * @see DataSet#select(String)
     */
    private static String getSelectFieldsConverAlias(DataSet dataSet, String...filters) {
        // Alias form, used for the final projection before sorting.
        return getSelectFieldsIfConverAlias(dataSet, true, filters);
    }	
    
    /**
     * 根据基数计算表达式值
     * @param sb 字符串构造器
     * @param field 字段名
     * @param suffix 字段后缀如 /1000
     * @return String 		如 amount/1000
     */
    private static String getField(StringBuilder sb, String field, String suffix) {
        // The second operand is empty, so this just appends the suffix, as in amount/1000.
        return getField(sb, field, suffix, "");
    }

    /**
     * 根据基数计算表达式值
     * @param sb 字符串构造器
     * @param field 字段名
     * @param operator 操作符号 如 * 、/
     * @param fieldSecond 第二个字段
     * @return String 			如 amount*rate
     */
    private static String getField(StringBuilder sb, String field, String operator, String fieldSecond) {
        // Clears the shared builder first; the nested calls in addFieldForDataSet work because
        // toString has already produced an independent string before the outer call clears it
        // again.
        sb.delete(0, sb.length());
        return sb.append(field).append(operator).append(fieldSecond).toString();
    }
    
    /**
     * 根据查询参数获取Exratetable DataSet
     * @param transQueryParam 参数
     * @return DataSet 汇率表DataSet
     */
    private static DataSet getExratetableDataSet(Map<String, Object> transQueryParam) {
        // 报告币
        DynamicObject reportCurrency = (DynamicObject)transQueryParam.get(CONDITION_REPORT_CURRENCY);
        // Without a report currency the id 0 is used both for the rate lookup and for the
        // statcurrency column.
        Long reportCurrencyId = Objects.isNull(reportCurrency) ? Long.valueOf(0L) : (Long) reportCurrency.getPkValue();
        logger.info("报告币id:{}",reportCurrencyId);
        // 币别
        final Set<Long> currencyIdSet = new HashSet<>(16);
        // Rates are needed only for the currencies chosen in the filter.
        Object currency = transQueryParam.get(CONDITION_CURRENCY);
        if (EmptyUtil.isNoEmpty(currency)) {
            currencyIdSet.addAll(getQueryIds(currency));
        } else {
            // 币别为空，则取全部(有权限)币别
            QFilter filter = getFilterByType(transQueryParam, FILTER_TYPE_BANK);
            QFilter accountFilter = getAccountFilter(filter);
            // currency.fbasedataid reads the account's currency entries, so an account with
            // several currencies contributes each of them.
            DataSet ds = QueryServiceHelper.queryDataSet("AccountBank", FILTER_TYPE_BANK, "currency.fbasedataid", new QFilter[] {accountFilter}, null);
            // 添加所有币别
            while(ds.hasNext()) {
                Long currencyId = ds.next().getLong("currency.fbasedataid");
                // Empty currency ids are skipped so they do not reach the rate lookup.
                if (EmptyUtil.isNoEmpty(currencyId)) {
                    currencyIdSet.add(currencyId);
                }
            }
            ds.close();
        }
        // 查询当日汇率
        Date bizDate;
        // Single-date mode takes the rate on the query date; range mode takes it on the end date.
        if (EmptyUtil.isEmpty(transQueryParam.get(DATE_RANGE_FLAG))) {
            bizDate = (Date)transQueryParam.get(CONDITION_DATE);
        } else {
            // 查询结束日汇率
            bizDate = DateUtils.getDataFormat((Date)transQueryParam.get(CONDITION_END_DATE),true);
        }
        // Rates run from each collected currency to the report currency for the current
        // organisation, and a constant statcurrency column tags every rate row for the later
        // grouping.
        return TmcBusinessBaseHelper.getExChangeDataSet(new ArrayList<>(currencyIdSet), reportCurrencyId, RequestContext.get().getOrgId(), bizDate, false)
               // 添加报告币列
               .addField(reportCurrencyId.toString(),SELECT_FIELD_BANK_REPORT_CURRENCY);
    }
    
    /**
     * 获取账户余额表查询QFilter
     * @param transQueryParam 查询参数
     * @return QFilter	QFilter用于账户余额表BOSF查询
     * @see QFilter
     */
    private static QFilter getQFilter(Map<String, Object> transQueryParam) {
        // An empty or absent range flag means one query date; otherwise start and end dates are
        // used.
        boolean singleDateFlag = EmptyUtil.isEmpty(transQueryParam.get(DATE_RANGE_FLAG));
        QFilter qFilter;
        if (singleDateFlag) {
            Date bizDate = (Date)transQueryParam.get(CONDITION_DATE);
            // A balance record covers the interval from bizdate up to but not including enddate; a
            // record from day 1 to day 5 matches query day 3 but not day 5.
            qFilter = new QFilter("bizdate", "<=", bizDate);
            qFilter.and("enddate", ">", bizDate);
        } else {
            Date startDate = (Date)transQueryParam.get(CONDITION_START_DATE);
            Date endDate = (Date)transQueryParam.get(CONDITION_END_DATE);
            // Range mode keeps records that overlap the range: enddate after the start and bizdate
            // on or before the end, so a record from day 1 to day 4 matches range day 3 to day 9.
            qFilter = new QFilter("enddate", ">", startDate);
            qFilter.and("bizdate", "<=", endDate);
        }
        // The resolved organisation list wins over the raw filter_org value whenever it holds any
        // id.
        List<Long> orgIds = (List<Long>)transQueryParam.get("orgIdList");
        if (EmptyUtil.isNoEmpty(orgIds) && !orgIds.isEmpty()) {
            qFilter.and("company", "in", orgIds);
        } else {
            Object orgs = transQueryParam.get(CONDITION_COMPANY);
            if (EmptyUtil.isNoEmpty(orgs)) {
                qFilter.and("company", "in", getQueryIds(orgs));
            }
        }
        // Bank, account and currency values may be a base-data collection or an id list;
        // getQueryIds handles both.
        Object banks = transQueryParam.get(CONDITION_BANK);
        if (EmptyUtil.isNoEmpty(banks)) {
            List<Long> bankIds = getQueryIds(banks);
            qFilter.and("bank", "in", bankIds);
        }
        Object accounts = transQueryParam.get(CONDITION_BANK_ACCOUNT_NUMBER);
        if (EmptyUtil.isNoEmpty(accounts)) {
            List<Long> accountIds = getQueryIds(accounts);
            qFilter.and("accountbank", "in", accountIds);
        }
        Object currency = transQueryParam.get(CONDITION_CURRENCY);
        if(EmptyUtil.isNoEmpty(currency)) {
            List<Long> currencyIds = getQueryIds(currency);
            qFilter.and("currency", "in", currencyIds);
        }
        return qFilter;
    }
    
    /**
     * 根据条件获取账户余额表DataSet
     * @param qFilter 用于账户余额表BOSF查询
     * @return DataSet	账户余额表DATAset
     */
    private static DataSet getBankDailyBalanceDataSet(QFilter qFilter, Map<String, Object> transQueryParam) {
        boolean singleDateFlag = EmptyUtil.isEmpty(transQueryParam.get(DATE_RANGE_FLAG));
        logger.info("开始获取账户当日余额DataSet,过滤条件:{} ",qFilter);
        // Dates are read as yyyy-MM-dd strings, so comparing them to quoted dates in later
        // expressions matches chronological order.
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet("AccountBank", FILTER_TYPE_BANK_BALANCE, BANK_BALANCE_SELECT_FIELDS, new QFilter[] {qFilter}, null);
        String expr;
        // searchdate records which day each row answers: the query date in single mode.
        if (singleDateFlag) {
            String searchDate = "";
            try {
                Date date = (Date)transQueryParam.get(CONDITION_DATE);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                searchDate = simpleDateFormat.format(date);
            } catch (Exception e) {
                logger.error(e.getMessage(),e);
            }
            expr =  "'" +searchDate + "'";
        } else {
            String startDate = DateUtils.formatString((Date)transQueryParam.get(CONDITION_START_DATE),"yyyy-MM-dd");
            // In range mode searchdate is the later of bizdate and the start date, for example
            // start day 3 gives day 3 for a record from day 1 and the record's own bizdate for one
            // from day 5.
            expr =  "case when bizdate<'"+ startDate + "' then '" + startDate + "' else bizdate end";
        }
        DataSet filter = balanceDataSet.addField(expr, SHOW_SERACH_DATE);
        // The first part holds rows with no previous-day balance, and the second holds the rest.
        DataSet[] splitDataSet = filter.splitByFilter(new String[] {"lstbalance is null" }, true);
        // 给昨日余额为空值的赋准确值
        DataSet lstBalanceNull = updateLastBalance(splitDataSet[0]);
        // 合并结果
        DataSet allDs = lstBalanceNull.union(splitDataSet[1]);
        // The two split parts are not closed here: the first is closed inside updateLastBalance
        // and the second is consumed by the union.
        closeDataSet(balanceDataSet, filter);
        return allDs;
    }

    /**
     * 昨日余额为空值的赋准确值lstbalance（根据昨日查询，如果昨日没有，根据bizdate）
     * @param lstBalanceNull
     * @return DataSet
     */
    private static DataSet updateLastBalance(DataSet lstBalanceNull) {
        // All rows are collected in memory because a new DataSet is built from them at the end.
        List<Object[]> rowDataList = new ArrayList<>(1024);
        // 准备查询lastbalance的filter
        RowMeta rowMeta = lstBalanceNull.getRowMeta();
        try {
            // Each row is handled on its own, so a set with many rows starting on their search day
            // issues as many balance queries.
            for (Row row : lstBalanceNull) {
                Date date = row.getDate("bizdate");
                Date searchDate = row.getDate("searchdate");
                // If the record starts on its search day, the previous day lies in an earlier
                // record and has to be looked up; otherwise the record also covered the previous
                // day, so its own amount is that day's balance.
                if (DateUtils.formatString(date,"yyyyMMdd").equals(DateUtils.formatString(searchDate, "yyyyMMdd"))) {
                    Long company = row.getLong("company");
                    Long accountBank = row.getLong("accountbank");
                    Long currencyId = row.getLong("currency");
                    QFilter balanceFilter = new QFilter("company", "=", company);
                    balanceFilter.and("accountbank", "=", accountBank);
                    balanceFilter.and("currency", "=", currencyId);
                    // The balance interval [bizdate, enddate) that covers the previous day.
                    Date lastDay = DateUtils.getLastDay(date, 1);
                    balanceFilter.and("bizdate", "<=", lastDay);
                    balanceFilter.and("enddate", ">", lastDay);
                    // One query per row. bizdate is replaced by a literal in the projection, so
                    // only the amount matters. When no interval covers the previous day,
                    // lstbalance stays null.
                    DataSet balanceQuery = QueryServiceHelper.queryDataSet("BalanceQuery", FILTER_TYPE_BANK_BALANCE, "company,currency,accountbank,'"+ DateUtils.formatString(date,"yyyy-MM-dd")
                        + "' as bizdate,amount as newlstbalance",balanceFilter.toArray(), null);
                    // Only the first matching record is read; its amount becomes the previous-day
                    // balance.
                    if (balanceQuery.hasNext()) {
                        BigDecimal lastBalance = balanceQuery.next().getBigDecimal("newlstbalance");
                        rowDataList.add(updateLastBalance(row, rowMeta, lastBalance));
                    } else {
                        rowDataList.add(updateLastBalance(row, rowMeta, null));
                    }
                    balanceQuery.close();
                } else {
                    // Example: a record from day 1 to day 5 queried for day 3 also held on day 2,
                    // so lstbalance takes its amount.
                    BigDecimal lastBalance = row.getBigDecimal("amount");
                    rowDataList.add(updateLastBalance(row, rowMeta, lastBalance));
                }
            }
        }finally {
            // The input set is closed even when a balance query fails.
            closeDataSet(lstBalanceNull);
        }
        // The new set keeps the input's row meta, so the union with the other split part still
        // lines up.
        return Algo.create("updateLastBalance").createDataSet(new Input[] {new CollectionInput(rowMeta, rowDataList)});
    }

    /**
     * 更新昨日余额lastbalance
     * @param row
     * @param rowMeta
     * @param lastBalance
     * @return Object[]
     */
    private static Object[] updateLastBalance(Row row, RowMeta rowMeta, BigDecimal lastBalance) {
        // Every column is copied by name except lstbalance, which takes the given value, null
        // included.
        String[] fieldNames = rowMeta.getFieldNames();
        Object[] result = new Object[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            if ("lstbalance".equals(fieldName)) {
                result[i] = lastBalance;
            } else {
                result[i] = row.get(fieldName);
            }
        }
        return result;
    }
    
    /**
     * 获取ID集合
     * @param object 集合对象
     * @return List<Long> id
     */
    private static List<Long> getQueryIds(Object object) {
        // Base-data collections are reduced to their id values.
        if (object instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection)object).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }
        // Any other value is cast to an id list as it stands, and a null value returns null.
        return (List<Long>)object;
    }
    
    /**
     * 获取账户DataSet
     * @param transQueryParam 查询参数
     * @return DataSet 账户DataSet
     */
    private static DataSet getBankAccountDataSet(Map<String, Object> transQueryParam) {
        // 账户过滤条件
        QFilter qFilter = getFilterByType(transQueryParam, FILTER_TYPE_BANK);
        
        // 添加日期逻辑
        boolean singleDateFlag = EmptyUtil.isEmpty(transQueryParam.get(DATE_RANGE_FLAG));
        // The account filter gains open and close date conditions so only accounts open during the
        // queried period remain.
        QFilter qFilterDate;
        if (singleDateFlag) {
            Date bizDate = (Date)transQueryParam.get(CONDITION_DATE);
            // Single date: the account is not closed before the date (or has no close date) and
            // was opened by it.
            QFilter qFilterCloseDate = new QFilter("closedate", ">=", bizDate).or("closedate", "is null", null);
            QFilter qFilterOpenDate = new QFilter("opendate", "<=", DateUtils.getDataFormat(bizDate, false));
            qFilterDate = qFilterCloseDate.and(qFilterOpenDate);
            // The base account filter is null when no account condition was supplied, in which
            // case the date filter stands alone.
            qFilter = qFilter != null ? qFilter.and(qFilterDate) : qFilterDate;
        } else {
            Date startDate = (Date)transQueryParam.get(CONDITION_START_DATE);
            Date endDate = (Date)transQueryParam.get(CONDITION_END_DATE);
            // Range: the account was not closed before the start and was opened by the end, so any
            // overlap with the range counts.
            QFilter qFilterCloseDate = new QFilter("closedate", ">=", startDate).or("closedate", "is null", null);
            QFilter qFilterOpenDate = new QFilter("opendate", "<=", DateUtils.getDataFormat(endDate, false));
            qFilterDate = qFilterCloseDate.and(qFilterOpenDate);
            qFilter = qFilter != null ? qFilter.and(qFilterDate) : qFilterDate;
        }
        logger.info("开始获取账户DataSet,过滤条件：{}",qFilter);
        // A plugin may replace the whole filter, date conditions included.
        QFilter accountFilter = getAccountFilter(qFilter);
        // bankaccountnumber is renamed to accountnumber, and plugin fields are appended after a
        // leading comma.
        String selectFields = "org.name,id,name,number,acctname,org.id,openorg,openorg.id,openorg.name,acctproperty,acctproperty.name,accttype,acctstyle,bankaccountnumber accountnumber" + getAccountFields();
        return QueryServiceHelper.queryDataSet("AccountBank", FILTER_TYPE_BANK, selectFields,new QFilter[] {accountFilter}, null);
    }

    /**
     * 通过扩展插件获取银行账户过滤条件
     * @param qFilter 查询参数
     * @return QFilter 账户过滤器
     */
    public static QFilter getAccountFilter(QFilter qFilter) {
        // The extension point is called by its full interface method name so registered plugins
        // can supply their own account filter.
        PluginProxy<IBalanceReportInterface> pluginProxy = PluginProxy.create(IBalanceReportInterface.class,
            "kd.sdk.tmc.bei.extpoint.balance.IBalanceReportInterface.getAccountFilter");
        // When the first plugin result is empty or missing, the filter passed in is returned
        // unchanged.
        List<Object> lists = pluginProxy.callReplace(plugin -> plugin.getAccountFilter(qFilter));
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))) {
            return (QFilter) lists.get(0);
        }
        return qFilter;
    }
    
    /**
     * 通过扩展插件获取银行账户额外查询字段
     * @return String 以逗号开头的额外字段，无则为空串
     */
    private static String getAccountFields() {
        PluginProxy<IBalanceReportInterface> pluginProxy = PluginProxy.create(IBalanceReportInterface.class,
            "kd.sdk.tmc.bei.extpoint.balance.IBalanceReportInterface.getAccountFields");
        // The first plugin result is taken as a ready-made comma-separated field list and is
        // prefixed with a comma so it can follow the fixed fields.
        List<String> lists = pluginProxy.callReplace(plugin -> plugin.getAccountFields());
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))) {
            return ("," + lists.get(0));
        }
        return "";
    }

    /**
     * 获取对应类型的过滤对象
     * @param transQueryParam 查询参数
     * @param filterType 过滤类型；如：FILTER_TYPE_BANK-账户  FILTER_TYPE_BANK_BALANCE-账户当日余额
     * @return QFilter
     */
    private static QFilter getFilterByType(Map<String, Object> transQueryParam,String filterType) {
        // Only the account type produces a filter; any other type returns null.
        Map<String, String> dataBaseColumnMap = CONDITION_FILED_MAP_DATABASE_COLUMN.get(filterType);
        if (FILTER_TYPE_BANK.equals(filterType)) {
            // 账户的 核算组织、账户、银行、账户类型、账户性质 
            return doGetFilterByType(BANK_CONDITION_SET, transQueryParam, dataBaseColumnMap);
        } else {
            return null;
        }
    }

    /**
     * 通过对应条件获取过滤对象
     * @param conditionKeySet 筛选字段集合
     * @param transQueryParam 查询参数
     * @param dataBaseColumnMap 列与筛选字段对应map（无条件）
     * @return QFilter
     */
    private static QFilter doGetFilterByType(Set<String> conditionKeySet, Map<String, Object> transQueryParam, Map<String, String> dataBaseColumnMap) {
        // 记录上一个条件结果
        QFilter qFilter = null; 
        // 先根据对应条件类型获取
        for (String key : conditionKeySet) {
            // The company condition uses the resolved orgIdList instead of the raw filter value.
            Object object;
            if (CONDITION_COMPANY.equals(key)) {
                object = transQueryParam.get("orgIdList");
            } else {
                object = transQueryParam.get(key);
            }
            // Conditions absent from the map are skipped, so an unfiltered report adds no account
            // condition for them.
            if (Objects.isNull(object)) {
                continue;
            }
            // Column and operator are looked up per key; a key with no mapped column falls back to
            // its name without the filter_ prefix.
            String columnName = getDataBaseColumn(dataBaseColumnMap, key);
            String qFilterOperator = getQfilterOperator(key);
            QFilter qFilterByValue = getQFilterByValue(columnName, qFilterOperator, object);
            // Adds the non-empty check for keys listed in FILTER_FIELD_FILTER_NULL to the same
            // condition before it is merged.
            andConditionNonNull(
                key, columnName,qFilterByValue);
            // Conditions are combined with AND in the order of conditionKeySet.
            qFilter = getFirstOrMergeQFilter(qFilter, qFilterByValue);
        }
        return qFilter;
    }

    /**
     * 根据特殊要求为QFilter添加非空判断，即 a != null and a != ''
     * @param key 条件的key
     * @param columnName 条件字段
     * @param qFilterByValue 筛选条件
     */
    private static void andConditionNonNull(String key, String columnName, QFilter qFilterByValue) {
        // Keys not listed in the map get no extra check.
        Class valueClass = FILTER_FIELD_FILTER_NULL.get(key);
        if (Objects.isNull(valueClass)) {
            return;
        }
        if (String.class.isAssignableFrom(valueClass)) {
            qFilterByValue.and(new QFilter(columnName, "!=", ""));
        } else if (Long.class.isAssignableFrom(valueClass)) {
            // For an account condition the result is id in (...) and id != 0.
            qFilterByValue.and(new QFilter(columnName, "!=", 0L));
        } else if (Integer.class.isAssignableFrom(valueClass)) {
            qFilterByValue.and(new QFilter(columnName, "!=", 0));
        } else if (Date.class.isAssignableFrom(valueClass)) {
            qFilterByValue.and(new QFilter(columnName, "!=", null));
        }
    }

    /**
     * 获取QFilter操作符号
     * @param key 字段
     * @return String 操作符号
     */
    private static String getQfilterOperator(String key) {
        // Returns null for keys without a custom operator, which makes getOperatorIfCustom use its
        // default.
        return FILTER_FIELD_OPERATER.get(key);
    }

    /**
     * 获取Bos搜索字段名
     * @param dataBaseColumnMap Map<filed,column>
     * @param key 页面参数key
     * @return String Bos搜索字段名，对应账户信息列（为空时TMC规则固定字段去掉filter_）
     */
    private static String getDataBaseColumn(Map<String, String> dataBaseColumnMap, String key) {
        // A null map or a blank entry both lead to the column derived from the key.
        String columnName = Objects.isNull(dataBaseColumnMap) ? "" : dataBaseColumnMap.get(key);
        if (StringUtils.isBlank(columnName)) {
            if (key.contains(FILTER_SEPARATOR)) {
                // The prefix length is cut from the front, so filter_accttype gives accttype.
                return key.substring(FILTER_SEPARATOR.length());
            }
            return key;
        }
        return columnName;
    }
    
    /**
     * 根据对应的值获取字段
     * @param columnName 字段名
     * @param qfilterOperater 操作符号
     * @param object 查询字段值
     * @return QFilter 对应过滤器
     */
    private static QFilter getQFilterByValue(String columnName, String qfilterOperater, Object object) {
        // The operator and value shape follow the runtime type of the condition value.
        Class<?> valueClass = object.getClass();
        if (DynamicObjectCollection.class.isAssignableFrom(valueClass)) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)object;
            // A base-data collection becomes an "in" filter over the primary keys of its elements.
            return new QFilter(columnName, getOperatorIfCustom("in", qfilterOperater), dynamicObjectCollection.stream().map(DataEntityBase::getPkValue).toArray());
        } else if (DynamicObject.class.isAssignableFrom(valueClass)) {
            // A single base-data object is matched by its primary key with "=".
            return new QFilter(columnName, getOperatorIfCustom("=", qfilterOperater), ((DynamicObject)object).getPkValue());
        } else if (String.class.isAssignableFrom(valueClass)) {
            String value = (String)object;
            if (value.contains(FILTER_MULTI_VALUE_SEPARATOR)) {
                // One leading or trailing separator is removed first; a value still containing a
                // separator becomes an "in" list.
                value = trimString(value, FILTER_MULTI_VALUE_SEPARATOR);
                if (value != null && value.contains(FILTER_MULTI_VALUE_SEPARATOR)) {
                    // Example: ",1,2" trims to "1,2" and splits into "1" and "2".
                    return new QFilter(columnName, getOperatorIfCustom("in", qfilterOperater), value.split(FILTER_MULTI_VALUE_SEPARATOR));
                }
            }
        }else if(ArrayList.class.isAssignableFrom(valueClass)){ 
        	List<Object> value =  (ArrayList<Object>) object;
			if (EmptyUtil.isNoEmpty(value) && value.size()>0) {
				// A non-empty ArrayList, such as the resolved organisation ids, becomes an "in"
				// filter over its elements.
				return new QFilter(columnName, getOperatorIfCustom("in", qfilterOperater), value);
			}
		}
        // Anything else, such as a Long or a Date, is compared with "=" unless a custom operator
        // is mapped for the key.
        return new QFilter(columnName, getOperatorIfCustom("=", qfilterOperater), object);
    }

    /**
     * 获取指定QFilter操作符，为空使用TMC规则固定操作符（defaultOperator）
     * @see #FILTER_FIELD_OPERATER
     * @param defaultOperator 操作符
     * @param qfilterOperator 自定义操作符
     * @return String 操作符（没有自定义时，使用固定传入赋值操作符）
     */
    private static String getOperatorIfCustom(String defaultOperator, String qfilterOperator) {
        // A blank or null custom operator falls back to the type-based default.
        return StringUtils.isBlank(qfilterOperator) ? defaultOperator : qfilterOperator;
    }

    /**
     * 去掉最前面或最后面的分隔符
     * @param value 搜索字段值
     * @param deleteStr 配置符
     * @return String 
     */
    private static String trimString(String value, String deleteStr) {
        if (Objects.isNull(value)) {
            return null;
        }
        // Only one end is trimmed, and the leading separator is checked first: ",1,2," gives
        // "1,2,", which String.split still turns into "1" and "2" because trailing empty parts are
        // dropped.
        if (value.startsWith(deleteStr)) {
            return value.substring(deleteStr.length());
        } else if (value.endsWith(deleteStr)) {
            return value.substring(0, value.length() - deleteStr.length());
        }
        return value;
    }
    
    /**
     * 返回非null合并后的QFilter，如果qFilter都为空返回null
     * @param first QFilter
     * @param qFilter QFilter
     * @return QFilter 非空对象
     */
    private static QFilter getFirstOrMergeQFilter(QFilter first, QFilter qFilter) {
        // The first non-null filter starts the chain, and later ones are added with AND.
        return Objects.isNull(first) ? qFilter : first.and(qFilter);
    }
    
    /**
     * 转换参数
     * @param param 查询参数
     * @return Map<String,Object> 转换后的参数Map
     */
    private static Map<String, Object> transQueryParam(ReportQueryParam param) {
        // Every filter item is copied, including ones this report does not read.
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        Map<String, Object> paramMap = new HashMap<>(filterItems.size());
        for (FilterItemInfo filterItem : filterItems) {
            // Property names are the map keys; a repeated name keeps its last value.
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }
    
    
    /**
     *  获取查询的组织id
     * @param   queryParam 报表查询参数
     * @param   orgField 组织字段
     * @param   orgViewField 组织视图字段
     * @return  组织id集合
     */
    public static List<Long> getQueryOrgIds(ReportQueryParam queryParam , String orgField, String orgViewField) {
        // 结果集
        List<Long> orgIds = new ArrayList<>(10);
        //获取用户id
        Long userId = RequestContext.get().getCurrUserId();
        //获取报表标识
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        // The queryway item must exist in the filter, since its value is read directly.
        String queryWay = (String)queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        // In org-view mode the chosen view bounds the organisations; without a view the list stays
        // empty and query rejects the report.
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem(orgViewField).getValue();
            if (EmptyUtil.isNoEmpty(orgView)) {
                //组织
                orgIds = getQueryIds(queryParam.getFilter().getFilterItem(orgField).getValue());
                if (EmptyUtil.isEmpty(orgIds)) {
                    // With no organisation chosen, every organisation the user is authorised for
                    // under the view, together with its subordinates, is taken for this app and
                    // form.
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, "47150e89000000ac", true, true);
                } else {
                    // Chosen organisations are widened to all their subordinates within the view.
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
                }
            }
        } else {
            // Outside org-view mode, explicitly chosen organisations are used as they are.
            orgIds = getQueryIds(queryParam.getFilter().getFilterItem(orgField).getValue());
            if (EmptyUtil.isEmpty(orgIds)) {
              //银行账号
                DynamicObjectCollection bank = (DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_bank").getValue();
                DynamicObjectCollection bankAccountNumber = (DynamicObjectCollection)queryParam.getFilter().getFilterItem(CONDITION_BANK_ACCOUNT_NUMBER).getValue();
                DynamicObjectCollection currency = (DynamicObjectCollection)queryParam.getFilter().getFilterItem(CONDITION_CURRENCY).getValue();
                // The organisations the user may query for bank data are the upper bound when
                // nothing was chosen.
                List<Long> AuthOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
                // With no bank, account or currency condition, every authorised organisation is
                // used; otherwise only authorised ones that own a matching account.
                if (bank == null && bankAccountNumber == null && currency == null){
                    orgIds = AuthOrgId;
                }else {
                    orgIds = getQueryParamOrgId(bank,bankAccountNumber,currency,AuthOrgId);
                }
            }
            // 增加勾选包含下级启用情况，需要获取所有下级
            if (queryParam.getFilter().containProp("filter_isincludelower") && (boolean)queryParam.getFilter().getFilterItem("filter_isincludelower").getValue()) {
                orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(DEFAULTORGVIEWID, orgIds, true);
            }
        }
        return orgIds;
    }
    
    /**
     *  获取查询的组织id
     * @param   queryParam 查询参数
     * @return  组织id集合
     */
    public static List<Long> getQueryOrgIds(Map<String, Object> queryParam) {
        // 结果集
        List<Long> orgIds = new ArrayList<>(10);
        //获取用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Same resolution as the ReportQueryParam form, but for a map holding id lists, with fixed
        // app and form ids and no include-lower step.
        String queryWay = (String) queryParam.get("filter_queryway");
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView =  (DynamicObject) queryParam.get(CONDITION_ORGVIEW);
            if (EmptyUtil.isNoEmpty(orgView)) {
                //组织
                orgIds = (List<Long>) queryParam.get(CONDITION_COMPANY);
                if (EmptyUtil.isEmpty(orgIds)) {
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, "bei", "bei_report_balance_qing", "47150e89000000ac", true, true);
                } else {
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
                }
            }
        } else {
            orgIds = (List<Long>) queryParam.get(CONDITION_COMPANY);
            if (EmptyUtil.isEmpty(orgIds)) {
              //银行账号
                List<Long> bank = (List<Long>) queryParam.get(CONDITION_BANK);
                List<Long> bankAccountNumber = (List<Long>) queryParam.get(CONDITION_BANK_ACCOUNT_NUMBER);
                List<Long> currency = (List<Long>) queryParam.get(CONDITION_CURRENCY);
                List<Long> AuthOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, "bei", "bei_report_balance_qing", "47150e89000000ac");
                // Each null condition is ignored; a non-null list, even an empty one, still takes
                // part in the account query.
                if (bank == null && bankAccountNumber == null && currency == null) {
                    orgIds = AuthOrgId;
                } else {
                    orgIds = getQueryParamOrgId(bank, bankAccountNumber, currency, AuthOrgId);
                }
            }
        }
        return orgIds;
    }
    
    /**
     *  根据银行、银行账户、币别过滤有权限的组织(多选)
     * @param   bank 银行
     * @param   bankAccountNumber 银行账户
     * @param   currency 币别
     * @param   AuthOrgId 有权限的组织id
     * @return  组织id集合
     */
    private static List<Long> getQueryParamOrgId(DynamicObjectCollection bank, DynamicObjectCollection bankAccountNumber, DynamicObjectCollection currency, List<Long> AuthOrgId) {
        // Returns an empty list when all three conditions are null.
        List<Long> orgIds = new ArrayList<>(10);
        QFilter qFilter = null;
        if (bank != null) {
            // Each given condition narrows the accounts with AND: bank, account id, then currency.
            Set<Long> bankId = bank.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
            qFilter = new QFilter("bank", "in", bankId);
        }
        if (bankAccountNumber != null) {
            Set<Long> bankAccountId = bankAccountNumber.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
            QFilter acctQFilter = new QFilter("id", "in", bankAccountId);
            qFilter = qFilter == null ? acctQFilter : qFilter.and(acctQFilter);
        }
        if (currency != null) {
            Set<Long> currencyId = currency.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
            QFilter currencyQFilter = new QFilter("currency.fbasedataid", "in", currencyId);
            qFilter = qFilter == null ? currencyQFilter : qFilter.and(currencyQFilter);
        }
        if (qFilter != null) {
            // The owning companies of the matching accounts are read and deduplicated in a set.
            DynamicObjectCollection openOrg = QueryServiceHelper.query("bd_accountbanks", "company", new QFilter[] {qFilter});
            Set<Long> orgIdSet = openOrg.stream().map(o -> o.getLong("company")).collect(Collectors.toSet());
            // Only organisations the user is authorised for are kept.
            orgIdSet.retainAll(AuthOrgId);
            orgIds.addAll(orgIdSet);
        }
        return orgIds;
    }
    
    /**
     *  根据银行、银行账户、币别id过滤有权限的组织
     * @param   bankId 银行id
     * @param   bankAccountId 银行账户id
     * @param   currencyId 币别id
     * @param   AuthOrgId 有权限的组织id
     * @return  组织id集合
     */
    private static List<Long> getQueryParamOrgId(List<Long> bankId, List<Long> bankAccountId, List<Long> currencyId, List<Long> AuthOrgId) {
        // Same as the collection form, but the conditions arrive as id lists.
        List<Long> orgIds = new ArrayList<>(10);
        QFilter qFilter = null;
        if (bankId != null) {
            qFilter = new QFilter("bank", "in", bankId);
        }
        if (bankAccountId != null) {
            QFilter acctQFilter = new QFilter("id", "in", bankAccountId);
            qFilter = qFilter == null ? acctQFilter : qFilter.and(acctQFilter);
        }
        if (currencyId != null) {
            QFilter currencyQFilter = new QFilter("currency.fbasedataid", "in", currencyId);
            qFilter = qFilter == null ? currencyQFilter : qFilter.and(currencyQFilter);
        }
        if (qFilter != null) {
            // Owning companies of matching accounts are collected, deduplicated and reduced to
            // authorised ones below.
            DynamicObjectCollection openOrg = QueryServiceHelper.query("bd_accountbanks", "company", new QFilter[] {qFilter});
            Set<Long> orgIdSet = openOrg.stream().map(o -> o.getLong("company")).collect(Collectors.toSet());
            orgIdSet.retainAll(AuthOrgId);
            orgIds.addAll(orgIdSet);
        }
        // Order follows the set iteration, not the account query.
        return orgIds;
        }

}
