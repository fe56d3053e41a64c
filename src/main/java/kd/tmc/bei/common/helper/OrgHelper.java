/*
 * Answers org permission questions through PermissionServiceHelper.getAllPermOrgs in three forms:
 * the list of authorized fund orgs under the fixed app id, sorted by number; a QFilter limiting an
 * org field to permitted orgs; or a yes/no answer for one org. A user with all-org permission gets
 * null from the filter method and true from hasPermission, so callers of the filter must treat
 * null as no restriction.
 */
package kd.tmc.bei.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 银企应用的组织权限帮助类
 */
public class OrgHelper {

    private static final String APP_ID = "bei";

    public static List<Long> getAuthorizedBankOrgId(long userId, String formId, String permItem) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, APP_ID, formId, permItem);
    }

    /**
     * 有权限组织的过滤条件；拥有全部组织权限时为null
     */
    public static QFilter getQFilterAuthorizedOrgId(long userId, String appId, String formId, String permItem,
        String orgField) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItem);
        return permOrgs.hasAllOrgPerm() ? null : new QFilter(orgField, "in", permOrgs.getHasPermOrgs());
    }

    public static boolean hasPermission(String appId, long userId, long orgId, String formId, String permItem) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItem);
        return permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(orgId);
    }
}
