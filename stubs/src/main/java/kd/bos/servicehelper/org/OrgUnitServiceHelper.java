/*
 * Answers org delegation queries from stored relation records. getToOrg builds a parameter asking
 * for the target org and passes it to getOrgForFormDefValue, which filters by org and view types
 * and picks the first default relation, or else the first match.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's org service. Delegations are stored "bos_org_relation" records:
 * "fromorg" and "toorg" (org ids), "fromviewtype" and "toviewtype" (org function codes such as "02"
 * purchase, "03" sales, "05" inventory, "10" settlement) and "isdefault". An org's company is the
 * org named by its "company" field, or the org itself.
 */
public class OrgUnitServiceHelper {

    public static Long getOrgForFormDefValue(OrgRelationParam param) {
        boolean wantSource = "fromorg".equals(param.getDirectViewType());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(wantSource ? "toorg" : "fromorg", "=", param.getOrgId()));
        filters.add(new QFilter("toviewtype", "=", param.getToViewType()));
        if (param.getFromViewType() != null && !param.getFromViewType().isEmpty()) {
            filters.add(new QFilter("fromviewtype", "=", param.getFromViewType()));
        }
        DynamicObject[] relations = BusinessDataServiceHelper.load("bos_org_relation", null,
                filters.toArray(new QFilter[0]));
        DynamicObject chosen = null;
        for (DynamicObject relation : relations) {
            if (chosen == null || (relation.getBoolean("isdefault") && !chosen.getBoolean("isdefault"))) {
                chosen = relation;
            }
        }
        return chosen == null ? null : chosen.getLong(wantSource ? "fromorg" : "toorg");
    }

    public static Long getToOrg(String fromViewType, String toViewType, Long fromOrgId) {
        return getToOrg(fromViewType, toViewType, fromOrgId, false);
    }

    public static Long getToOrg(String fromViewType, String toViewType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(fromOrgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType("toorg");
        Long toOrg = getOrgForFormDefValue(param);
        return toOrg == null && isIncludeFromOrgSelf ? fromOrgId : toOrg;
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSearchUpward) {
        DynamicObject org = DataStore.get("bos_org", orgId);
        if (org == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        company.put("id", org.getDynamicObject("company") == null ? orgId : org.getLong("company.id"));
        return company;
    }
}
