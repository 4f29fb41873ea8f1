package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Stand-in for the master-data module's org helper, over the host's org delegations and users.
 */
public class OrgHelper {

    public static DynamicObject getOrgForFormDefObjValue(Long orgId, String fromViewType, String toViewType,
            String directViewType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(directViewType);
        Long defaultOrgId = OrgUnitServiceHelper.getOrgForFormDefValue(param);
        return defaultOrgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(defaultOrgId, "bos_org");
    }

    public static DynamicObject getDefaultDepartmentObject(Long userId) {
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        return deptId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_org");
    }
}
