/*
 * Checks the two contract change services: getXBillEntryAndOp returns, for each entry of the
 * change bill, a map naming its entity, toolbar, add, delete and modify buttons, change-type field
 * and source-id field, and afterSrcBillChange may move a bill's confirm status. Each test starts
 * from an emptied DataStore, so the change model a test saves is the only one its services see.
 */
package kd.scmc.conm.business.service;

import static kd.scmc.conm.TestRecords.save;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class XContractChangeServiceTest {

    @BeforeEach
    void setUp() {
        RequestContext.get().setCurrUserId(1L);
        DataStore.clear();
    }

    /**
     * Reloads by primary key and entity name, so an assertion sees what was saved and not the
     * state of the object passed in.
     */
    private static String stored(DynamicObject bill, String field) {
        return BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(), bill.getDataEntityType().getName())
                .getString(field);
    }

    @Test
    void purchaseChangeGivesEntriesWithRowCancelAndConfirmsNonNegotiatedBill() {
        // A change model for conm_xpurcontract with isrowcancel set is what adds the rowcancel
        // key, and only to billentry; the payentry map has no such key.
        save("msbd_changemodel", "xbillentity", "conm_xpurcontract", "isrowcancel", true);
        Map<String, Map<String, String>> entries = new XPurContractChangeService().getXBillEntryAndOp();
        assertEquals(Map.of("entity", "billentry", "entry_toolbar", "tbmainentry", "btn_add", "addrow",
                "btn_delete", "deleterow", "btn_modify", "modifyrow", "changetype", "billentrychangetype",
                "srcid", "billentrysrcid", "rowcancel", "false"), entries.get("billentry"));
        assertEquals(Map.of("entity", "payentry", "entry_toolbar", "tbpayentry", "btn_add", "addrow_pay",
                "btn_delete", "deleterow_pay", "btn_modify", "modifyrow_pay", "changetype", "payentrychangetype",
                "srcid", "payentrysrcid"), entries.get("payentry"));
        assertEquals("tbtermentry", entries.get("termentry").get("entry_toolbar"));
        assertEquals("suitentrysrcid", entries.get("suitentry").get("srcid"));
        assertEquals(4, entries.size());

        // A purchase change bill that is not negotiated (iscollaconsult false) and in status A has
        // its confirmstatus turned to E.
        DynamicObject xBill = save("conm_xpurcontract", "iscollaconsult", false, "confirmstatus", "A");
        new XPurContractChangeService().afterSrcBillChange(xBill);
        assertEquals("E", stored(xBill, "confirmstatus"));
    }

    @Test
    void rowCancelOnlyWhenSetAndNegotiatedOrOtherBillsUnchanged() {
        // This model names the sales change entity, so the purchase map lacks rowcancel, and the
        // sales service returns the same map as the purchase one.
        save("msbd_changemodel", "xbillentity", "conm_xsalcontract", "isrowcancel", true);
        Map<String, Map<String, String>> pur = new XPurContractChangeService().getXBillEntryAndOp();
        assertFalse(pur.get("billentry").containsKey("rowcancel"));
        assertEquals(pur, new XSalContractChangeService().getXBillEntryAndOp());

        // Three cases keep confirmstatus at A: a negotiated purchase change bill, a bill of
        // another entity handed to the purchase service, and a non-negotiated sales change bill.
        DynamicObject negotiated = save("conm_xpurcontract", "iscollaconsult", true, "confirmstatus", "A");
        DynamicObject sal = save("conm_xsalcontract", "iscollaconsult", false, "confirmstatus", "A");
        DynamicObject other = save("conm_purcontract", "iscollaconsult", false, "confirmstatus", "A");
        new XPurContractChangeService().afterSrcBillChange(negotiated);
        new XPurContractChangeService().afterSrcBillChange(other);
        new XSalContractChangeService().afterSrcBillChange(sal);
        assertEquals("A", stored(negotiated, "confirmstatus"));
        assertEquals("A", stored(other, "confirmstatus"));
        assertEquals("A", stored(sal, "confirmstatus"));
    }
}
