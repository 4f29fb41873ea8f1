package kd.mpscmm.msbd.changemodel.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the master-data module's change-bill service base: which entries a change bill
 * edits, and hooks around its submit, audit, validation and the change of its source bill, which
 * do nothing unless a module overrides them.
 */
public abstract class XBillChangeService {

    public abstract Map<String, Map<String, String>> getXBillEntryAndOp();

    public void beforeXBillSubmit(DynamicObject xBill) {
    }

    public void beforeXBillAudit(DynamicObject xBill) {
    }

    public void beforeXBillBizValid(DynamicObject xBill) {
    }

    public void afterSrcBillChange(DynamicObject xBill) {
    }
}
