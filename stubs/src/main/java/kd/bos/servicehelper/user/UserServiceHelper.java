package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's user service: the current user of the request, and a user's
 * main department from the stored "bos_user" record (field "dept").
 */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = DataStore.get("bos_user", userId);
        return user == null || user.getDynamicObject("dept") == null ? null : user.getLong("dept.id");
    }
}
