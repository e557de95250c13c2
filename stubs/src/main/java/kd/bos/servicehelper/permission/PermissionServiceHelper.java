/*
 * Stand-in for the host platform's permission service: a grant is a row of perm_grant (user,
 * entity, permission item) in the in-memory store.
 */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PermissionServiceHelper {

    private static final String GRANT = "perm_grant";

    public static void grant(long userId, String entityNum, String permItemId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(GRANT);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("user", userId);
        row.set("entity", entityNum);
        row.set("permitem", permItemId);
        helper.saveOne(row);
    }

    public static boolean checkPermission(long userId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
        return new SWCDataServiceHelper(GRANT).count(filter.toArray()) > 0;
    }
}
