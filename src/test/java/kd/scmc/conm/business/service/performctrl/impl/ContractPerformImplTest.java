/*
 * Checks ContractPerformImpl, which validates purchase orders against the contract rows they
 * reference and writes their quantities and amounts back onto those contracts. Tests call
 * beforeValidate then validate through check, or writeback with an operation key: beforeValidate
 * picks the bills to check, validate answers with a map holding success and errorInfos, and
 * writeback adds on audit and takes back on unaudit. writeback fails when another holder has a
 * contract's lock. seed stores the conm app and units pcs and box with a conversion that halves
 * pcs into box, and contract, order and addRow build linked bills from numeric strings.
 */
package kd.scmc.conm.business.service.performctrl.impl;

import static kd.scmc.conm.TestRecords.save;
import static kd.scmc.conm.TestRecords.set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ContractPerformImplTest {

    private static final String PO = "pm_purorderbill";
    private final ContractPerformImpl perform = new ContractPerformImpl();
    /**
     * Units shared by every contract row: box is the row unit and pcs the base unit.
     */
    private DynamicObject pcs;
    private DynamicObject box;

    @BeforeEach
    void seed() {
        RequestContext.get().setCurrUserId(1001L);
        DataStore.clear();
        // Its id is the appid that org saves the control parameters under.
        save("bos_devportal_bizapp", "id", "04FF=O0EMI=4", "number", "conm");
        pcs = save("bd_measureunits", "number", "pcs", "precision", 2);
        box = save("bd_measureunits", "number", "box", "precision", 2);
        // 1 pcs converts to 1/2 box, so writeback turns an ordered base quantity of 10 into
        // orderqty 5.
        save("bd_measureunitconv", "material", 0L, "srcunit", pcs.getPkValue(), "desunit", box.getPkValue(),
                "numerator", 1, "denominator", 2);
    }

    @Test
    void validateChecksOrderedQuantityOfControlledContracts() {
        // Control B, total 0, one row of 10 base units with 4 already ordered at price 100.
        DynamicObject contract = contract(org(true, null), "B", "0", "10", "4", "100");
        DynamicObject free = contract(org(false, null), "B", "0", "10", "4", "100");
        // 4 ordered plus 6 fills the row's 10 exactly and passes; 7 makes 11 and fails.
        assertTrue(check(order(PO, "B", contract, 0, "6", "100"), "audit").isEmpty());
        List<String> errors = errors(check(order(PO, "B", contract, 0, "7", "100"), "audit"));
        assertEquals(1, errors.size());
        // The error names the contract number and row 1, which comes from the conbillrownum set by
        // addRow.
        assertTrue(errors.get(0).contains(contract.getString("billno") + "第1行"), errors.get(0));
        // An order in status A is dropped by beforeValidate, so nothing reaches validate.
        assertEquals(0, perform.beforeValidate(new DynamicObject[]{order(PO, "A", contract, 0, "7", "100")}, "audit").length);
        // The org with fpurorderctrl false is not controlled, so 7 passes.
        assertTrue(check(order(PO, "B", free, 0, "7", "100"), "audit").isEmpty());
        DynamicObject rule = save("conm_recordrule", "performbill", save("bos_entityobject", "number", PO));
        rule.getDynamicObjectCollection("mappingentity").addNew().set("performfield", "billentry.qty");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // onPreparePropertys for the change order must list its source ids, the contract-row id,
        // billstatus and billentry.qty.
        assertTrue(perform.onPreparePropertys("pm_xpurorderbill").containsAll(
                List.of("sourceid", "billentry.sourceentryid", "billentry.qty", "billentry.conbillentryid", "billstatus")));
    }

    @Test
    void validateFollowsTheContractTypesControl() {
        DynamicObject org = org(true, null);
        // amount only: 7 over the row's quantity passes, 400 + 700 over a total of 1000 does not
        assertTrue(check(order(PO, "B", contract(org, "A", "1100", "10", "4", "100"), 0, "7", "100"), "audit").isEmpty());
        assertEquals(1, errors(check(order(PO, "B", contract(org, "A", "1000", "10", "4", "100"), 0, "7", "100"), "audit")).size());
        // amount, quantity and price: a price over the row's is an error of its own
        List<String> errors = errors(check(order(PO, "B", contract(org, "D", "1200", "10", "4", "90"), 0, "6", "100"), "audit"));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("含税单价"), errors.get(0));
    }

    @Test
    void writebackRaisesAndTakesBackTheContract() {
        DynamicObject contract = contract(org(true, null), "B", "0", "10", "4", "100");
        DynamicObject order = order(PO, "B", contract, 0, "6", "100");
        // audit adds 6 to the row's 4: orderbaseqty 10, orderqty 10 / 2 = 5, orderallamount 400 +
        // 6 * 100 = 1000; the row reaches its baseqty, so row and header close as B with closer
        // and closedate set.
        perform.writeback(new DynamicObject[]{order}, "audit");
        DynamicObject stored = reload(contract);
        DynamicObject row = stored.getDynamicObjectCollection("billentry").get(0);
        assertQty("10", row.getBigDecimal("orderbaseqty"));
        assertQty("5", row.getBigDecimal("orderqty"));
        assertQty("1000", stored.getBigDecimal("orderallamount"));
        assertEquals("B", row.getString("rowclosestatus"));
        assertEquals("B", stored.getString("closestatus"));
        assertEquals(1L, stored.get("closer"));
        assertNotNull(stored.getDate("closedate"));
        // writeback has released the contract's lock by the time it returns.
        assertTrue(unlocked(contract));

        // unaudit takes the 6 back to 4, 2 and 400, reopens row and header as A and clears closer
        // and closedate.
        perform.writeback(new DynamicObject[]{order}, "unaudit");
        stored = reload(contract);
        row = stored.getDynamicObjectCollection("billentry").get(0);
        assertQty("4", row.getBigDecimal("orderbaseqty"));
        assertQty("2", row.getBigDecimal("orderqty"));
        assertQty("400", stored.getBigDecimal("orderallamount"));
        assertEquals("A", row.getString("rowclosestatus"));
        assertEquals("A", stored.getString("closestatus"));
        assertNull(stored.get("closer"));
        assertNull(stored.get("closedate"));
    }

    @Test
    void unauditTakesBackOnlyOrdersAuditedAfterTheEnableTime() {
        long now = System.currentTimeMillis();
        // fenabletime is now; before is audited a day earlier and after a day later.
        DynamicObject contract = contract(org(true, new Date(now)), "B", "0", "10", "4", "100");
        DynamicObject before = order(PO, "C", contract, 0, "1", "100");
        DynamicObject after = order(PO, "C", contract, 0, "2", "100");
        before.set("auditdate", new Date(now - 86400000L));
        after.set("auditdate", new Date(now + 86400000L));
        SaveServiceHelper.save(new DynamicObject[]{before, after});
        // Unauditing the order audited before the enable time leaves the row at 4.
        perform.writeback(new DynamicObject[]{before}, "unaudit");
        assertQty("4", reload(contract).getDynamicObjectCollection("billentry").get(0).getBigDecimal("orderbaseqty"));
        // The later order's 2 is taken back: 4 - 2 = 2.
        perform.writeback(new DynamicObject[]{after}, "unaudit");
        assertQty("2", reload(contract).getDynamicObjectCollection("billentry").get(0).getBigDecimal("orderbaseqty"));
    }

    @Test
    void changeBillWritesBackItsDifferenceFromTheSourceOrder() {
        // Three rows of 10 base units with 6, 3 and 0 ordered at 100, so orderallamount starts at
        // 900.
        DynamicObject contract = contract(org(true, null), "B", "0", "10", "6", "100", "10", "3", "100", "10", "0", "100");
        DynamicObject source = order(PO, "C", contract, 0, "6", "100");
        addRow(source, contract, 1, "3", "100");
        SaveServiceHelper.save(new DynamicObject[]{source});
        DynamicObject change = order("pm_xpurorderbill", "B", contract, 0, "8", "100");
        addRow(change, contract, 1, "3", "100");
        addRow(change, contract, 2, "5", "100");
        change.set("sourceid", source.getPkValue());
        // The first two rows point at the source order's rows through sourceentryid; the third, of
        // type A, points at 0.
        String[] types = {"B", "C", "A"};
        for (int i = 0; i < 3; i++) {
            DynamicObject row = change.getDynamicObjectCollection("billentry").get(i);
            row.set("entrychangetype", types[i]);
            row.set("sourceentryid", i < 2 ? source.getDynamicObjectCollection("billentry").get(i).getPkValue() : 0L);
        }
        SaveServiceHelper.save(new DynamicObject[]{change});
        // a change to 11 on the first row is over its 10
        DynamicObject over = DataStore.copy(change);
        over.getDynamicObjectCollection("billentry").get(0).set("baseqty", new BigDecimal("11"));
        assertEquals(1, errors(perform.validate(perform.beforeValidate(new DynamicObject[]{over}, "audit"), "audit")).size());

        // Against the source rows, row 1 goes from 6 to 8 (+2), the type C row takes back its 3
        // and the type A row adds 5, so orderallamount is 900 + 200 - 300 + 500 = 1300 and
        // joinorderbaseqty follows orderbaseqty.
        perform.writeback(new DynamicObject[]{change}, "bizchange");
        DynamicObject stored = reload(contract);
        String[] expected = {"8", "0", "5"};
        for (int i = 0; i < 3; i++) {
            DynamicObject row = stored.getDynamicObjectCollection("billentry").get(i);
            assertQty(expected[i], row.getBigDecimal("orderbaseqty"));
            assertQty(expected[i], row.getBigDecimal("joinorderbaseqty"));
        }
        assertQty("1300", stored.getBigDecimal("orderallamount"));
        // The change bill's own row is still 8 after writeback.
        assertQty("8", change.getDynamicObjectCollection("billentry").get(0).getBigDecimal("baseqty"));
    }

    @Test
    void writebackFailsOnALockedContractAndLeavesNoLock() {
        DynamicObject org = org(true, null);
        DynamicObject locked = contract(org, "B", "0", "10", "4", "100");
        DynamicObject other = contract(org, "B", "0", "10", "4", "100");
        DynamicObject order = order(PO, "B", locked, 0, "6", "100");
        // The second row references another contract, so one writeback touches two contracts.
        addRow(order, other, 0, "6", "100");
        // Holding the lock key writeback uses for this contract makes it fail with the lock error.
        DLock holder = DLock.createReentrant("scmc/conm/pm_purorderbill/" + locked.getPkValue());
        assertTrue(holder.tryLock(0));
        KDBizException error = assertThrows(KDBizException.class,
                () -> perform.writeback(new DynamicObject[]{order}, "audit"));
        assertTrue(error.getMessage().contains("申请互斥锁失败"), error.getMessage());
        // The other contract is neither left locked nor changed: its row stays at 4.
        assertTrue(unlocked(other));
        assertQty("4", reload(other).getDynamicObjectCollection("billentry").get(0).getBigDecimal("orderbaseqty"));
        holder.unlock();
    }

    /**
     * True when the lock key could be taken at once, which means writeback left it free.
     */
    private static boolean unlocked(DynamicObject contract) {
        DLock lock = DLock.createReentrant("scmc/conm/pm_purorderbill/" + contract.getPkValue());
        boolean free = lock.tryLock(0);
        lock.unlock();
        return free;
    }

    /**
     * validate receives only the bills that beforeValidate returns.
     */
    private Map<String, Object> check(DynamicObject order, String operateKey) {
        return perform.validate(perform.beforeValidate(new DynamicObject[]{order}, operateKey), operateKey);
    }

    @SuppressWarnings("unchecked")
    private static List<String> errors(Map<String, Object> result) {
        // Every call through errors also asserts that validation failed.
        assertEquals(Boolean.FALSE, result.get("success"));
        return ((List<OperateErrorInfo>) result.get("errorInfos")).stream().map(OperateErrorInfo::getMessage)
                .collect(Collectors.toList());
    }

    /**
     * fpurorderctrl turns contract control on for the org; fenabletime is stored only when given.
     */
    private DynamicObject org(boolean ctrl, Date enableTime) {
        DynamicObject org = save("bos_org", "number", "ORG");
        save("bos_appparameter", "appid", "04FF=O0EMI=4", "org", org.getPkValue(), "name", "fpurorderctrl", "value", ctrl);
        if (enableTime != null) {
            save("bos_appparameter", "appid", "04FF=O0EMI=4", "org", org.getPkValue(), "name", "fenabletime", "value", enableTime);
        }
        return org;
    }

    /** Rows given as base quantity, ordered base quantity, price; row unit box, base unit pcs. */
    private DynamicObject contract(DynamicObject org, String control, String total, String... rows) {
        DynamicObject contract = set(BusinessDataServiceHelper.newDynamicObject("conm_purcontract"), "billno",
                "PC-" + System.nanoTime(), "org", org, "type", save("conm_type", "excutecontrol", control),
                "totalallamount", new BigDecimal(total), "orderallamount", BigDecimal.ZERO, "closestatus", "A");
        // Takes the row values three at a time; orderqty is ordered / 2 in box, and orderallamount
        // adds ordered * price, so a row of 10, 4, 100 adds 400.
        for (int i = 0; i < rows.length; i += 3) {
            BigDecimal ordered = new BigDecimal(rows[i + 1]);
            set(contract.getDynamicObjectCollection("billentry").addNew(), "unit", box, "baseunit", pcs,
                    "baseqty", new BigDecimal(rows[i]), "orderbaseqty", ordered, "orderqty", ordered.divide(BigDecimal.valueOf(2)),
                    "joinorderbaseqty", ordered, "priceandtax", new BigDecimal(rows[i + 2]), "rowclosestatus", "A");
            contract.set("orderallamount", contract.getBigDecimal("orderallamount").add(ordered.multiply(new BigDecimal(rows[i + 2]))));
        }
        SaveServiceHelper.save(new DynamicObject[]{contract});
        return contract;
    }

    private DynamicObject order(String entity, String status, DynamicObject contract, int row, String qty, String price) {
        DynamicObject order = set(BusinessDataServiceHelper.newDynamicObject(entity), "billno", "PO-" + System.nanoTime(),
                "org", contract.get("org"), "billstatus", status);
        addRow(order, contract, row, qty, price);
        SaveServiceHelper.save(new DynamicObject[]{order});
        return order;
    }

    /**
     * Links the order row to contract row row by entity, id, row id, number and its 1-based
     * number; qty equals baseqty, both amounts are qty * price and tax is zero.
     */
    private static void addRow(DynamicObject order, DynamicObject contract, int row, String qty, String price) {
        DynamicObject conRow = contract.getDynamicObjectCollection("billentry").get(row);
        BigDecimal q = new BigDecimal(qty);
        set(order.getDynamicObjectCollection("billentry").addNew(), "conbillentity",
                save("bos_entityobject", "number", "conm_purcontract"), "conbillid", contract.getPkValue(),
                "conbillentryid", conRow.getPkValue(), "conbillnumber", contract.getString("billno"),
                "conbillrownum", String.valueOf(row + 1), "srcbillentity", "conm_purcontract", "baseqty", q, "qty", q,
                "priceandtax", new BigDecimal(price), "amountandtax", q.multiply(new BigDecimal(price)),
                "amount", q.multiply(new BigDecimal(price)), "taxamount", BigDecimal.ZERO);
    }

    private static DynamicObject reload(DynamicObject contract) {
        return BusinessDataServiceHelper.loadSingleFromCache(contract.getPkValue(), "conm_purcontract");
    }

    private static void assertQty(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 10 and 10.00 compare equal.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }
}
