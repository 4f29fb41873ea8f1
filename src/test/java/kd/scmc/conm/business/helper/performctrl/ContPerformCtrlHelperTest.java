/*
 * Checks ContPerformCtrlHelper: the sign of each operation, which forms and operations trigger
 * checks or write-back, and how a change order's rows become differences from its source order. It
 * also covers when a contract and its rows close, and how an ordered quantity is converted to
 * another unit. row, contract and unit build the records these calls read.
 */
package kd.scmc.conm.business.helper.performctrl;

import static kd.scmc.conm.TestRecords.set;

import static kd.scmc.conm.business.helper.performctrl.ContPerformCtrlHelper.getDirection;
import static kd.scmc.conm.business.helper.performctrl.ContPerformCtrlHelper.isCheck;
import static kd.scmc.conm.business.helper.performctrl.ContPerformCtrlHelper.isWriteBack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ContPerformCtrlHelperTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void directionsAndWhichFormsAndOperationsAct() {
        assertEquals(1, getDirection("audit").intValue());
        assertEquals(-1, getDirection("unaudit").intValue());
        // A purchase order is checked on submit and audit but written back on audit and unaudit;
        // the change order forms act on bizchange, active or bizvalid.
        assertTrue(isCheck("pm_purorderbill", "submit") && isCheck("pm_purorderbill", "audit"));
        assertFalse(isCheck("pm_purorderbill", "unaudit") || isCheck("pm_purorderbill", "bizchange"));
        assertTrue(isCheck("pm_xpurorderbill", "bizchange") && isCheck("pm_xspurorderbill", "active"));
        assertFalse(isCheck("pm_purrefundapplybill", "audit"));
        assertTrue(isWriteBack("pm_purorderbill", "audit") && isWriteBack("pm_purorderbill", "unaudit"));
        assertFalse(isWriteBack("pm_purorderbill", "submit") || isWriteBack("pm_xpurorderbill", "audit"));
        assertTrue(isWriteBack("pm_xpurorderbill", "bizchange") && isWriteBack("pm_xspurorderbill", "bizvalid"));
    }

    @Test
    void differenceOfAChangeBillFromItsSource() {
        // The source rows hold 6 and 3.
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        row(src, 0L, "A", "6", "600");
        row(src, 0L, "A", "3", "300");
        SaveServiceHelper.save(new DynamicObject[]{src});
        DynamicObject x = BusinessDataServiceHelper.newDynamicObject("pm_xspurorderbill");
        Object[] srcIds = src.getDynamicObjectCollection("billentry").stream().map(DynamicObject::getPkValue).toArray();
        // The changed row, 8 against 6, becomes 2; the C row, against 3, becomes -3; the new A row
        // keeps 5; the last row links to source row 0 but has conbillentryid 0 and keeps 9.
        row(x, srcIds[0], "B", "8", "800");
        row(x, srcIds[1], "C", "3", "300");
        row(x, 0L, "A", "5", "500");
        row(x, srcIds[0], "B", "9", "900").set("conbillentryid", 0L);
        // Each change row finds its source row in this map by its entrysrcid.
        ContPerformCtrlHelper.reCalculateDifferenceData(x, Map.of(srcIds[0], src.getDynamicObjectCollection("billentry").get(0),
                srcIds[1], src.getDynamicObjectCollection("billentry").get(1)));
        String[] expected = {"2", "-3", "5", "9"};
        for (int i = 0; i < 4; i++) {
            assertEquals(0, new BigDecimal(expected[i]).compareTo(x.getDynamicObjectCollection("billentry").get(i).getBigDecimal("baseqty")));
        }
        // only rows linked to a contract row and a source row make the header: 200 - 300
        assertEquals(0, new BigDecimal("-100").compareTo(x.getBigDecimal("totalallamount")));
    }

    @Test
    void contractClosesOnlyUnderQuantityControlWhenEveryRowIsReached() {
        // Row 0 has reached its 10 and closes; row 1, with base quantity 0, stays open, so the
        // contract stays A with no closer.
        DynamicObject open = contract("C", "10", "10", "0", "0");
        ContPerformCtrlHelper.contClose(open, ids(open));
        assertEquals("A", open.getString("closestatus"));
        assertNull(open.get("closer"));
        assertEquals("B", open.getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus"));
        assertEquals("A", open.getDynamicObjectCollection("billentry").get(1).getString("rowclosestatus"));

        // Row 1 is already closed, so closing row 0, the only row passed, closes the contract and
        // sets closer.
        DynamicObject closed = contract("D", "10", "10", "5", "1");
        closed.getDynamicObjectCollection("billentry").get(1).set("rowclosestatus", "B");
        ContPerformCtrlHelper.contClose(closed, Set.of((Long) closed.getDynamicObjectCollection("billentry").get(0).getPkValue()));
        assertEquals("B", closed.getString("closestatus"));
        assertEquals(1L, closed.get("closer"));

        // Under control A the contract is not touched and closestatus stays unset.
        DynamicObject amountOnly = contract("A", "10", "10");
        ContPerformCtrlHelper.contClose(amountOnly, ids(amountOnly));
        assertNull(amountOnly.get("closestatus"));
    }

    @Test
    void orderedQuantityIsConvertedToTheRowsUnitAtItsPrecision() {
        DynamicObject pcs = unit(0);
        DynamicObject box = unit(1);
        DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
        set(conv, "material", 0L, "srcunit", pcs.getPkValue(), "desunit", box.getPkValue(), "numerator", 1, "denominator", 3);
        SaveServiceHelper.save(new DynamicObject[]{conv});
        BigDecimal ten = BigDecimal.TEN;
        // Box precision is 2: with precisionaccount 1 the result is cut to 3.33, with 3 it rounds
        // up to 3.34, and with the same unit the quantity comes back unchanged.
        assertEquals(new BigDecimal("3.33"), ContPerformCtrlHelper.getDesQtyConv(7L, pcs, ten, box));
        box.set("precisionaccount", 3);
        assertEquals(new BigDecimal("3.34"), ContPerformCtrlHelper.getDesQtyConv(7L, pcs, ten, box));
        assertEquals(ten, ContPerformCtrlHelper.getDesQtyConv(7L, pcs, ten, pcs));
    }

    private static DynamicObject unit(int precisionAccount) {
        DynamicObject unit = set(BusinessDataServiceHelper.newDynamicObject("bd_measureunits"), "precision", 2,
                "precisionaccount", precisionAccount);
        SaveServiceHelper.save(new DynamicObject[]{unit});
        return unit;
    }

    /**
     * Each row links to contract row 9 unless reset and has zero tax, so amount and amountandtax
     * are equal.
     */
    private static DynamicObject row(DynamicObject bill, Object srcEntryId, String changeType, String qty, String amount) {
        return set(bill.getDynamicObjectCollection("billentry").addNew(), "entrysrcid", srcEntryId, "entrychangetype",
                changeType, "conbillentryid", 9L, "baseqty", new BigDecimal(qty), "qty", new BigDecimal(qty),
                "amount", new BigDecimal(amount), "taxamount", BigDecimal.ZERO, "amountandtax", new BigDecimal(amount));
    }

    /** Rows given as base quantity and ordered base quantity. */
    private static DynamicObject contract(String control, String... rows) {
        // The type carries the excutecontrol code, and every row starts open with rowclosestatus
        // A.
        DynamicObject contract = set(BusinessDataServiceHelper.newDynamicObject("conm_purcontract"), "type",
                set(BusinessDataServiceHelper.newDynamicObject("conm_type"), "excutecontrol", control));
        for (int i = 0; i < rows.length; i += 2) {
            set(contract.getDynamicObjectCollection("billentry").addNew(), "baseqty", new BigDecimal(rows[i]),
                    "orderbaseqty", new BigDecimal(rows[i + 1]), "rowclosestatus", "A");
        }
        SaveServiceHelper.save(new DynamicObject[]{contract});
        return contract;
    }

    private static Set<Long> ids(DynamicObject contract) {
        // Keys of all rows, so that contClose may close any of them.
        return Set.copyOf(contract.getDynamicObjectCollection("billentry").stream().map(r -> (Long) r.getPkValue()).toList());
    }
}
