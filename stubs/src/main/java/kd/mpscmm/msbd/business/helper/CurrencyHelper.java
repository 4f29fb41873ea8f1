package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the master-data module's currency helper: an org's exchange rate table is the
 * "exratetable" of its stored "bos_org" record.
 */
public class CurrencyHelper {

    public static DynamicObject getExRateTable(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("exratetable");
    }
}
