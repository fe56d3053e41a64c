// Stand-in for the host platform's permission service: reads saved perm_orgperm rows (org 0 = every org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entitynum", "=", entityNum)
            .and("permitem", "=", permItemId);
        boolean allOrgPerm = false;
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : BusinessDataServiceHelper.load("perm_orgperm", filter.toArray())) {
            long orgId = perm.getLong("org");
            if (orgId == 0L) {
                allOrgPerm = true;
            } else {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(allOrgPerm, orgIds);
    }
}
