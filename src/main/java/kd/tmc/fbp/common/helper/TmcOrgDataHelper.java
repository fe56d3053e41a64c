/*
 * Resolves which fund orgs a user may see and which orgs lie below given orgs in an org view.
 * getAuthorizedBankOrgId filters bos_org to fund orgs, restricted to the permitted ids unless the
 * user has all-org permission. getAuthorizedAndSubordinateOrgByView feeds that list into
 * getAllSubordinateOrgs, which walks the view's parent links breadth first from the given orgs and
 * can drop non-fund orgs at the end. Results keep the order in which orgs are first reached.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 资金组织数据帮助类
 */
public class TmcOrgDataHelper {

    /**
     * 用户在应用、表单、权限项下有权限的资金组织，按编码排序
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String formId, String permItem) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItem);
        QFilter filter = new QFilter("fisbankroll", "=", "1");
        // With all-org permission, only the fund-org condition is left.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("id", "in", permOrgs.getHasPermOrgs());
        }
        return getIds(QueryServiceHelper.query("TmcOrgDataHelper", "bos_org", "id", filter.toArray(), "number"));
    }

    /**
     * 有权限的资金组织及其在组织视图中的下级
     */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(long viewId, long userId, String appId, String formId,
        String permItem, boolean isIncludeSelf, boolean isOnlyBankRoll) {
        return getAllSubordinateOrgs(viewId, getAuthorizedBankOrgId(userId, appId, formId, permItem), isIncludeSelf,
            isOnlyBankRoll);
    }

    /**
     * 组织在组织视图中的所有下级
     * @param isIncludeSelf 是否包含组织本身
     * @param isOnlyBankRoll 是否只取资金组织
     */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean isIncludeSelf,
        boolean isOnlyBankRoll) {
        // The whole view's structure is loaded once and scanned in memory for each parent taken
        // from the queue.
        List<DynamicObject> structure = QueryServiceHelper.query("bos_org_structure", "org,parent",
            new QFilter("view", "=", viewId).toArray());
        Set<Long> result = new LinkedHashSet<>();
        if (isIncludeSelf) {
            result.addAll(orgIds);
        }
        Deque<Long> parents = new ArrayDeque<>(orgIds);
        while (!parents.isEmpty()) {
            long parent = parents.poll();
            for (DynamicObject node : structure) {
                // add returns false for an org already in the result, so no org is queued twice.
                // For example, view 8 from [100] with isIncludeSelf gives [100, 101, 102]; without
                // it, [101, 102].
                if (node.getLong("parent") == parent && result.add(node.getLong("org"))) {
                    parents.add(node.getLong("org"));
                }
            }
        }
        // retainAll keeps the walk's order while dropping orgs not flagged as fund orgs.
        if (isOnlyBankRoll) {
            List<Long> bankRollOrgs = getIds(QueryServiceHelper.query("bos_org", "id",
                new QFilter("fisbankroll", "=", "1").and("id", "in", result).toArray()));
            result.retainAll(bankRollOrgs);
        }
        return new ArrayList<>(result);
    }

    /**
     * Runs the same walk with isOnlyBankRoll fixed to true.
     */
    public static List<Long> getAllSubordinateOrgsForCache(long viewId, List<Long> orgIds, boolean isIncludeSelf) {
        return getAllSubordinateOrgs(viewId, orgIds, isIncludeSelf, true);
    }

    private static List<Long> getIds(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
