/*
 * Runs the contract module's entry points in order within one process. It saves reference data and
 * a purchase contract, syncs the audited contract to collaboration and raises a blockchain event
 * for it. It then checks two purchase orders against the contract and writes them back, applies a
 * framework change bill, and lists the change-bill entries. Every record is built by save and set
 * from alternating field-name and value pairs. The contract is saved before any order refers to
 * it, because order() copies the contract's and its row's primary keys.
 */
package kd.scmc.conm.example;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.conm.business.custom.ext.bizextplugin.XContractSynContractStatusImpl;
import kd.scmc.conm.business.service.XPurContractChangeService;
import kd.scmc.conm.business.service.blockchain.BlockChainEventServiceImpl;
import kd.scmc.conm.business.service.cooperate.impl.CooperateServiceExecutor;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;
import kd.scmc.conm.business.service.performctrl.impl.ContractPerformImpl;

/**
 * Plays the host: seeds a few records through the stand-ins and calls the module's entries the
 * way the host's operations and events do, printing what each returns or changes.
 */
public class HostExample {

    public static void main(String[] args) {
        // Sets the current user on the request context before any service runs, so that code
        // reading the current user sees 1001.
        RequestContext.get().setCurrUserId(1001L);
        // The host's records: apps, an org with its parameters, a collaborating supplier, a
        // quantity-and-amount controlled contract type, a unit and a material.
        save("bos_devportal_bizapp", "id", "2AN7+R08B0/5", "number", "pm");
        // The app ids are stored as given, and the parameter rows below refer to them through
        // appid.
        save("bos_devportal_bizapp", "id", "04FF=O0EMI=4", "number", "conm");
        save("bos_devportal_bizapp", "id", "bea-app", "number", "bea");
        DynamicObject org = save("bos_org", "number", "ORG-1", "name", "Purchase org");
        // Parameter records are keyed by app id, org primary key and parameter name, and both
        // parameters are stored with the value true.
        save("bos_appparameter", "appid", "2AN7+R08B0/5", "org", org.getPkValue(), "name", "sccsrm", "value", true);
        save("bos_appparameter", "appid", "04FF=O0EMI=4", "org", org.getPkValue(), "name", "fpurorderctrl", "value", true);
        DynamicObject supplier = save("bd_supplier", "number", "SUP-1", "issuppcolla", true);
        DynamicObject type = save("conm_type", "number", "PT01", "excutecontrol", "C");
        DynamicObject unit = save("bd_measureunits", "number", "pcs", "precision", 2);
        DynamicObject material = save("bd_material", "number", "MAT-1");
        // The material's masterid points back to itself, and the material is saved again.
        // BillQtyAndUnitHelper.getAuxQty reads masterid, so it resolves this record as its own
        // master.
        material.set("masterid", material);
        SaveServiceHelper.save(new DynamicObject[]{material});

        // A purchase contract with two rows of 10, audited.
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        set(contract, "billno", "PC-0001", "org", org, "supplier", supplier, "type", type, "billstatus", "C",
                "iscollaconsult", false, "totalallamount", new BigDecimal("2000"));
        // Each of the two rows is 10 at a price of 100, so each row is worth 1000 and the two rows
        // together match totalallamount of 2000.
        for (int i = 0; i < 2; i++) {
            set(contract.getDynamicObjectCollection("billentry").addNew(), "material", material, "unit", unit,
                    "baseunit", unit, "qty", BigDecimal.TEN, "baseqty", BigDecimal.TEN, "priceandtax", new BigDecimal("100"),
                    "rowclosestatus", "A");
        }
        SaveServiceHelper.save(new DynamicObject[]{contract});

        // Passes the contract as the only bill, under its entity name, with the audit event.
        // CooperateResponse reports success unless the sync marks it failed.
        CooperateResponse response = CooperateServiceExecutor.sync(List.of(contract), "conm_purcontract", "audit");
        System.out.println("audit sync: success=" + response.isSuccess() + " msg=" + response.getMsg());
        // A null filter loads every scc_purchase record, so this prints whatever collaboration
        // bills exist after the sync.
        for (DynamicObject collaBill : BusinessDataServiceHelper.load("scc_purchase", "billno,billstatus", null)) {
            System.out.println("  scc_purchase " + collaBill.getString("billno") + " status " + collaBill.getString("billstatus"));
        }

        BlockChainEventServiceImpl chain = new BlockChainEventServiceImpl();
        // The event refers to the contract by its primary key as a string. The returned id is
        // printed together with the number of chain records that exist afterwards.
        Object eventId = chain.handleEvent(new EntityEvent("conm_bizvalid", 1L, "conm_purcontract", "bizvalid",
                List.of(String.valueOf(contract.getPkValue()))));
        System.out.println("blockchain event " + eventId + ": chain records "
                + BusinessDataServiceHelper.load("bea_chainrecord", "billno", null).length);

        // A purchase order of 6 on the first row, then one of 12 on the second.
        ContractPerformImpl perform = new ContractPerformImpl();
        // Both orders use a price of 100, so an order of 6 is worth 600 and an order of 12 is
        // worth 1200.
        for (String qty : new String[]{"6", "12"}) {
            // Picks the contract row from the quantity: 6 goes to index 0 and 12 goes to index 1.
            // The order of 12 on a row of base quantity 10 is the case that
            // PurOrderPerformValidator reports when quantity is controlled.
            DynamicObject order = order(contract, Integer.parseInt(qty) > 10 ? 1 : 0, new BigDecimal(qty));
            // validate receives the array that beforeValidate returns, not the original one, so
            // any bill it filters out is neither validated nor written back.
            DynamicObject[] orders = perform.beforeValidate(new DynamicObject[]{order}, "audit");
            Map<String, Object> result = perform.validate(orders, "audit");
            System.out.println("order of " + qty + ": validate " + (result.isEmpty() ? "passed" : result.get("errorInfos")));
            // Writes back only when validate returns an empty map, so a failing order leaves the
            // contract's ordered figures unchanged.
            if (result.isEmpty()) {
                perform.writeback(orders, "audit");
            }
        }
        // Reloads the contract so that the printed orderallamount and orderbaseqty reflect what
        // writeback stored.
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(contract.getPkValue(), "conm_purcontract");
        System.out.println("contract ordered amount " + stored.getBigDecimal("orderallamount") + ", row 1 ordered "
                + stored.getDynamicObjectCollection("billentry").get(0).getBigDecimal("orderbaseqty"));

        // A framework change bill whose row 1 holds 6: the contract row closes, row 2 stays open.
        DynamicObject framework = BusinessDataServiceHelper.newDynamicObject("conm_xpurcontract");
        set(framework.getDynamicObjectCollection("billentry").addNew(), "billentrysrcid",
                stored.getDynamicObjectCollection("billentry").get(0).getPkValue(), "billentrychangetype", "B",
                "baseqty", new BigDecimal("6"));
        // Passes the reloaded contract, so the status changes land on the same instance that the
        // next lines print.
        new XContractSynContractStatusImpl().activeSynContractStatus(new DynamicObject[]{stored}, new DynamicObject[]{framework});
        System.out.println("after activation: contract close status " + stored.getString("closestatus") + ", rows "
                + stored.getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus") + " "
                + stored.getDynamicObjectCollection("billentry").get(1).getString("rowclosestatus"));

        System.out.println("change bill entries: " + new XPurContractChangeService().getXBillEntryAndOp().keySet());
    }

    /**
     * Builds and saves a purchase order with one row tied to the given contract row. The index is
     * zero-based, while conbillrownum is one-based: row 0 gives "1". Each call also saves a new
     * bos_entityobject record. For a quantity of 6 the order is PO-6 with amountandtax 600.
     */
    private static DynamicObject order(DynamicObject contract, int row, BigDecimal qty) {
        DynamicObject contractRow = contract.getDynamicObjectCollection("billentry").get(row);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        set(order, "billno", "PO-" + qty, "org", contract.get("org"), "billstatus", "B");
        set(order.getDynamicObjectCollection("billentry").addNew(), "material", contractRow.get("material"),
                "conbillentity", save("bos_entityobject", "number", "conm_purcontract"),
                "conbillid", contract.getPkValue(), "conbillentryid", contractRow.getPkValue(),
                "conbillnumber", contract.getString("billno"), "conbillrownum", String.valueOf(row + 1),
                "baseqty", qty, "priceandtax", new BigDecimal("100"), "amountandtax", qty.multiply(new BigDecimal("100")));
        SaveServiceHelper.save(new DynamicObject[]{order});
        return order;
    }

    /**
     * Returns the saved object itself, so callers can read its primary key and pass it as a
     * reference.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject object = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Values must alternate between a String field name and its value. An odd count throws
     * ArrayIndexOutOfBoundsException on the final value, and a key that is not a String throws
     * ClassCastException.
     */
    private static DynamicObject set(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }
}
