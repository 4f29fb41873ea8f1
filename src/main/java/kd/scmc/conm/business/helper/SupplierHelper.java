/*
 * Looks up default contacts, addresses and related-party records for suppliers, with package-level
 * variants that take entity or field names as parameters. Contacts and addresses follow one rule:
 * a valid row marked default wins, else the first valid row, else a fallback. getSupplierValue
 * checks a related supplier, chosen by field name, against audit, enable, hold and business
 * function filters. If that check fails, it falls back to the supplier itself under the hold and
 * business function test.
 */
package kd.scmc.conm.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.conm.enums.EnableStatusEnum;

public class SupplierHelper {

    /**
     * 获取默认联系人（默认设置>有效的），如果没有默认返回第一个有效的对象，没有有效的返回null
     * 
     * @param supplier
     *            供应商对象
     */
    public static DynamicObject getLinkMan(DynamicObject supplier) {
        // Reads the rows on the passed object itself. Example: rows (default, invalid), (valid A),
        // (default, valid B) return B; without B they return A.
        if (supplier == null) {
            return null;
        }
        DynamicObjectCollection entryLinkman = supplier.getDynamicObjectCollection("entry_linkman");
        DynamicObject linkman = null;
        for (DynamicObject rowLinkman : entryLinkman) {
            boolean isDefault = rowLinkman.getBoolean("isdefault_linkman");
            boolean invalid = rowLinkman.getBoolean("invalid");
            // 默认联系人
            if (isDefault && !invalid) {
                return rowLinkman;
            }
            if (linkman == null && !invalid) {
                linkman = rowLinkman;
            }
        }
        return linkman;
    }

    /**
     * 获取默认联系人对象、 获取默认联系人（默认设置>有效的），如果没有默认返回第一个有效的对象，没有有效的返回null
     * 
     * @param supplier
     *            供应商对象
     */
    public static DynamicObject getLinkmanObject(DynamicObject supplier) {
        // Supplier form of the three-argument lookup below.
        return getLinkmanObject(supplier, "bd_supplier", "bd_supplierlinkman");
    }

    /**
     * 往来单位（供应商、客户）的默认联系人对象，规则同上
     */
    static DynamicObject getLinkmanObject(DynamicObject partner, String partnerEntity, String linkmanEntity) {
        if (partner == null) {
            return null;
        }
        // Linkmen are read from the cached partner record, not from the passed object. The
        // result is the linkman record for the chosen entry.
        DynamicObject partnerRecord = BusinessDataServiceHelper.loadSingleFromCache(partner.getPkValue(), partnerEntity);
        DynamicObjectCollection linkmans = partnerRecord.getDynamicObjectCollection("entry_linkman");
        DynamicObject chosenLinkman = null;
        for (DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            // 默认联系人
            if (isDefault && !invalid) {
                chosenLinkman = linkman;
                break;
            } else if (chosenLinkman == null && !invalid) {
                chosenLinkman = linkman;
            }
        }
        // A row is chosen by the same rule as getLinkMan, then that row's primary key is loaded
        // from linkmanEntity; with no valid row the result is null and no second load happens.
        DynamicObject linkmanObject = null;
        if (chosenLinkman != null) {
            linkmanObject = BusinessDataServiceHelper.loadSingleFromCache(chosenLinkman.getPkValue(), linkmanEntity);
        }
        return linkmanObject;
    }

    /**
     * 获取默认地址（默认设置>有效的），如果没有默认返回有效的地址信息，没有有效的地址信息返回 供应商的BPD详细地址
     * 
     * @param supplier
     *            供应商对象
     */
    public static String getAddress(DynamicObject supplier) {
        return getAddress(supplier, "supplierid");
    }

    /**
     * 往来单位（供应商、客户）的默认地址，partnerField 为地址上的往来单位字段，规则同上
     */
    static String getAddress(DynamicObject partner, String partnerField) {
        if (partner == null) {
            return null;
        }
        // Matches the partner id as a string and keeps only rows not marked invalid.
        QFilter f1 = new QFilter(partnerField, "=", partner.getPkValue().toString());
        QFilter f2 = new QFilter("invalid", "=", false);

        Map<Object, DynamicObject> bd_address = BusinessDataServiceHelper.loadFromCache("bd_address", new QFilter[] {f1, f2});

        if (bd_address != null && bd_address.size() > 0) {
            String validAddr = StringUtils.getEmpty();
            // A default row returns at once, even with an empty detailaddress; otherwise the first
            // non-empty address in the map's iteration order is kept.
            for (Map.Entry<Object, DynamicObject> e : bd_address.entrySet()) {
                DynamicObject addr = bd_address.get(e.getKey());
                if (addr.getBoolean("default")) {
                    return addr.getString("detailaddress");
                } else if (StringUtils.isEmpty(validAddr)) {
                    validAddr = addr.getString("detailaddress");
                }
            }
            // The partner's bizpartner_address is used only when address rows exist but none has a
            // detail address.
            return StringUtils.isEmpty(validAddr) ? partner.getString("bizpartner_address") : validAddr;
        }
        // No matching address rows gives an empty string, not the bizpartner address.
        return StringUtils.getEmpty();
    }

    /**
     * 获取本级 合作伙伴供应链属性中的关联属性对象
     * 
     * @param supplier
     *            供应商对象
     * @param otherSupplier
     *            关联属性字段
     */
    public static DynamicObject getSupplierOriginal(DynamicObject supplier, String otherSupplier) {
        if (supplier == null) {
            return null;
        }
        // Returns the named related field without checking whether that record is valid.
        return supplier.getDynamicObject(otherSupplier);
    }

    /**
     * 获取关联属性的有效供应商。关联属性有效则返回关联属性，否则判断本级供应商是否有效，有效返回本级，无效返回null
     * 
     * @param supplier
     *            本级供应商
     * @param otherSupplier
     *            关联属性
     */
    public static DynamicObject getSupplierValue(DynamicObject supplier, String otherSupplier) {
        if (supplier == null) {
            return null;
        }

        DynamicObject relatedSupplier = supplier.getDynamicObject(otherSupplier);
        if (relatedSupplier != null) { // 如果关联属性不为空
            QFilter filter = new QFilter("id", "=", relatedSupplier.getPkValue());
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

            filter = filter.and(status.and(enable)); // 增加已审核、启用的条件

            QFilter invoicehold, bizfunction, purchasehold, payhold;

            // Each known field adds its hold flag = "0" and a bizfunction containing one digit: 2
            // for invoicesupplierid, 4 for deliversupplierid, 3 for receivingsupplierid. Any other
            // field keeps only the id, status and enable filter.
            switch (otherSupplier) {
				case "invoicesupplierid":
					invoicehold = new QFilter("invoicehold", "=", "0");
					bizfunction = new QFilter("bizfunction", "like", "%2%");
					filter = filter.and(invoicehold).and(bizfunction);
					break;

				case "deliversupplierid":
					purchasehold = new QFilter("purchasehold", "=", "0");
					bizfunction = new QFilter("bizfunction", "like", "%4%");
					filter = filter.and(purchasehold).and(bizfunction);
					break;

				case "receivingsupplierid":
					payhold = new QFilter("payhold", "=", "0");
					bizfunction = new QFilter("bizfunction", "like", "%3%");
					filter = filter.and(payhold).and(bizfunction);
					break;

				default:
					break;
            }
            DynamicObject otSupplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", new QFilter[] {filter});
            if (otSupplier != null) {// 如果关联属性有效，则直接返回
                return otSupplier;
            } else if (((Long) supplier.getPkValue()).equals(relatedSupplier.getPkValue())) {
                return null; // 关联属性即本级供应商且无效时返回null
            }
        }
        // 如果关联属性无效或关联属性为空，需判断本级是否有效
        String bizfunction = supplier.getString("bizfunction");
        if (StringUtils.isBlank(bizfunction)) {
            return null;
        }
		switch (otherSupplier) {
			case "invoicesupplierid":
				if (supplier.getBoolean("invoicehold") || !bizfunction.contains("2"))
					return null;
				else
					break;
	
			case "deliversupplierid":
				if (supplier.getBoolean("purchasehold") || !bizfunction.contains("4"))
					return null;
				else
					break;
	
			case "receivingsupplierid":
				if (supplier.getBoolean("payhold") || !bizfunction.contains("3"))
					return null;
				else
					break;
	
			// Any other field name returns the supplier whenever bizfunction is non-blank.
			default:
				break;
		}
        return supplier;
    }

}
