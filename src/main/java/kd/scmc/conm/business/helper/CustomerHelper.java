/*
 * Reads customer-related data. The linkman and address lookups delegate to SupplierHelper with
 * customer entity names, so customers follow the same selection rules as suppliers.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 客户帮助类，与供应商帮助类对应
 */
public class CustomerHelper {

    /**
     * 客户业务属性中的关联客户，如收货客户、付款客户、结算客户
     */
    public static DynamicObject getCustomerOriginal(DynamicObject customer, String otherCustomer) {
        // otherCustomer is the name of the field read from the customer; a null customer gives
        // null.
        return customer == null ? null : customer.getDynamicObject(otherCustomer);
    }

    /**
     * 默认联系人（默认设置>有效的），没有有效的返回null
     */
    public static DynamicObject getLinkmanObject(DynamicObject customer) {
        // Passes the customer entity and its linkman entity so that SupplierHelper searches
        // customer linkmen.
        return SupplierHelper.getLinkmanObject(customer, "bd_customer", "bd_customerlinkman");
    }

    /**
     * 默认地址（默认设置>有效的），有效地址都无详细地址时取客户的详细地址，没有地址返回空字符串
     */
    public static String getAddress(DynamicObject customer) {
        // Passes customerid as the field that links addresses to the customer.
        return SupplierHelper.getAddress(customer, "customerid");
    }
}
