/*
 * Supplies light-analysis (Qing) data for a bank balance report form: getMeta describes one entry
 * entity with a fixed column list, and getData fills rows in that same column order. getData
 * copies the form's filter fields into a parameter map and resolves organisation ids through
 * BankDailyBalanceQueryHelper. It then runs the balance query and turns each result row into an
 * Object[] whose positions follow the column index. Coded account style, account type and
 * data-source values become localized labels, and the two date columns are clamped to the queried
 * range. The filter string handed over by the analysis framework is kept in the page cache under
 * one key.
 */
package kd.tmc.bei.report.plugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.report.helper.BankDailyBalanceQueryHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 余额报表查询（轻分析）插件
 */
public class BeiBalanceQueryQingAnlsPlugin extends AbstractFormPlugin implements IQingDataProvider{
    /**
     * Shared by every instance; getData uses it to log the paging arguments it receives.
     */
    private static Log log = LogFactory.getLog(BeiBalanceQueryQingAnlsPlugin.class);
    
    /**
     * 欄位
     * field，name，type，boolean：是否隐藏
     * @return
     */
	protected List<Object[]> getColumnItems(){
    	// Every column is added with this flag, so no column is hidden in the analysis metadata.
    	boolean isFalse = false;
    	// Each entry is {key, localized caption, QingFieldType number, hide flag}. The list order
    	// fixes both the metadata column order and the slot each value takes in getData's row
    	// arrays, so a column is added, moved or removed here alone.
    	List<Object[]> field = new LinkedList<Object[]>();

    	field.add(new Object[] { "companyname", 			ResManager.loadKDString("资金组织","BeiBalanceQueryQingAnlsPlugin_0", "tmc-bei-report", new Object[0]),	  		       		QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "number", 					ResManager.loadKDString("账号","BeiBalanceQueryQingAnlsPlugin_1", "tmc-bei-report", new Object[0]),	  		       		QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "acctname", 				ResManager.loadKDString("账户名称","BeiBalanceQueryQingAnlsPlugin_2", "tmc-bei-report", new Object[0]),	  		       		QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "name", 					ResManager.loadKDString("账户简称","BeiBalanceQueryQingAnlsPlugin_3", "tmc-bei-report", new Object[0]),	  		       		QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "accountbankbankname", 	ResManager.loadKDString("开户行","BeiBalanceQueryQingAnlsPlugin_4", "tmc-bei-report", new Object[0]),	  		       			QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "acctpropertyname", 		ResManager.loadKDString("账户用途","BeiBalanceQueryQingAnlsPlugin_5", "tmc-bei-report", new Object[0]),	  		       		QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "accttype", 				ResManager.loadKDString("账户性质","BeiBalanceQueryQingAnlsPlugin_6", "tmc-bei-report", new Object[0]),	  		       		QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "acctstyle", 				ResManager.loadKDString("账户类别","BeiBalanceQueryQingAnlsPlugin_7", "tmc-bei-report", new Object[0]),	  		       		QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "currencyname", 			ResManager.loadKDString("币种","BeiBalanceQueryQingAnlsPlugin_8", "tmc-bei-report", new Object[0]),	  		       			QingFieldType.String.toNumber(),	isFalse});
    	// Declared as a String, which is why getData compares and clamps dates as text rather than
    	// as Date values.
    	field.add(new Object[] { "searchdate", 				ResManager.loadKDString("日期","BeiBalanceQueryQingAnlsPlugin_9", "tmc-bei-report", new Object[0]),	  		       			QingFieldType.String.toNumber(),	isFalse});
    	// The six balance columns are the only ones typed Number, so they are the ones the
    	// analysis can sum.
    	field.add(new Object[] { "originalamount", 			ResManager.loadKDString("当前余额-原币","BeiBalanceQueryQingAnlsPlugin_10", "tmc-bei-report", new Object[0]),	  		       	QingFieldType.Number.toNumber(),	isFalse});
    	field.add(new Object[] { "reportamount", 			ResManager.loadKDString("当前余额-报告币","BeiBalanceQueryQingAnlsPlugin_11", "tmc-bei-report", new Object[0]),	  			QingFieldType.Number.toNumber(),	isFalse});    
    	field.add(new Object[] { "originalvalibalance", 	ResManager.loadKDString("可用余额-原币","BeiBalanceQueryQingAnlsPlugin_12", "tmc-bei-report", new Object[0]),	  		   	QingFieldType.Number.toNumber(),	isFalse});
    	field.add(new Object[] { "reportvalibalance", 		ResManager.loadKDString("可用余额-报告币","BeiBalanceQueryQingAnlsPlugin_13", "tmc-bei-report", new Object[0]),	  			QingFieldType.Number.toNumber(),	isFalse});    
    	field.add(new Object[] { "originallstbalance", 		ResManager.loadKDString("昨日余额-原币","BeiBalanceQueryQingAnlsPlugin_14", "tmc-bei-report", new Object[0]),	  			QingFieldType.Number.toNumber(),	isFalse});
    	field.add(new Object[] { "reportlstbalance", 		ResManager.loadKDString("昨日余额-报告币","BeiBalanceQueryQingAnlsPlugin_15", "tmc-bei-report", new Object[0]),	  		QingFieldType.Number.toNumber(),	isFalse});    
    	field.add(new Object[] { "datasource", 				ResManager.loadKDString("数据来源","BeiBalanceQueryQingAnlsPlugin_16", "tmc-bei-report", new Object[0]),	  				QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "modifytime", 				ResManager.loadKDString("最后更新时间","BeiBalanceQueryQingAnlsPlugin_17", "tmc-bei-report", new Object[0]),	  				QingFieldType.String.toNumber(),	isFalse});
    	field.add(new Object[] { "enddate", 				ResManager.loadKDString("截止日期","BeiBalanceQueryQingAnlsPlugin_18", "tmc-bei-report", new Object[0]),	  				QingFieldType.String.toNumber(),	isFalse});

		return field;
	}
    
    public QingData getData(String qingPageId, int startRow, int limit){
        log.info("startRow = " + startRow);
        log.info("limit = "+limit);
		// Any startRow above 1 gets null, so the whole result is delivered in the first request
		// whatever limit says; limit is only logged.
		if(startRow > 1)return null;
	    QingData qingData = new QingData();
	    // Maps each column key to its position, the same positions used for the row arrays filled
	    // below.
	    qingData.setDataindex(createDataIndex());
	    List<Object[]> data = new LinkedList<>();
	    
	    // One map carries every filter into both getQueryOrgIds and the balance query, so keys set
	    // here must match what the helper reads.
	    Map<String,Object> filterParam = new HashMap<>();
	    
	    //查询方式、资金组织、银行账户、银行、账户币种、起止日期
	    initOtherQueryParam(filterParam);
	    //查询币种
		filterParam.put("filter_statcurrency", EmptyUtil.isNoEmpty(getModel().getValue("filter_statcurrency"))
				? getModel().getValue("filter_statcurrency") : null);
		//账户类别
		filterParam.put("filter_acctstyle", EmptyUtil.isNoEmpty(getModel().getValue("filter_acctstyle")) 
				? getModel().getValue("filter_acctstyle") : null);
		//账户性质
		filterParam.put("filter_accttype", EmptyUtil.isNoEmpty(getModel().getValue("filter_accttype")) 
				? getModel().getValue("filter_accttype") : null);
		//账户用途
		filterParam.put("filter_acctproperty", EmptyUtil.isNoEmpty(getModel().getValue("filter_acctproperty")) 
				? getModel().getValue("filter_acctproperty") : null);
		//单位
		filterParam.put("filter_currencyunit", EmptyUtil.isNoEmpty(getModel().getValue("filter_currencyunit")) 
				? getModel().getValue("filter_currencyunit") : null);
		//日期范围
		filterParam.put("dateRangeFlag", "1");
		
		
		// 获取查询组织
		List<Long> orgIdList = BankDailyBalanceQueryHelper.getQueryOrgIds(filterParam);
        // An empty org list is stored as null rather than as an empty list.
        filterParam.put("orgIdList", EmptyUtil.isNoEmpty(orgIdList) ? orgIdList : null);
	    DataSet ds = getDataSet(filterParam);
    	// initOtherQueryParam stored these dates after DateUtils.getDataFormat. Rendering them as
    	// yyyy-MM-dd text lets the searchdate and enddate checks below compare strings, which
    	// orders correctly for that zero-padded pattern.
    	String startDate = DateUtils.formatString((Date) filterParam.get("filter_startbizdate"), "yyyy-MM-dd");
	    String endDate = DateUtils.formatString((Date) filterParam.get("filter_endbizdate"), "yyyy-MM-dd");

    	// When the query yields nothing, no rows are built and an empty row list is still
    	// returned.
    	if(!EmptyUtil.isEmpty(ds)) {
	    	String[] arr = ds.getRowMeta().getFieldNames();
	    	// The result's own field names decide which columns are filled; a column the query
	    	// does not produce stays null in its slot.
	    	List<String> list = Arrays.asList(arr);
		    for (Row rs : ds) {
		    	// Rebuilt for each row but in the same order as createDataIndex, so index still
		    	// matches the metadata column position.
		    	List<Object[]> cols = getColumnItems();
		        Object[] row = new Object[cols.size()];
		    	for (int index = 0; index < cols.size(); index++) {
		    		Object[] column = cols.get(index);
		    		String field = (String)column[0];
		    		if(list.contains(field)) {
		    			Object value = rs.get(field);
		    			// Stored codes are swapped for localized labels; the switch has no
		    			// default, so an unlisted code keeps its raw value.
		    			if("acctstyle".equalsIgnoreCase(field) && EmptyUtil.isNoEmpty(value)){
		    				switch(value.toString()){
		    				case "basic":
		    					value = ResManager.loadKDString("基本存款账户","AbstractBeiQingAnlsDataPlugin_0", "tmc-bei-report", new Object[0]);
								break;
							case "normal":
								value = ResManager.loadKDString("一般存款账户","AbstractBeiQingAnlsDataPlugin_1", "tmc-bei-report", new Object[0]);
								break;
							case "temp":
								value = ResManager.loadKDString("临时存款账户","AbstractBeiQingAnlsDataPlugin_2", "tmc-bei-report", new Object[0]);
								break;
							case "spcl":
								value = ResManager.loadKDString("专用存款账户","AbstractBeiQingAnlsDataPlugin_3", "tmc-bei-report", new Object[0]);
								break;
							case "fgn_curr":
								value = ResManager.loadKDString("经常项目外汇账户","AbstractBeiQingAnlsDataPlugin_4", "tmc-bei-report", new Object[0]);
								break;
							case "fng_fin":
								value = ResManager.loadKDString("资本项目外汇账户","AbstractBeiQingAnlsDataPlugin_5", "tmc-bei-report", new Object[0]);
								break;
		    				}
		    			}
		    			// 账户性质：收支户、收入户、支出户
		    			if("accttype".equalsIgnoreCase(field) && EmptyUtil.isNoEmpty(value)){
		    				// Same pattern for account type: the three known codes become labels
		    				// and any other value passes through unchanged.
		    				switch(value.toString()){
		    				case "in_out":
		    					value = ResManager.loadKDString("收支户","AbstractBeiQingAnlsDataPlugin_6", "tmc-bei-report", new Object[0]);
		    					break;
		    				case "in":
		    					value = ResManager.loadKDString("收入户","AbstractBeiQingAnlsDataPlugin_7", "tmc-bei-report", new Object[0]);
		    					break;
		    				case "out":
		    					value = ResManager.loadKDString("支出户","AbstractBeiQingAnlsDataPlugin_8", "tmc-bei-report", new Object[0]);
		    					break;
		    				}
		    			}
		
		    			// 数据来源
		    			if("datasource".equalsIgnoreCase(field) && EmptyUtil.isNoEmpty(value)){
		    				// Six codes take their display name from DataSourceEnum and two use
		    				// localized strings; anything else is shown as stored.
		    				switch(value.toString()){
		    				case "frombank":
								value = DataSourceEnum.FROMBANK.getName();
								break;
							case "import":
								value = DataSourceEnum.IMPORT.getName();
								break;
							case "receiptgen":
								value = DataSourceEnum.RECEIPTGEN.getName();
								break;
							case "fromifm":
								value = DataSourceEnum.FROMIFM.getName();
								break;
							case "fromschedule":
								value = DataSourceEnum.FROMSCHEDULE.getName();
								break;
							case "fromauto":
								value = DataSourceEnum.FROMAUTO.getName();
								break;
							case "hand":
								value = ResManager.loadKDString("手工新增","AbstractBeiQingAnlsDataPlugin_13", "tmc-bei-report", new Object[0]);
								break;
							case "update":
								value = ResManager.loadKDString("历史升级","AbstractBeiQingAnlsDataPlugin_14", "tmc-bei-report", new Object[0]);
								break;
							}
		    			}
		    			// 日期限制在查询的起止日期范围内
		    			if("searchdate".equalsIgnoreCase(field) && EmptyUtil.isNoEmpty(value) && value.toString().compareTo(startDate) < 0){
		    				value = startDate;
		    			}
		    			// Mirror of the check above: an end date sorting after the query's end
		    			// date is capped to that end date.
		    			if("enddate".equalsIgnoreCase(field) && EmptyUtil.isNoEmpty(value) && value.toString().compareTo(endDate) > 0){
		    				value = endDate;
		    			}
		    			// Only reached for columns the dataset has, after any label or date
		    			// substitution above.
		    			row[index] = value;
		    		}
		        }
		        data.add(row);
		    }
    	}
    	// Closes the dataset after all rows are read; the null check keeps a null result from
    	// getDataSet from failing here.
    	if (ds != null) {
    	    ds.close();
    	}
	    qingData.setRows(data);
	    return qingData;
	}

	/**
     * 查询余额数据
     * @param paramMap
     * @return
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Overridable hook, so a subclass can change the data source while reusing the column
        // mapping in getData.
        return BankDailyBalanceQueryHelper.query(paramMap);
    }
    
    protected Map<String,Integer> createDataIndex(){
    	List<Object[]> list = getColumnItems();
    	// Initial capacity 20 fits the current 19 columns without resizing.
    	Map<String,Integer> index = new HashMap<>(20);
    	// Positions run from 0 to size minus one; a duplicated key would keep only its last
    	// position.
    	for(int k = 0;k<list.size();k++){
    		Object[] column = list.get(k);
    		index.put((String)column[0],k);
    	}
    	return index;
    }
   
    public QingMeta getMeta(String qingPageId) {
	    // Metadata is rebuilt from getColumnItems on each call, so captions follow the current
	    // locale resources.
	    return createColumnItems();
	}

	private QingMeta createColumnItems(){
	    QingMeta qingMeta = new QingMeta();
	    // One entry entity is registered before its columns, and each column names that same
	    // entity.
	    qingMeta.addEntryEntity(createEntityMetas());
	    for (Object[] column : getColumnItems()) {
	    	// column[2] holds the int from toNumber boxed as an Integer and column[3] a Boolean;
	    	// both are unboxed for createField.
	    	qingMeta.addColumn(createField((String)column[0], (String)column[1], (Integer)column[2], (Boolean)column[3]));
	    }
	    return qingMeta;
	}

	protected EntryEntity createEntityMetas(){
	    EntryEntity entity = new EntryEntity();
	    // The entity key is the form's own entity type name, the same value createField puts on
	    // every column so they attach to this entity.
	    entity.setKey(getEntityName());
	    entity.setName(new LocaleString(ResManager.loadKDString("余额报表查询（轻分析）","AbstractBeiQingAnlsDataPlugin_12", "tmc-bei-report", new Object[0])));
	    // The key column name comes from getFieldPK, which a subclass can override.
	    entity.setPkFieldName(getFieldPK());
	    return entity;
	}

	protected String getEntityName(){
	    // Read from the form model, so this depends on the plugin being attached to a loaded form.
	    return getModel().getDataEntityType().getName();
	}

	private Field createField(String key,String name,int fieldType,boolean hide){
	    Field field = new Field();
	    field.setEntity(getEntityName());
	    field.setKey(key);
	    field.setName(new LocaleString(name));
	    field.setFieldType(fieldType);
	    field.setHide(hide);
	    return field;
	}

	protected String getFieldPK(){
	    return "id";
	}

	public String getFilterParameter()
	{
	    // The filter text round-trips through the page cache under qFilter, so it persists between
	    // requests of the same page.
	    return (String)getPageCache().get("qFilter");
	}
  
	public void setFilterParameter(String filterParameter) {
		// Overwrites any earlier filter stored for this page.
		getPageCache().put("qFilter", filterParameter);
	}
	
	/**
	 * 将查询方式、组织视图、资金组织、银行账户、银行、币种及起止日期放入paramMap
	 * 
	 * @param paramMap
	 */
	protected void initOtherQueryParam(Map<String,Object> paramMap) {
		//查询方式
		String filter_queryWay = (String)getModel().getValue("filter_queryway");
		// Stored as read from the form, even when null.
		paramMap.put("filter_queryway", filter_queryWay);
		//组织视图
		Object filter_orgview = getModel().getValue("filter_orgview");
		// The org view is passed only when the query way equals the ORGVIEW value; for other ways
		// the key is not added at all.
		if(ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(filter_queryWay)) {
			paramMap.put("filter_orgview", filter_orgview);
		}
		//资金组织
		Object filter_company = getModel().getValue("filter_org");
		// A selection with at least one entry becomes a list of ids; no selection stores an
		// explicit null under the key.
		if(filter_company != null && filter_company != "" && ((DynamicObjectCollection)filter_company).size()>0) {
			DynamicObjectCollection companys = (DynamicObjectCollection)filter_company;
			paramMap.put("filter_org", this.getIdList(companys));
		}else{
			paramMap.put("filter_org", null);
		}
		//银行账户
		Object filter_bankAccountNumber = getModel().getValue("filter_bankaccountnumber");
		// Same rule for bank accounts: selected entries become ids, otherwise null.
		if(filter_bankAccountNumber != null && filter_bankAccountNumber != "" && ((DynamicObjectCollection)filter_bankAccountNumber).size()>0) {
			DynamicObjectCollection bankAccs = (DynamicObjectCollection)filter_bankAccountNumber;
			paramMap.put("filter_bankaccountnumber", this.getIdList(bankAccs));
		}else{
			paramMap.put("filter_bankaccountnumber", null);
		}
		//银行
		Object filter_bank = getModel().getValue("filter_bank");
		// Same rule for banks.
		if(filter_bank != null && filter_bank != "" && ((DynamicObjectCollection)filter_bank).size()>0) {
			DynamicObjectCollection banks = (DynamicObjectCollection)filter_bank;
			paramMap.put("filter_bank", this.getIdList(banks));
		}else{
			paramMap.put("filter_bank", null);
		}
		//币种
		Object filter_currency = getModel().getValue("filter_currency");
		// Same rule for account currencies.
		if(filter_currency != null && filter_currency != "" && ((DynamicObjectCollection)filter_currency).size()>0) {
			DynamicObjectCollection currencys = (DynamicObjectCollection)filter_currency;
			paramMap.put("filter_currency", this.getIdList(currencys));
		}else{
			paramMap.put("filter_currency", null);
		}
		//起始截止时间
		Date startDate = (Date)this.getModel().getValue("filter_startbizdate");
		// getDataFormat gets true for the start date and false for the end date; getData later
		// reads both keys back as Date.
		paramMap.put("filter_startbizdate", DateUtils.getDataFormat(startDate,true));
		Date endDate = (Date)this.getModel().getValue("filter_endbizdate");
		paramMap.put("filter_endbizdate", DateUtils.getDataFormat(endDate,false));
	}
	
	private List<Long> getIdList(DynamicObjectCollection coll){
		// Each element of a multi-select collection holds the selected record under fbasedataid;
		// its id is collected in selection order.
		return coll.stream().map(s->s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
	}
}
