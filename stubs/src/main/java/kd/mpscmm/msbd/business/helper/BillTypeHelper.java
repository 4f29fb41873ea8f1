package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the master-data module's bill type helper. Bill types are stored "bos_billtype"
 * records with "billformid" (the entity) and "isdefault".
 */
public class BillTypeHelper {

    public static DynamicObject getDefaultBillTypeObject(String entity) {
        return BusinessDataServiceHelper.loadSingle("bos_billtype", null, new QFilter[]{
                new QFilter("billformid", "=", entity), new QFilter("isdefault", "=", Boolean.TRUE)});
    }
}
