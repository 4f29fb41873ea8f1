/*
 * Exercises RecordRuleHelper.recordScheme, which copies the rows of a purchase order into
 * conm_porecord register records according to the record scheme of each row's contract type. setUp
 * stores a code rule, an org, a supplier and a rule whose options say, per operation, whether to
 * register or only delete and with which sign. contract builds a contract whose type has a scheme
 * pointing at the current rule, and order builds an audited order with one row per contract. After
 * each call, records reloads all register records so the test can see what was added, replaced or
 * removed.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestRecords.save;
import static kd.scmc.conm.TestRecords.set;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RecordRuleHelperTest {

    /**
     * rule is reassigned inside a test, and contract reads it when it builds a scheme, so
     * contracts made before and after the change use different rules.
     */
    private DynamicObject org, supplier, contEntity, rule;

    @BeforeEach
    void setUp() {
        // User 7 is the auditor expected on the register record.
        RequestContext.get().setCurrUserId(7L);
        DataStore.clear();
        // Code rule with prefix POR-: register numbers run POR-000001, POR-000002 and on, and
        // every replacement takes a new one.
        save("bos_coderule", "bizobject", "conm_porecord", "prefix", "POR-");
        org = save("bos_org", "number", "O1");
        supplier = save("bd_supplier", "number", "S1");
        contEntity = save("bos_entityobject", "number", "conm_purcontract");
        // audit registers with plain signs, unaudit registers with negated quantities and amounts,
        // and close only deletes; the tests show that rectype B deletes and recmode B negates.
        rule = rule(new String[][]{{"audit", "A", "A"}, {"unaudit", "A", "B"}, {"close", "B", "A"}});
    }

    /** A rule recording into conm_porecord, each option being {optionkey, rectype, recmode}. */
    private static DynamicObject rule(String[][] options) {
        DynamicObject rule = set(BusinessDataServiceHelper.newDynamicObject("conm_recordrule"),
                "recordbill", save("bos_entityobject", "number", "conm_porecord"));
        for (String[] op : options) {
            set(rule.getDynamicObjectCollection("optionentity").addNew(),
                    "optionkey", op[0], "rectype", op[1], "recmode", op[2]);
        }
        // Maps register fields to order fields; entryentity fields take billentry values, and
        // note, with an empty order field, is left null.
        for (String[] m : new String[][]{{"org", "单据头.组织", "org"}, {"supplier", "单据头.供应商", "supplier"},
                {"entryentity.material", "物料明细.物料", "billentry.material"},
                {"entryentity.qty", "物料明细.数量", "billentry.qty"},
                {"entryentity.amount", "物料明细.金额", "billentry.amount"},
                {"entryentity.poseq", "物料明细.订单行号", "billentry.seq"},
                {"entryentity.note", "物料明细.备注", ""}}) {
            set(rule.getDynamicObjectCollection("mappingentity").addNew(),
                    "recordfield", m[0], "recordfieldname", m[1], "performfield", m[2]);
        }
        // Saved so that a scheme entry can hold it as recordrule.
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule;
    }

    /** A contract whose type has a scheme (enabled or not), or no scheme when enable is null. */
    private DynamicObject contract(String billno, Boolean enable) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("conm_type");
        // With a null enable the type gets no scheme at all, which is a different case from a
        // scheme that is switched off.
        if (enable != null) {
            DynamicObject scheme = set(BusinessDataServiceHelper.newDynamicObject("conm_recordscheme"), "enable", enable);
            set(scheme.getDynamicObjectCollection("entryentity").addNew(), "enabled", true,
                    "performbill", save("bos_entityobject", "number", "pm_purorderbill"), "recordrule", rule);
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            type.set("scheme", scheme);
        }
        SaveServiceHelper.save(new DynamicObject[]{type});
        DynamicObject cont = set(BusinessDataServiceHelper.newDynamicObject("conm_purcontract"), "billno", billno, "type", type);
        // One empty row, whose id the order rows carry as conbillentryid.
        cont.getDynamicObjectCollection("billentry").addNew();
        SaveServiceHelper.save(new DynamicObject[]{cont});
        return cont;
    }

    /** An audited order with one row of quantity qty (amount 10 x qty) per contract given. */
    private DynamicObject order(DynamicObject... contracts) {
        DynamicObject order = set(BusinessDataServiceHelper.newDynamicObject("pm_purorderbill"),
                "billno", "PO-1", "org", org, "supplier", supplier, "billstatus", "C");
        // qty counts the contracts, so the n-th row gets material Mn, quantity n and amount 10n;
        // the same contract may be passed more than once.
        int qty = 0;
        for (DynamicObject cont : contracts) {
            qty++;
            set(order.getDynamicObjectCollection("billentry").addNew(), "conbillentity", contEntity,
                    "conbillid", cont.getPkValue(), "conbillnumber", cont.getString("billno"), "conbillrownum", "1",
                    "conbillentryid", cont.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                    "material", "M" + qty, "qty", new BigDecimal(qty), "amount", new BigDecimal(10 * qty));
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
        return order;
    }

    /**
     * Loads every stored register record, with no filter.
     */
    private static DynamicObject[] records() {
        return BusinessDataServiceHelper.load("conm_porecord", "", null);
    }

    /**
     * Reads one field of every register row, in row order, as text.
     */
    private static List<String> rows(DynamicObject record, String field) {
        return record.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void registersOrderRowsAgainstContractsAndReplacesOnRerun() {
        DynamicObject c1 = contract("PC-1", true), c2 = contract("PC-2", true);
        // Order rows 1 and 3 belong to PC-1 and row 2 to PC-2; all three go into one record with
        // the order's org and supplier.
        DynamicObject order = order(c1, c2, c1);

        RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "audit");
        DynamicObject[] records = records();
        assertEquals(1, records.length);
        DynamicObject record = records[0];
        assertEquals("POR-000001", record.getString("billno"));
        assertEquals("C", record.getString("billstatus"));
        assertEquals(7L, record.getLong("auditor"));
        assertEquals(org.getPkValue(), record.getDynamicObject("org").getPkValue());
        assertEquals(supplier.getPkValue(), record.getDynamicObject("supplier").getPkValue());
        assertEquals(List.of("M1", "M2", "M3"), rows(record, "material"));
        assertEquals(List.of("1", "2", "3"), rows(record, "poseq"));
        // srcbillentryseq keeps the order row's position counted from 1, while seq counts the
        // register rows from 0.
        assertEquals(List.of("1", "2", "3"), rows(record, "srcbillentryseq"));
        assertEquals(List.of("0", "1", "2"), rows(record, "seq"));
        assertEquals(List.of("1", "2", "3"), rows(record, "qty"));
        assertEquals(List.of("PC-1", "PC-2", "PC-1"), rows(record, "contractnum"));
        assertEquals(List.of(c1.getString("id"), c2.getString("id"), c1.getString("id")), rows(record, "contractid"));
        assertEquals(List.of(order.getString("id")), rows(record, "srcbillid").stream().distinct().toList());
        assertEquals(List.of("pm_purorderbill"), rows(record, "srcbillentity").stream().distinct().toList());
        assertNull(record.getDynamicObjectCollection("entryentity").get(0).get("note"));

        // Running audit again deletes the first record and stores a new one under the next number,
        // still with three rows.
        RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "audit");
        records = records();
        assertEquals(1, records.length);
        assertEquals("POR-000002", records[0].getString("billno"));
        assertEquals(3, records[0].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void modeBNegatesAndRectypeBOnlyDeletes() {
        DynamicObject order = order(contract("PC-1", true), contract("PC-2", true));
        RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "audit");

        // unaudit replaces the record with one whose quantities and amounts are negated, 1 and 10
        // becoming -1 and -10.
        RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "unaudit");
        DynamicObject[] records = records();
        assertEquals(1, records.length);
        assertEquals(List.of("-1", "-2"), rows(records[0], "qty"));
        assertEquals(List.of("-10", "-20"), rows(records[0], "amount"));

        // close has rectype B, so the record is only deleted and nothing new is stored.
        RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "close");
        assertEquals(0, records().length);
        // An option the rule does not list registers nothing.
        RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "submit");
        assertEquals(0, records().length);

        // Two contracts of one order whose rules give different modes: neither key deletes the other's record.
        DynamicObject added = contract("PC-3", true);
        rule = rule(new String[][]{{"audit", "A", "B"}});
        RecordRuleHelper.recordScheme(new DynamicObject[]{order(added, contract("PC-4", true))}, "audit");
        assertEquals(List.of("-2", "1"), Arrays.stream(records()).flatMap(r -> rows(r, "qty").stream()).sorted().toList());
    }

    @Test
    void contractsWithoutEnabledSchemeAreNotRegistered() {
        DynamicObject none = contract("PC-2", null), disabled = contract("PC-3", false);
        // PC-2 has no scheme and PC-3 a disabled one, so only PC-1, the second order row, is
        // registered.
        RecordRuleHelper.recordScheme(new DynamicObject[]{order(none, contract("PC-1", true), disabled)}, "audit");
        DynamicObject[] records = records();
        assertEquals(1, records.length);
        assertEquals(List.of("PC-1"), rows(records[0], "contractnum"));
        assertEquals(List.of("2"), rows(records[0], "srcbillentryseq"));

        // Removed so that the next check sees only what the second call stores.
        DataStore.delete("conm_porecord", records[0].getPkValue());
        RecordRuleHelper.recordScheme(new DynamicObject[]{order(none, disabled)}, "audit");
        assertEquals(0, records().length);
    }

    @Test
    void changeBillRegistersItsSourceOrderOnActivation() {
        DynamicObject order = order(contract("PC-1", true), contract("PC-2", true));
        RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "audit");
        // A change bill of the order, linked to it only through sourceid.
        DynamicObject xorder = save("pm_xpurorderbill", "billno", "XPO-1", "sourceid", order.getPkValue());

        // Auditing the change bill leaves the existing record, still POR-000001, in place.
        RecordRuleHelper.recordScheme(new DynamicObject[]{xorder}, "audit");
        assertEquals("POR-000001", records()[0].getString("billno"));

        // active registers the source order again: the record is replaced by POR-000002 with the
        // order's two rows.
        RecordRuleHelper.recordScheme(new DynamicObject[]{xorder}, "active");
        DynamicObject[] records = records();
        assertEquals(1, records.length);
        assertEquals("POR-000002", records[0].getString("billno"));
        assertEquals(List.of(order.getString("id"), order.getString("id")), rows(records[0], "srcbillid"));
        assertEquals(List.of("1", "2"), rows(records[0], "qty"));
    }

    @Test
    void refusesWithoutCodeRuleAndRollsBackOnFailure() {
        DynamicObject order = order(contract("PC-1", true));
        RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "audit");
        Object first = records()[0].getPkValue();

        // The old record is deleted before the new one fails (no org to number it by): all is undone.
        order.set("org", null);
        assertThrows(NullPointerException.class,
                () -> RecordRuleHelper.recordScheme(new DynamicObject[]{order}, "audit"));
        assertEquals(first, records()[0].getPkValue());

        // Clearing the store also removes the code rule, so the call must refuse with the helper's
        // message and store nothing.
        DataStore.clear();
        KDBizException e = assertThrows(KDBizException.class,
                () -> RecordRuleHelper.recordScheme(new DynamicObject[]{order(contract("PC-1", true))}, "audit"));
        assertEquals("未开启采购订单登记单编码规则，不予登记。", e.getMessage());
        assertEquals(0, records().length);
    }
}
