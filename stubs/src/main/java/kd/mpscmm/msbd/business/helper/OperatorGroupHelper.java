/*
 * Finds the matching operator groups and returns an empty map when there are none. Otherwise, when
 * the user's membership in one of them is found, it and its group fill the map.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Stand-in for the master-data module's operator group helper: the user's valid membership
 * ("bd_operator") in an enabled group of the given type visible to the org ("bd_operatorgroup").
 */
public class OperatorGroupHelper {

    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId, String groupType) {
        Map<String, DynamicObject> result = new HashMap<>();
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{
                BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId),
                new QFilter("operatorgrouptype", "=", groupType), new QFilter("enable", "=", "1")});
        if (groups.isEmpty()) {
            return result;
        }
        DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator", null, new QFilter[]{
                new QFilter("operatorgrpid", "in", groups.keySet()), new QFilter("operatorid", "=", userId),
                new QFilter("invalid", "=", Boolean.FALSE)});
        if (operator != null) {
            result.put("operator", operator);
            result.put("operatorgroup", BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"),
                    "bd_operatorgroup"));
        }
        return result;
    }
}
