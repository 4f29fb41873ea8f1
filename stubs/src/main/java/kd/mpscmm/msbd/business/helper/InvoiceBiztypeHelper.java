package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the master-data module's invoice business type helper. Types are stored
 * "bd_invoicebiztype" records with "invoicecategory" (category id) and "appnumber".
 */
public class InvoiceBiztypeHelper {

    public static DynamicObject getInvoiceBizType(Long invoiceCategoryId, String appNumber) {
        return BusinessDataServiceHelper.loadSingle("bd_invoicebiztype", null, new QFilter[]{
                new QFilter("invoicecategory", "=", invoiceCategoryId), new QFilter("appnumber", "=", appNumber)});
    }
}
