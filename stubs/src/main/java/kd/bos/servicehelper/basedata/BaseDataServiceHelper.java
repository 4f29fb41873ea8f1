package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's base data service. Base data is visible to the org that
 * created it ("createorg"). Unit conversions are stored "bd_measureunitconv" records: "material"
 * (material id, 0 for every material), "srcunit", "desunit" (unit ids), "numerator" and
 * "denominator"; the reverse of a stored conversion is found too.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        for (Long material : new Long[]{materialId, 0L}) {
            DynamicObject conv = find(material, srcUnitId, desUnitId);
            if (conv != null) {
                return conv;
            }
            DynamicObject reverse = find(material, desUnitId, srcUnitId);
            if (reverse != null) {
                Object numerator = reverse.get("numerator");
                reverse.set("numerator", reverse.get("denominator"));
                reverse.set("denominator", numerator);
                return reverse;
            }
        }
        return null;
    }

    private static DynamicObject find(Long materialId, Long srcUnitId, Long desUnitId) {
        return BusinessDataServiceHelper.loadSingle("bd_measureunitconv", null, new QFilter[]{
                new QFilter("material", "=", materialId), new QFilter("srcunit", "=", srcUnitId),
                new QFilter("desunit", "=", desUnitId)});
    }
}
