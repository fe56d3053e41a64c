/*
 * Serves the daily bank balance report, which is displayed as a tree list. A query needs a
 * business date and a statistics currency. When the form is created, the org filter defaults to a
 * fund org; the currency and dates are not set here. Changing the org or bank filter clears the
 * bank accounts, and the bank account selector is narrowed by org and bank each time it opens. The
 * permission lookups use RPTENTITY and a fixed permission key.
 */
package kd.tmc.bei.report.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankDailyBalanceFormListPlugin extends AbstractReportFormPlugin {

    /**
     * This report entity key is passed to OrgHelper in initAccountF7 and getFisBankRollOrg.
     */
    private static final String RPTENTITY = "bei_report_dailybalance";

    /**
     * A missing filter_bizdate stops the query with a three-second tip. Otherwise the outcome is
     * TmcViewInputHelper.checkMustInput on filter_statcurrency. The base verifyQuery is not
     * called.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo != null) {
            Object date = filterInfo.getValue("filter_bizdate");
            if (date == null) {
                this.getView().showTipNotification(ResManager.loadKDString("日期条件不能为空。", "BalanceQueryQingViewPlugin_0",
                    "tmc-bei-report", new Object[0]), 3000);
                return false;
            }
        }
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_statcurrency");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initAccountF7();
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
    }

    /**
     * Mirrors BalanceQueryQingViewPlugin.propertyChanged. Only the first change entry is compared,
     * and a cleared or changed org or bank filter empties filter_bankaccountnumber.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        String filterKey = "filter_org";
        if (filterKey.equals(pro)) {
            if (EmptyUtil.isEmpty(this.getModel().getValue(filterKey)) || !oldValue.equals(newValue)) {
                this.getModel().setValue("filter_bankaccountnumber", null);
            }
            return;
        }
        if ("filter_bank".equals(pro)) {
            if (EmptyUtil.isEmpty(this.getModel().getValue("filter_bank")) || !oldValue.equals(newValue)) {
                this.getModel().setValue("filter_bankaccountnumber", null);
            }
        }
    }

    // 初始化默认资金组织
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The chosen org is written to filter_org only if cas_cashmgtinit has a row for it with
        // isfinishinit equal to "1".
        Long fisBankRollOrg = getFisBankRollOrg();

        if (fisBankRollOrg != null) {
            DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit","cas_cashmgtinit", "org as id",
                    new QFilter[]{
                        new QFilter("org", "in", new Long[]{fisBankRollOrg}),
                        new QFilter("isfinishinit", "=", "1")
                    },
                    null);
            if (!queryFisBankRollOrg.isEmpty()) {
                // The org is passed as a one-element array, the shape in which filter_org is
                // written.
                getModel().setValue("filter_org", new Object[]{fisBankRollOrg});
            }
        }

    }

    private void initAccountF7() {
        BasedataEdit acctbankF7 = (BasedataEdit) this.getControl("filter_bankaccountnumber");
        // The filter is rebuilt on every selector open from the current org and bank values.
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 获取组织、银行
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("filter_org");
            DynamicObjectCollection bankColl = (DynamicObjectCollection) getModel().getValue("filter_bank");
            QFilter allFilters;
            if (EmptyUtil.isNoEmpty(orgColl)) {
                // 增加组织过滤
                List<Long> list = getIdList(orgColl);
                allFilters = new QFilter("company.id", "in", list);
            } else {
                // With no org chosen, the limit comes from the user's authorized orgs for
                // RPTENTITY; OrgHelper may return null here.
                allFilters = OrgHelper.getQFilterAuthorizedOrgId(RequestContext.get().getCurrUserId(), "bei",
                    RPTENTITY, "47150e89000000ac", "company.id");
            }

            // 增加银行过滤
            if (EmptyUtil.isNoEmpty(bankColl)) {
                List<Long> list = getIdList(bankColl);
                QFilter qFilterOfBank = new QFilter("bank.id", "in", list);
                if (null != allFilters) {
                    allFilters = allFilters.and(qFilterOfBank);
                }
            }

            // If no condition was built, the selector's filter is left as it is.
            if (null != allFilters) {
                showParameter.getListFilterParameter().setFilter(allFilters);
            }
        });
    }

    // 获取ID集合
    private List<Long> getIdList(DynamicObjectCollection coll) {
        // Collects the primary key of each fbasedataid record as a Long, keeping the collection's
        // order.
        List<Long> idList = new ArrayList<>(coll.size());
        for (DynamicObject dynamicObject : coll) {
            idList.add((Long) dynamicObject.getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    /**
     * Returns the current org when checkCurrentBankOrg accepts it, which already requires
     * fisbankroll. Otherwise it returns the first authorized fund org for RPTENTITY, or null when
     * that list is empty. Unlike the account balance plugin, no permission check is made on the
     * current org.
     */
    public Long getFisBankRollOrg() {
        RequestContext requestContext = RequestContext.get();

        DynamicObject currentOrg = checkCurrentBankOrg();
        if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
            return currentOrg.getLong("id");
        }

        List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(requestContext.getCurrUserId(),
                RPTENTITY,"47150e89000000ac");
        if (!authorizedBankOrgId.isEmpty()) {
            return authorizedBankOrgId.get(0);
        }
        return null;
    }

    /**
     * Returns the request's current org, loaded through the cache, only when its fisbankroll flag
     * is true; otherwise returns null.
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
}
