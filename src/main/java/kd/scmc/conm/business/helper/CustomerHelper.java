package kd.scmc.conm.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 客户帮助类，与供应商帮助类对应
 */
public class CustomerHelper {

    /**
     * 客户业务属性中的关联客户，如收货客户、付款客户、结算客户
     */
    public static DynamicObject getCustomerOriginal(DynamicObject customer, String otherCustomer) {
        return customer == null ? null : customer.getDynamicObject(otherCustomer);
    }

    /**
     * 默认联系人（默认设置>有效的），没有有效的返回null
     */
    public static DynamicObject getLinkmanObject(DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(), "bd_customer");
        DynamicObject chosen = null;
        for (DynamicObject linkman : stored.getDynamicObjectCollection("entry_linkman")) {
            if (linkman.getBoolean("invalid")) {
                continue;
            }
            if (linkman.getBoolean("isdefault_linkman")) {
                chosen = linkman;
                break;
            }
            if (chosen == null) {
                chosen = linkman;
            }
        }
        return chosen == null ? null : BusinessDataServiceHelper.loadSingleFromCache(chosen.getPkValue(),
                "bd_customerlinkman");
    }

    /**
     * 默认地址（默认设置>有效的），有效地址都无详细地址时取客户的详细地址，没有地址返回空字符串
     */
    public static String getAddress(DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        Map<Object, DynamicObject> addresses = BusinessDataServiceHelper.loadFromCache("bd_address", new QFilter[]{
                new QFilter("customerid", "=", customer.getPkValue().toString()), new QFilter("invalid", "=", false)});
        if (addresses.isEmpty()) {
            return StringUtils.getEmpty();
        }
        String validAddr = StringUtils.getEmpty();
        for (DynamicObject addr : addresses.values()) {
            if (addr.getBoolean("default")) {
                return addr.getString("detailaddress");
            } else if (StringUtils.isEmpty(validAddr)) {
                validAddr = addr.getString("detailaddress");
            }
        }
        return StringUtils.isEmpty(validAddr) ? customer.getString("bizpartner_address") : validAddr;
    }
}
