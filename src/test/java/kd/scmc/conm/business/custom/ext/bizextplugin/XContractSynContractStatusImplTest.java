/*
 * Tests the hook that syncs the close status of conm_purcontract contracts when a framework
 * contract is activated. contract() saves a contract whose type carries the execution control
 * code, and row() links framework rows to contract rows through billentrysrcid. Each test then
 * checks rowclosestatus and the head closestatus, closer and closedate.
 */
package kd.scmc.conm.business.custom.ext.bizextplugin;

import static kd.scmc.conm.TestRecords.set;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class XContractSynContractStatusImplTest {

    private final XContractSynContractStatusImpl plugin = new XContractSynContractStatusImpl();

    @BeforeEach
    void setUp() {
        // On close, the closer is expected to become this user, 5, and not the seeded 9.
        RequestContext.get().setCurrUserId(5L);
        // Clears the saved records, including the change model from the last test, which would
        // otherwise enable row cancel for every later test.
        DataStore.clear();
    }

    /** A saved contract of the given control; each row is {baseqty, orderbaseqty, rowclosestatus}. */
    private static DynamicObject contract(String control, String closeStatus, Object[]... rows) {
        DynamicObject type = set(BusinessDataServiceHelper.newDynamicObject("conm_type"), "excutecontrol", control);
        DynamicObject cont = set(BusinessDataServiceHelper.newDynamicObject("conm_purcontract"), "type", type,
                "closestatus", closeStatus, "closer", 9L);
        for (Object[] row : rows) {
            set(cont.getDynamicObjectCollection("billentry").addNew(), "baseqty", new BigDecimal((int) row[0]),
                    "orderbaseqty", new BigDecimal((int) row[1]), "rowclosestatus", row[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{type, cont});
        return cont;
    }

    /** Adds a framework row of quantity qty on contract row index of cont (new row when cont is null). */
    private static DynamicObject row(DynamicObject framework, DynamicObject cont, int index, String changeType, int qty) {
        // A null contract gives source id 0L, which matches no contract row, as for a row added on
        // the framework.
        Object src = cont == null ? 0L : cont.getDynamicObjectCollection("billentry").get(index).getPkValue();
        set(framework.getDynamicObjectCollection("billentry").addNew(), "billentrysrcid", src,
                "billentrychangetype", changeType, "baseqty", new BigDecimal(qty));
        return framework;
    }

    private static DynamicObject framework() {
        return BusinessDataServiceHelper.newDynamicObject("conm_xpurcontract");
    }

    private static List<String> rowStatus(DynamicObject cont) {
        return cont.getDynamicObjectCollection("billentry").stream()
                .map(r -> r.getString("rowclosestatus")).collect(Collectors.toList());
    }

    @Test
    void closesReachedRowsAndReopensContractsBelowFramework() {
        // Quantity control B, open at head, with its row already ordered 10 of the framework's 10.
        DynamicObject full = contract("B", "A", new Object[]{10, 10, "A"});
        // Control C, but closed at head, with its row ordered only 6 of the framework's 10.
        DynamicObject open = contract("C", "B", new Object[]{10, 6, "A"});
        // Both contracts' rows point into one framework, each with change type B and quantity 10.
        DynamicObject fw = row(row(framework(), full, 0, "B", 10), open, 0, "B", 10);

        assertTrue(plugin.activeSynContractStatus(new DynamicObject[]{full, open}, new DynamicObject[]{fw}));
        assertEquals(List.of("B"), rowStatus(full));
        assertEquals("B", full.getString("closestatus"));
        // Closing stamps the current user and a close date over the seeded closer 9.
        assertEquals(5L, full.getLong("closer"));
        assertNotNull(full.getDate("closedate"));
        assertEquals(List.of("A"), rowStatus(open));
        assertEquals("A", open.getString("closestatus"));
        assertNull(open.get("closer"));
        assertNull(open.get("closedate"));
    }

    @Test
    void closedRowsFollowTheirShareNewRowsKeepOpenOtherControlsUntouched() {
        // Closed rows below the framework quantity: reopened when the share is ordered, else kept closed.
        DynamicObject cont = contract("D", "B", new Object[]{5, 5, "B"}, new Object[]{5, 3, "B"});
        // Framework 8 exceeds both bases of 5. Row 0, with 5 of 5 ordered, reopens; row 1, with 3
        // of 5, stays closed; and one open row reopens the head.
        assertTrue(plugin.activeSynContractStatus(new DynamicObject[]{cont},
                new DynamicObject[]{row(row(framework(), cont, 0, "B", 8), cont, 1, "B", 8)}));
        assertEquals(List.of("A", "B"), rowStatus(cont));
        assertEquals("A", cont.getString("closestatus"));

        DynamicObject grown = contract("B", "A", new Object[]{5, 5, "A"});
        // The second framework row is an addition (A) with no source row, and sourcebillid below
        // ties it to grown.
        DynamicObject fw = row(row(framework(), grown, 0, "B", 5), null, 0, "A", 3);
        fw.set("sourcebillid", grown.getPkValue());
        plugin.activeSynContractStatus(new DynamicObject[]{grown}, new DynamicObject[]{fw});
        assertEquals(List.of("B"), rowStatus(grown));
        // The only row closes at 5 of 5, yet the head stays open because the framework adds a row
        // for this contract.
        assertEquals("A", grown.getString("closestatus"));

        DynamicObject amount = contract("A", "A", new Object[]{5, 5, "A"});
        // Amount control A is not synced: a fully ordered row and its head both stay open.
        plugin.activeSynContractStatus(new DynamicObject[]{amount}, new DynamicObject[]{row(framework(), amount, 0, "B", 5)});
        assertEquals(List.of("A"), rowStatus(amount));
        assertEquals("A", amount.getString("closestatus"));

        // With no framework records nothing is handled, so false is expected.
        assertFalse(plugin.activeSynContractStatus(new DynamicObject[]{amount}, new DynamicObject[0]));
    }

    @Test
    void cancelledRowsSyncOnlyWithRowCancel() {
        DynamicObject cont = contract("B", "A", new Object[]{5, 2, "A"});
        // Cancel type C with 2 of 2 ordered: without row cancel the row stays open, yet the head
        // still closes.
        plugin.activeSynContractStatus(new DynamicObject[]{cont}, new DynamicObject[]{row(framework(), cont, 0, "C", 2)});
        assertEquals(List.of("A"), rowStatus(cont));
        assertEquals("B", cont.getString("closestatus"), "an unsynced row does not keep the contract open");

        // A change model for conm_xpurcontract with isrowcancel true lets cancelled rows sync.
        SaveServiceHelper.save(new DynamicObject[]{set(BusinessDataServiceHelper.newDynamicObject("msbd_changemodel"),
                "xbillentity", "conm_xpurcontract", "isrowcancel", true)});
        plugin.activeSynContractStatus(new DynamicObject[]{cont}, new DynamicObject[]{row(framework(), cont, 0, "C", 2)});
        assertEquals(List.of("B"), rowStatus(cont));
    }
}
