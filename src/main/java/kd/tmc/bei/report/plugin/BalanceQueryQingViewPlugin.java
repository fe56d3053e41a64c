/*
 * Serves the account balance report whose results show in an embedded analysis frame. Before a
 * query runs, it checks that the start date, end date and statistics currency are filled in. When
 * the filter form is created, it fills in a default fund org, that org's standard currency, and
 * today as both dates. Changing the org or bank filter clears the chosen bank accounts, and the
 * bank account selector is narrowed on each open by the current org and bank filters.
 * getFisBankRollOrg depends on checkCurrentBankOrg, and afterQuery notifies the frame after every
 * query.
 */
package kd.tmc.bei.report.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 *     账户余额
 * </p>
 */
public class BalanceQueryQingViewPlugin extends AbstractReportFormPlugin {
        /**
         * The three checks run in order: start date, end date, then statistics currency. Only the
         * first missing value is reported, as a three-second tip, and the query is refused. When
         * the filter is null, none of these checks run and the base class decides.
         */
        @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo != null){
            //开始日期
            Object startDate = filterInfo.getValue("filter_startbizdate");
            if (startDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "BalanceQueryQingViewPlugin_3", "tmc-bei-report", new Object[0]), 3000);
                return false;
            }
            //结束日期
            Object endDate = filterInfo.getValue("filter_endbizdate");
            if (endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期不能为空。", "BalanceQueryQingViewPlugin_4", "tmc-bei-report", new Object[0]), 3000);
                return false;
            }
            //统计币种
            Object reportcurrency = filterInfo.getValue("filter_statcurrency");
            if (reportcurrency == null) {
                this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "BalanceQueryQingViewPlugin_2", "tmc-bei-report", new Object[0]), 3000);
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Only the first entry of the change set is compared. If the org or bank filter is now empty
     * or its value changed, the selected bank accounts are cleared, because initAccountF7 scopes
     * the selectable accounts by those two filters. Changes to other properties are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        // 当组织为空或组织变化时，清空银行账户
        if ("filter_org".equals(pro)) {
            if (EmptyUtil.isEmpty(this.getModel().getValue("filter_org"))
                || !oldValue.equals(newValue)) {
                this.getModel().setValue("filter_bankaccountnumber", null);
            }
            return;
        }
        if ("filter_bank".equals(pro)) {
            if (EmptyUtil.isEmpty(this.getModel().getValue("filter_bank"))
                || !oldValue.equals(newValue)) {
                this.getModel().setValue("filter_bankaccountnumber", null);
            }
        }
    }

    // 设置默认资金组织过滤
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The result is the current org if it qualifies, else the first authorized fund org, else
        // null.
        Long fisBankRollOrg = getFisBankRollOrg();
        Object[] arrObj = {};
        if (fisBankRollOrg != null) {
            // The default is applied only if cas_cashmgtinit has a row for that org with
            // isfinishinit equal to "1".
            DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit","cas_cashmgtinit","org as id",
                    new QFilter[]{
                            new QFilter("org", "in", new Long[]{fisBankRollOrg}),
                            new QFilter("isfinishinit", "=", "1")
                    },
                    null);
            if (!queryFisBankRollOrg.isEmpty()) {
                arrObj = new Object[]{fisBankRollOrg};
                // filter_org takes an array here, and initAccountF7 reads it back as a
                // DynamicObjectCollection.
                getModel().setValue("filter_org",new Object[]{fisBankRollOrg});
            }
        }

        // arrObj is filled only when the org default was set. So the statistics currency defaults
        // to that org's standard currency only in that case, and only if a standard currency is
        // found.
        if (!EmptyUtil.isEmpty(arrObj)) {
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getStandardCurrency((Long) arrObj[0]);
            if (baseCurrency != null) {
                this.getModel().setValue("filter_statcurrency", baseCurrency.getPkValue());
            }
        }

        //默认业务日期
        Date now = new Date();
        // Both business dates default to now, and the range control caps selection at now. The
        // form must hold a DateRangeEdit under the key filter_bizdaterange for this cast to
        // succeed.
        DateRangeEdit dateRangeEdit = (DateRangeEdit) this.getView().getControl("filter_bizdaterange");
        dateRangeEdit.setMaxDate(now);
        getModel().setValue("filter_startbizdate",now);
        getModel().setValue("filter_endbizdate",now);
    }

    // 获取当前用户有权限的默认资金组织
    public Long getFisBankRollOrg() {
        // The current org is used only if checkCurrentBankOrg accepts it and OrgHelper confirms
        // the user's permission for this report under the fixed permission key. Otherwise the
        // first entry of the authorized list is used, in the order OrgHelper returns. The result
        // is null when that list is null or empty.
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject currentOrg = checkCurrentBankOrg();
        if (currentOrg != null && OrgHelper.hasPermission("bei", userId, currentOrg.getLong("id"),
                "bei_report_balance_qing", "47150e89000000ac")) {
            return currentOrg.getLong("id");
        }

        List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(userId, "bei_report_balance_qing", "47150e89000000ac");
        if (authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
            return authorizedBankOrgId.get(0);
        }
        return null;
    }

    /**
     * Loads the request's current org through the cache. It is returned only when its fisbankroll
     * flag is true; otherwise the method returns null.
     */
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        if (currentOrg.getBoolean("fisbankroll")) {
            return currentOrg;
        }
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        // The bank account selector listener is attached during registration, so it is in place
        // before the user can open the selector.
        super.registerListener(e);
        initAccountF7();
    }

    // 设置银行账户f7过滤
    private void initAccountF7() {
        BasedataEdit acctbankF7 = (BasedataEdit) this.getControl("filter_bankaccountnumber");
        // The filter is rebuilt each time the selector opens, from the org and bank values at that
        // moment. Later filter changes therefore take effect without re-registering.
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获取组织、银行
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("filter_org");
            DynamicObjectCollection bankColl = (DynamicObjectCollection) getModel().getValue("filter_bank");
            QFilter allFilters = null;
            // 增加组织过滤
            if (EmptyUtil.isNoEmpty(orgColl)){
                List<Long> list = getIdList(orgColl);
                allFilters = new QFilter("company.id", "in", list);
            }else {
                QFilter filter = OrgHelper.getQFilterAuthorizedOrgId(RequestContext.get().getCurrUserId(),"bei", "bei_report_balance_qing", "47150e89000000ac", "company.id");
                if (filter != null){
                    allFilters = filter;
                }
            }

            // 增加银行过滤
            if (EmptyUtil.isNoEmpty(bankColl)) {
                List<Long> list = getIdList(bankColl);
                QFilter qFilterOfBank = new QFilter("bank.id", "in", list);
                if(null != allFilters){
                    allFilters = allFilters.and(qFilterOfBank);
                }else{
                    allFilters = qFilterOfBank;
                }
            }

            // When neither limit applies, this listener leaves the selector's filter untouched.
            if(null != allFilters){
                showParameter.getListFilterParameter().setFilter(allFilters);
            }
        });
    }

    // 获取ID集合
    private List<Long> getIdList(DynamicObjectCollection coll){
        // Each entry of the collection holds the chosen record under fbasedataid. Its primary key
        // is collected as a Long, keeping the collection's order.
        List<Long> idList = new ArrayList<>(coll.size());
        for (DynamicObject dynamicObject : coll) {
            idList.add((Long) dynamicObject.getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam){
        // After every query, a message of type reExtractData is posted to the page embedded in the
        // qinganalysisap frame.
        super.afterQuery(queryParam);
        IFrameMessage message = new IFrameMessage();
        message.setType("reExtractData");
        IFrame frame = (IFrame) this.getView().getControl("qinganalysisap");
        frame.postMessage(message);
    }


}
