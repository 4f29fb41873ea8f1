/*
 * Checks how SupplierHelper picks a supplier's link man and address and resolves its related
 * suppliers. supplier stores a supplier with a partner address and link man rows given as
 * {invalid, default} pairs. address adds address records to a supplier. id turns a result that may
 * be null into its key for comparison.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestRecords.save;
import static kd.scmc.conm.TestRecords.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A supplier's link man, address and valid related suppliers (J17). */
class SupplierHelperTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void defaultValidLinkManAndAddress() {
        DynamicObject[] men = {save("bd_supplierlinkman"), save("bd_supplierlinkman"), save("bd_supplierlinkman")};
        // The valid default, men[2], wins over the first row, which is default but invalid;
        // without a valid default the first valid row, men[1], is chosen; with only invalid rows
        // the result is null.
        DynamicObject supplier = supplier(men, new boolean[][]{{true, true}, {false, false}, {false, true}});
        DynamicObject noDefault = supplier(men, new boolean[][]{{true, true}, {false, false}});
        DynamicObject allInvalid = supplier(men, new boolean[][]{{true, true}});

        assertEquals(men[2].getPkValue(), SupplierHelper.getLinkMan(supplier).getPkValue());
        assertEquals(men[2].getPkValue(), SupplierHelper.getLinkmanObject(supplier).getPkValue());
        assertEquals(men[1].getPkValue(), SupplierHelper.getLinkMan(noDefault).getPkValue());
        assertEquals(men[1].getPkValue(), SupplierHelper.getLinkmanObject(noDefault).getPkValue());
        assertNull(SupplierHelper.getLinkMan(allInvalid));
        assertNull(SupplierHelper.getLinkmanObject(allInvalid));

        // Main is the valid default, while Gone is default but invalid. For noDefault the blank
        // address is passed over and Side is used. allInvalid has only a blank one and falls back
        // to its partner address, and a supplier with neither gives an empty text.
        address(supplier, false, false, "Old");
        address(supplier, false, true, "Main");
        address(supplier, true, true, "Gone");
        address(noDefault, false, false, "");
        address(noDefault, false, false, "Side");
        address(allInvalid, false, false, "");
        assertEquals("Main", SupplierHelper.getAddress(supplier));
        assertEquals("Side", SupplierHelper.getAddress(noDefault));
        assertEquals("Partner road", SupplierHelper.getAddress(allInvalid));
        assertEquals("", SupplierHelper.getAddress(save("bd_supplier")));
    }

    @Test
    void relatedSupplierMustBeValidForItsFunction() {
        // invoicer and held are valid and enabled; held is on purchase hold; self links to
        // invoicer for invoicing, held for delivery and itself for receiving.
        DynamicObject invoicer = save("bd_supplier", "status", "C", "enable", "1", "bizfunction", "1,2");
        DynamicObject held = save("bd_supplier", "status", "C", "enable", "1", "bizfunction", "4", "purchasehold",
                true);
        DynamicObject self = save("bd_supplier", "status", "C", "enable", "1", "bizfunction", "3,4");
        set(self, "invoicesupplierid", invoicer, "deliversupplierid", held, "receivingsupplierid", self);
        SaveServiceHelper.save(new DynamicObject[]{self});

        // getSupplierOriginal returns the stored link as is, even when it is held.
        assertEquals(held.getPkValue(), id(SupplierHelper.getSupplierOriginal(self, "deliversupplierid")));
        assertEquals(invoicer.getPkValue(), id(SupplierHelper.getSupplierValue(self, "invoicesupplierid")));
        // getSupplierValue does not accept held for delivery and returns self, the same object, in
        // its place.
        assertSame(self, SupplierHelper.getSupplierValue(self, "deliversupplierid"));
        assertEquals(self.getPkValue(), id(SupplierHelper.getSupplierValue(self, "receivingsupplierid")));
        // Once status A is saved, self is no longer accepted, so its own receiving link now gives
        // null.
        self.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{self});
        assertNull(id(SupplierHelper.getSupplierValue(self, "receivingsupplierid")));
        set(self, "invoicesupplierid", held, "purchasehold", true);
        assertNull(id(SupplierHelper.getSupplierValue(self, "invoicesupplierid")));
        assertNull(id(SupplierHelper.getSupplierValue(self, "deliversupplierid")));
        assertNull(SupplierHelper.getSupplierValue(null, "deliversupplierid"));
    }

    private static Object id(DynamicObject object) {
        return object == null ? null : object.getPkValue();
    }

    /** A stored supplier whose link man rows are {invalid, default} pairs. */
    private static DynamicObject supplier(DynamicObject[] men, boolean[][] rows) {
        DynamicObject supplier = set(save("bd_supplier"), "bizpartner_address", "Partner road");
        for (int i = 0; i < rows.length; i++) {
            set(supplier.getDynamicObjectCollection("entry_linkman").addNew(), "id", men[i].getPkValue(),
                    "invalid", rows[i][0], "isdefault_linkman", rows[i][1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        return supplier;
    }

    private static void address(DynamicObject supplier, boolean invalid, boolean isDefault, String detail) {
        save("bd_address", "supplierid", supplier.getPkValue(), "invalid", invalid, "default", isDefault,
                "detailaddress", detail);
    }
}
