/*
 * Drives BlockChainEventServiceImpl.handleEvent with entity events built from saved bills and
 * reads back the bea_chainrecord rows it writes. handle turns bills into the event's key list by
 * their id field, and chained renders every record as task and bill number so a whole run compares
 * as one sorted list. In the cases shown, records appear once a bizapp numbered bea is stored and
 * the entity, operation and bills all match.
 */
package kd.scmc.conm.business.service.blockchain;

import static kd.scmc.conm.TestRecords.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BlockChainEventServiceImplTest {

    @BeforeEach
    void setUp() {
        RequestContext.get().setCurrUserId(1L);
        DataStore.clear();
    }

    private static Object handle(String entity, String operation, DynamicObject... bills) {
        List<String> keys = Arrays.stream(bills).map(bill -> bill.getString("id")).collect(Collectors.toList());
        // In every case tested, handleEvent returns the event's id, 42 here, whether or not it
        // writes a record.
        return new BlockChainEventServiceImpl().handleEvent(new EntityEvent("evt", 42L, entity, operation, keys));
    }

    /** The chain records as "task:billno", sorted. */
    private static List<String> chained() {
        return Arrays.stream(BusinessDataServiceHelper.load("bea_chainrecord", "", null))
                .map(r -> r.getString("tasknumber") + ":" + r.getString("billno")).sorted().collect(Collectors.toList());
    }

    @Test
    void sendsEachDistinctBillNumberOnce() {
        save("bos_devportal_bizapp", "id", "bea-app", "number", "bea");
        // Three bills share the number PC-1, so one bizvalid event over all three writes a single
        // record.
        DynamicObject a = save("conm_purcontract", "billno", "PC-1"), b = save("conm_purcontract", "billno", "PC-1"),
                c = save("conm_purcontract", "billno", "PC-1"), d = save("conm_purcontract", "billno", "PC-2");

        assertEquals(42L, handle("conm_purcontract", "bizvalid", a, b, c));
        assertEquals(List.of("20210908-983EE605:PC-1"), chained());

        // bizterminate writes under a task number of its own, so a, already chained for bizvalid,
        // gets a second record beside d's PC-2.
        handle("conm_purcontract", "bizterminate", a, d);
        assertEquals(List.of("20210908-983EE605:PC-1", "20210908-D5E3E93D:PC-1", "20210908-D5E3E93D:PC-2"), chained());
    }

    @Test
    void changeOrderSendsSourceNumberAndOtherCasesSendNothing() {
        // For a change order the record carries its sourceno, PO-9, not its own billno.
        DynamicObject po = save("pm_xpurorderbill", "billno", "XPO-1", "sourceno", "PO-9");
        DynamicObject ct = save("conm_purcontract", "billno", "PC-1");

        assertEquals(42L, handle("pm_xpurorderbill", "active", po));
        // Without the bea bizapp this event writes nothing.
        assertEquals(List.of(), chained(), "bea not deployed");

        save("bos_devportal_bizapp", "id", "bea-app", "number", "bea");
        assertEquals(42L, handle("conm_purcontract", "audit", ct));
        // ct is a purchase contract, so its id names no conm_pursupagrt bill.
        assertEquals(42L, handle("conm_pursupagrt", "bizvalid", ct));
        // A plain business event with no entity keys also returns its id and writes no record.
        assertEquals(42L, new BlockChainEventServiceImpl().handleEvent(new KDBizEvent("evt", 42L)));
        assertEquals(List.of(), chained(), "pair not listed or bill not found");

        handle("pm_xpurorderbill", "active", po);
        assertEquals(List.of("20210908-AAF929E4:PO-9"), chained());
    }
}
