/*
 * Picks the performance validator for a performing bill by its form id.
 */
package kd.scmc.conm.business.service.performctrl.factory;

import kd.scmc.conm.business.service.performctrl.validator.IPerformDataValidator;
import kd.scmc.conm.business.service.performctrl.validator.PurOrderPerformValidator;

/**
 * 合同履行校验器工厂
 */
public class PerformValidatorFactory {

    /**
     * 采购订单及其变更单使用采购订单校验器，其他单据无校验器
     */
    public static IPerformDataValidator getValidatorByFormId(String formId) {
        // The three purchase order form ids share one validator, and each call returns a new
        // instance. Any other form id gives null, and a null form id throws NullPointerException
        // in the switch.
        switch (formId) {
            case "pm_purorderbill":
            case "pm_xpurorderbill":
            case "pm_xspurorderbill":
                return new PurOrderPerformValidator();
            default:
                return null;
        }
    }
}
