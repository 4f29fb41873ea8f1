/*
 * Exercises CooperateServiceExecutor.sync, which takes conm bills, their entity and an operation
 * key and either pushes new bills into the paired scc entity or updates scc bills already linked
 * by srcbillid. seed gives each test an org with sccsrm on plus a collaborating and a plain
 * supplier; bill builds and saves source bills, sccBill saves the linked scc record, and reload
 * reads back what sync stored. Overloads of sync add an operator and time or an attachment map,
 * and the CooperateResponse carries success, a message and per-bill detail keyed by bill id.
 */
package kd.scmc.conm.business.service.cooperate;

import static kd.scmc.conm.TestRecords.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.scmc.conm.business.service.cooperate.impl.CooperateServiceExecutor.sync;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

class CooperateServiceExecutorTest {

    /**
     * Each conm entity beside the scc entity its bills are pushed to or synced with.
     */
    private static final String[][] PAIRS = {{"conm_purcontract", "scc_purchase"}, {"conm_xpurcontract", "scc_change"},
            {"conm_pursupagrt", "scc_supplement"}, {"conm_purendagrt", "scc_termination"}};
    /**
     * Shared failure text; in the missing-source case the executor appends a note and the missing
     * id.
     */
    private static final String FAIL = "下推协同单据失败。";
    /**
     * Fixed time, so the stored conmoptime can be compared with equals.
     */
    private static final Date TIME = new Date(1_700_000_000_000L);
    /**
     * Static and never reset, so every billno from newBill stays distinct across all tests in a
     * run.
     */
    private static int seq;

    private DynamicObject org;
    private DynamicObject colla;
    private DynamicObject plain;

    @BeforeEach
    void seed() {
        RequestContext.get().setCurrUserId(7L);
        DataStore.clear();
        org = org(true);
        colla = save("bd_supplier", "issuppcolla", true);
        plain = save("bd_supplier", "issuppcolla", false);
    }

    @Test
    void auditPushesCollaboratingBillsAndAuditsTheSccBill() {
        // The store is not cleared between pairs, but each pair has its own scc entity, so each
        // load sees only this iteration's push.
        for (String[] pair : PAIRS) {
            DynamicObject bill = bill(pair[0], org, colla, false);
            DynamicObject other = bill(pair[0], org, plain, false);
            CooperateResponse response = sync(List.of(bill, other), pair[0], "audit");
            assertTrue(response.isSuccess(), response.getMsg());
            DynamicObject[] pushed = BusinessDataServiceHelper.load(pair[1], null, null);
            // Only the bill with the collaborating supplier is pushed; the one with the plain
            // supplier is passed over.
            assertEquals(1, pushed.length, pair[1]);
            // After audit the pushed scc bill is in status C.
            assertEquals("C", pushed[0].getString("billstatus"));
            assertEquals(bill.getLong("id"), pushed[0].getLong("srcbillid"));
        }
    }

    @Test
    void auditPushSkipsOrgsWithoutSccsrmAndNegotiatedBills() {
        // off has sccsrm false and unset has no sccsrm parameter at all; neither is pushed.
        DynamicObject off = bill("conm_purcontract", org(false), colla, false);
        DynamicObject unset = bill("conm_purcontract", save("bos_org", "number", "O"), colla, false);
        DynamicObject negotiated = bill("conm_purcontract", org, colla, true);
        DynamicObject published = sccBill("scc_purchase", negotiated);
        CooperateResponse response = sync(List.of(off, unset, negotiated), "conm_purcontract",
                "audit", 9L, TIME);
        assertTrue(response.isSuccess(), response.getMsg());
        assertEquals(1, BusinessDataServiceHelper.load("scc_purchase", null, null).length);
        // the negotiated bill is not pushed again; its collaboration bill is told of the audit
        assertEquals("audit", reload(published).getString("conmoptype"));
    }

    @Test
    void failedPushAnswersWithTheFailureTextAndStoresNothing() {
        // unstored gives a bill a primary key without saving it, so no source bill can be loaded.
        CooperateResponse one = sync(List.of(unstored("conm_purcontract", 1L, false)), "conm_purcontract",
                "audit");
        assertFalse(one.isSuccess());
        // For one missing audit bill the message adds the missing-source note and the id 1, and
        // detail has one entry.
        assertEquals(FAIL + "，源单不存在或已删除：1", one.getMsg());
        assertEquals(1, one.getDetail().size());

        CooperateResponse two = sync(List.of(unstored("conm_pursupagrt", 1L, true),
                unstored("conm_pursupagrt", 2L, true)), "conm_pursupagrt", "publishbkop");
        assertFalse(two.isSuccess());
        // With two missing negotiated supplements under publishbkop the message is the plain text
        // and detail holds both.
        assertEquals(FAIL, two.getMsg());
        assertEquals(2, two.getDetail().size());
        assertEquals(0, BusinessDataServiceHelper.load("scc_purchase", null, null).length);
        assertEquals(0, BusinessDataServiceHelper.load("scc_supplement", null, null).length);
    }

    @Test
    void publishbkopPushesNegotiatedBillsAndSavesThem() {
        for (String[] pair : PAIRS) {
            // publishbkop pushes the negotiated bill and skips the other, though both have the
            // collaborating supplier.
            DynamicObject negotiated = bill(pair[0], org, colla, true);
            DynamicObject other = bill(pair[0], org, colla, false);
            CooperateResponse response = sync(List.of(negotiated, other), pair[0], "publishbkop");
            assertTrue(response.isSuccess(), response.getMsg());
            DynamicObject[] pushed = BusinessDataServiceHelper.load(pair[1], null, null);
            assertEquals(1, pushed.length, pair[1]);
            // The pushed bill is saved but not audited, so it stays at A.
            assertEquals("A", pushed[0].getString("billstatus"));
            assertEquals(negotiated.getLong("id"), pushed[0].getLong("srcbillid"));
        }
    }

    @Test
    void statusEventsReachUpdateContractStatus() {
        DynamicObject contract = bill("conm_purcontract", org, colla, false);
        DynamicObject sccContract = sccBill("scc_purchase", contract);
        DynamicObject supplement = bill("conm_pursupagrt", org, colla, false);
        DynamicObject sccSupplement = sccBill("scc_supplement", supplement);
        // a non-collaborating bill unknown to the collaboration cloud is filtered out, not failed
        DynamicObject other = bill("conm_purcontract", org, plain, false);

        // The linked scc bill gets the operation key, operator 9 and TIME as conmoptype,
        // conmoperator and conmoptime.
        assertTrue(sync(List.of(contract, other), "conm_purcontract", "bizvalid", 9L, TIME).isSuccess());
        DynamicObject seen = reload(sccContract);
        assertEquals("bizvalid", seen.getString("conmoptype"));
        assertEquals(9L, seen.getLong("conmoperator"));
        assertEquals(TIME, seen.getDate("conmoptime"));

        // Supplements are matched in scc_supplement, not scc_purchase.
        assertTrue(sync(List.of(supplement), "conm_pursupagrt", "bizvalid", 9L, TIME).isSuccess());
        assertEquals("bizvalid", reload(sccSupplement).getString("conmoptype"));

        // unpublish is for non-negotiated bills only: a negotiated one unknown to scc is left out
        DynamicObject negotiated = bill("conm_purcontract", org, colla, true);
        assertTrue(sync(List.of(contract, negotiated), "conm_purcontract", "unpublish", 9L, TIME).isSuccess());
        assertEquals("unpublish", reload(sccContract).getString("conmoptype"));
    }

    @Test
    void statusOfABillUnknownToSccFailsWithItsErrdata() {
        DynamicObject unknown = bill("conm_purcontract", org, colla, false);
        CooperateResponse response = sync(List.of(unknown), "conm_purcontract", "bizvalid", 9L, TIME);
        assertFalse(response.isSuccess());
        // The message names the bill's id, and that same id keys its detail entry.
        assertEquals("协同平台不存在该单据：" + unknown.getLong("id"), response.getMsg());
        assertTrue(response.getDetail().containsKey(unknown.getLong("id")));
    }

    @Test
    void attachmentEventsReachChangeOrderBillAttachment() {
        Map<String, Object> file = Map.of("uid", "F1", "name", "terms.pdf", "url", "/files/F1");
        for (String[] pair : new String[][]{PAIRS[0], PAIRS[3]}) {
            DynamicObject bill = bill(pair[0], org, colla, false);
            DynamicObject scc = sccBill(pair[1], bill);
            assertTrue(sync(List.of(bill), pair[0], "attach-add", file).isSuccess());
            // attach-add writes an attachmententry row on the linked scc bill, its name taken from
            // the map; attach-remove with the same map empties the entry.
            DynamicObject row = reload(scc).getDynamicObjectCollection("attachmententry").get(0);
            assertEquals("terms.pdf", row.getString("name"));
            assertTrue(sync(List.of(bill), pair[0], "attach-remove", file).isSuccess());
            assertTrue(reload(scc).getDynamicObjectCollection("attachmententry").isEmpty());
        }
        // This change contract has no scc_change bill, so attachment sync fails with the same
        // message as a status sync.
        DynamicObject unknown = bill("conm_xpurcontract", org, colla, false);
        CooperateResponse response = sync(List.of(unknown), "conm_xpurcontract", "attach-add", file);
        assertFalse(response.isSuccess());
        assertEquals("协同平台不存在该单据：" + unknown.getLong("id"), response.getMsg());
    }

    @Test
    void reviewApplicationsSyncTheirCollaboratingSource() {
        DynamicObject contract = bill("conm_purcontract", org, colla, false);
        DynamicObject scc = sccBill("scc_purchase", contract);
        // The review application points at the contract through srcbillentity and srcbillid, and
        // sync follows that link to the contract's scc bill.
        DynamicObject apply = save("conm_reviewapply", "srcbillentity", "conm_purcontract", "srcbillid",
                contract.getLong("id"));

        assertTrue(sync(List.of(apply), "conm_reviewapply", "audit", 9L, TIME).isSuccess());
        // Auditing the application gives review_passed with the passed operator; invalid gives
        // review_reject.
        assertEquals("review_passed", reload(scc).getString("conmoptype"));
        assertEquals(9L, reload(scc).getLong("conmoperator"));
        assertTrue(sync(List.of(apply), "conm_reviewapply", "invalid").isSuccess());
        assertEquals("review_reject", reload(scc).getString("conmoptype"));

        DynamicObject plainContract = bill("conm_purcontract", org, plain, false);
        DynamicObject plainScc = sccBill("scc_purchase", plainContract);
        DynamicObject plainApply = save("conm_reviewapply", "srcbillentity", "conm_purcontract", "srcbillid",
                plainContract.getLong("id"));
        // The source contract has the plain supplier, so sync succeeds but leaves its scc bill
        // untouched.
        assertTrue(sync(List.of(plainApply), "conm_reviewapply", "audit").isSuccess());
        assertNull(reload(plainScc).get("conmoptype"));
    }

    @Test
    void bizterminateOfAMallContractUpdatesItsProtocol() {
        DynamicObject mall = bill("conm_purcontract", org, colla, false);
        // Type number SCXY marks the contract whose pmm_protocol follows bizterminate; the PT01
        // contract's protocol is left alone.
        mall.set("type", save("conm_type", "number", "SCXY"));
        DynamicObject other = bill("conm_purcontract", org, colla, false);
        other.set("type", save("conm_type", "number", "PT01"));
        // The types are set after bill saved the contracts, so a second save is needed to store
        // them.
        SaveServiceHelper.save(new DynamicObject[]{mall, other});
        sccBill("scc_purchase", mall);
        sccBill("scc_purchase", other);
        DynamicObject protocol = save("pmm_protocol", "contractid", mall.getLong("id"));
        DynamicObject otherProtocol = save("pmm_protocol", "contractid", other.getLong("id"));

        CooperateResponse response = sync(List.of(mall, other), "conm_purcontract",
                "bizterminate", 9L, TIME);
        assertTrue(response.isSuccess(), response.getMsg());
        // The protocol found by contractid gets the operation key as contractstatus and the
        // operator.
        assertEquals("bizterminate", reload(protocol).getString("contractstatus"));
        assertEquals(9L, reload(protocol).getLong("operator"));
        assertNull(reload(otherProtocol).get("contractstatus"));

        DataStore.delete("pmm_protocol", protocol.getPkValue());
        // With its protocol deleted, bizterminate of the SCXY contract fails with detail keyed by
        // its id.
        response = sync(List.of(mall), "conm_purcontract", "bizterminate", 9L, TIME);
        assertFalse(response.isSuccess());
        assertTrue(response.getDetail().containsKey(mall.getLong("id")));
    }

    private static DynamicObject org(boolean sccsrm) {
        DynamicObject org = save("bos_org", "number", "O");
        // sccsrm is stored as an app parameter of this org, and its value decides whether audit
        // pushes.
        save("bos_appparameter", "appid", "2AN7+R08B0/5", "org", org.getPkValue(), "name", "sccsrm", "value", sccsrm);
        return org;
    }

    private static DynamicObject newBill(String entity, DynamicObject org, DynamicObject supplier, boolean negotiated) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // billno is kept unique through seq; every bill gets status C and one row of quantity 10.
        bill.set("billno", entity + "-" + (++seq));
        bill.set("org", org);
        bill.set("supplier", supplier);
        bill.set("iscollaconsult", negotiated);
        bill.set("billstatus", "C");
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.TEN);
        return bill;
    }

    private static DynamicObject bill(String entity, DynamicObject org, DynamicObject supplier, boolean negotiated) {
        DynamicObject bill = newBill(entity, org, supplier, negotiated);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private DynamicObject unstored(String entity, long id, boolean negotiated) {
        DynamicObject bill = newBill(entity, org, colla, negotiated);
        // Only the key is set; the bill is never saved.
        bill.setPkValue(id);
        return bill;
    }

    private static DynamicObject sccBill(String entity, DynamicObject source) {
        return save(entity, "srcbillid", source.getLong("id"));
    }

    private static DynamicObject reload(DynamicObject object) {
        // Loads by key and entity name, so assertions see what sync saved.
        return BusinessDataServiceHelper.loadSingleFromCache(object.getPkValue(), object.getDataEntityType().getName());
    }
}
