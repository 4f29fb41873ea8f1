/*
 * Checks that the contract helpers fill in the fields an imported or converted contract leaves
 * blank. seed rebuilds the in-memory store before every test with one record for each default the
 * helpers look up: an org with settlement and inventory relations, CNY and USD at a rate of 7, a
 * default type and party, a material sold by the box of 12, a supplier, a customer and operator
 * groups. Each test builds bills through contract and row and passes them to
 * PurContractBillHelper, SalContractBillHelper, BillTplHelper or BillBotpHelper. It then compares
 * the filled fields by path with assertValues.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestRecords.save;
import static kd.scmc.conm.TestRecords.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Imported (J13) and converted (J14) contracts get their defaults. */
class ContractDefaultsTest {

    /**
     * Records made by seed and read by the tests; they are recreated before every test, so a test
     * may change them without affecting the others.
     */
    private DynamicObject user, dept, org, settleOrg, invOrg, reqOrg, cny, usd, category, type, pcs, box, material,
            supplier, linkman, customer, recLinkman, purType;

    @BeforeEach
    void seed() {
        // Empties the store first, so a record saved by an earlier test can never be picked up as
        // a default.
        DataStore.clear();
        dept = save("bos_org", "name", "Dept");
        user = save("bos_user", "dept", dept);
        // The current user is the operator the tests expect, and this user's dept is the dept the
        // bills should get.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        cny = save("bd_currency", "amtprecision", 2);
        DynamicObject table = save("bd_exratetable");
        org = save("bos_org", "currency", cny, "exratetable", table);
        usd = save("bd_currency", "amtprecision", 2);
        // The only rate is USD to CNY at 7, direct, so a USD settlement gets exchangerate 7 and a
        // CNY one gets 1.
        save("bd_exrate", "exratetable", table, "srccurrency", usd, "tgtcurrency", cny, "rate", new BigDecimal("7"),
                "indirect", false);
        settleOrg = save("bos_org");
        invOrg = save("bos_org");
        reqOrg = save("bos_org");
        // From both views 02 and 03, org reaches settleOrg in view 10 and invOrg in view 05; the
        // entry orgs and the getToOrg lookup with view 03 depend on this.
        for (String view : new String[]{"02", "03"}) {
            relation(org, view, "10", settleOrg);
            relation(org, view, "05", invOrg);
        }
        // The only relation into org: reqOrg in view 01 points to org in view 02, which is how
        // entryreqorg and the fromorg lookup find reqOrg.
        relation(reqOrg, "01", "02", org);
        category = save("conm_category");
        // The only contract type, marked default for category; its pretimepoint X is what the
        // payment rows are expected to receive.
        type = save("conm_type", "conmprop", "P", "activesign", true, "activereview", false, "activearchive", true,
                "pretimepoint", "X", "contcategory", category, "isdefault", true, "enable", "1");
        // Default party of org; its name Us and phone 110 fill the own side of each contract,
        // party1st on purchase and party2nd on sales.
        save("conm_contparties", "org", org, "enable", "1", "isdefault", true, "name", "Us", "contacts", "Bob",
                "phone", "110");
        pcs = save("bd_measureunits");
        box = save("bd_measureunits");
        // One box is 12 pieces, so a row of 2 boxes gets baseqty 24 and auxqty 2.
        save("bd_measureunitconv", "material", 0L, "srcunit", box.getPkValue(), "desunit", pcs.getPkValue(),
                "numerator", 12, "denominator", 1);
        // Pieces is the base unit and box the auxiliary unit; the tax rate of 13 is used for rows
        // that bring none.
        material = save("bd_material", "name", "Bolt", "baseunit", pcs, "taxrate",
                save("bd_taxrate", "taxrate", new BigDecimal("13")));
        set(material, "masterid", material, "auxptyunit", box, "unitconvertdir", "A");
        linkman = save("bd_supplierlinkman");
        // The supplier's delivery and invoice links point to itself; it is saved again with the
        // material so these links and its link man row are stored.
        supplier = save("bd_supplier", "name", "Sup", "linkman", "Lee", "bizpartner_phone", "120");
        set(supplier, "deliversupplierid", supplier, "invoicesupplierid", supplier);
        supplier.getDynamicObjectCollection("entry_linkman").addNew().set("id", linkman.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{material, supplier});
        save("bd_address", "supplierid", supplier.getPkValue(), "default", true, "detailaddress", "Road 1");
        // The customer's settlement type is what sales bills are expected to take as settletype.
        customer = save("bd_customer", "name", "Cus", "linkman", "Kim", "bizpartner_phone", "130", "settlementtypeid",
                save("bd_settlementtype"));
        recLinkman = save("bd_customerlinkman");
        customer.set("delivercustomerid", customer);
        set(customer.getDynamicObjectCollection("entry_linkman").addNew(), "id", recLinkman.getPkValue(),
                "isdefault_linkman", true);
        SaveServiceHelper.save(new DynamicObject[]{customer});
        save("bd_address", "customerid", customer.getPkValue().toString(), "default", true, "detailaddress", "Lane 2");
        // One operator group of type CGZ and one of type XSZ under org, each with the current
        // user; purchase bills are expected to pick CGZ and sales bills XSZ.
        for (String grpType : new String[]{"CGZ", "XSZ"}) {
            DynamicObject grp = save("bd_operatorgroup", "createorg", org, "operatorgrouptype", grpType,
                    "enable", "1");
            save("bd_operator", "operatorgrpid", grp.getPkValue(), "operatorid", user, "opergrptype", grpType);
        }
        // purType is the default purchase bill type, and the bill type parameter ties it to
        // category, so a bill that only has this bill type can get its category.
        purType = save("bos_billtype", "billformid", "conm_purcontract", "isdefault", true);
        save("bos_billtype", "billformid", "conm_salcontract", "isdefault", true);
        save("bos_billtypeparameter", "formid", "conm_purcontract", "billtype", purType.getPkValue(),
                "category", category);
    }

    @Test
    void importedPurchaseContractIsCompleted() {
        DynamicObject bill = contract("conm_purcontract", "supplier", supplier, "type", type, "ispayrate", true);
        // 113 with the material's 13% tax: price 100, amount 1000, tax 130, with tax 1130.
        row(bill, "qty", BigDecimal.TEN, "priceandtax", new BigDecimal("113"));
        // At 1.50%: 106 / 1.015 gives amount 104.43 and tax 1.57, so the totals become 1104.43,
        // 131.57 and 1236.
        row(bill, "qty", BigDecimal.ONE, "priceandtax", new BigDecimal("106"),
                "taxrateid", save("bd_taxrate", "taxrate", new BigDecimal("1.50")));
        // A 50% payment row becomes 618, half of 1236.
        bill.getDynamicObjectCollection("payentry").addNew().set("payrate", new BigDecimal("50"));
        // A bill without org is expected to be left out of the helper's result.
        DynamicObject orgless = contract("conm_purcontract", "org", null);

        assertSameBills(PurContractBillHelper.completeBillInfo(new ArrayList<>(List.of(bill, orgless))), bill);

        // The currency comes from org, so settlement and bill currency match and the rate is 1;
        // the own party comes from the default party and the other side from the supplier.
        assertValues(bill, "billstatus", "A", "version", "1", "billtype", purType, "category", category,
                "currency", cny, "settlecurrency", cny, "exchangerate", "1", "exchangetype", "A", "bizmode", "A",
                "suitscope", "A", "signstatus", "B", "reviewstatus", "A",
                "filingstatus", "B", "totalamount", "1104.43", "totaltaxamount", "131.57", "totalallamount", "1236",
                "party1st", "Us", "phone1st", "110", "party2nd", "Sup", "contactperson2nd", "Lee",
                "providerlinkman", linkman, "provideraddress", "Road 1", "operator.operatorid", user, "dept", dept);
        List<DynamicObject> rows = bill.getDynamicObjectCollection("billentry");
        assertValues(rows.get(0), "taxrate", "13", "price", "100", "amount", "1000", "taxamount", "130",
                "amountandtax", "1130", "curamountandtax", "1130", "baseqty", "10", "materialname", "Bolt",
                "entrysettleorg", settleOrg, "entryinvorg", invOrg, "entryreqorg", reqOrg);
        assertValues(rows.get(1), "amount", "104.43", "taxamount", "1.57");
        assertValues(bill.getDynamicObjectCollection("payentry").get(0), "payamount", "618", "isprepay", false,
                "pretimepoint", "X", "payentrychangetype", "B");
    }

    @Test
    void importedSalesContractIsCompleted() {
        // Sales bill without tax, settled in USD, so the rate is 7 from the only exchange rate
        // record.
        DynamicObject bill = contract("conm_salcontract", "customer", customer, "istax", false, "settlecurrency", usd);
        // 2 boxes at 100 less 10%: amount 180, tax 23.4, total 203.4; in CNY 180 x 7 = 1260 and
        // 203.4 x 7 = 1423.8; the discount of 22.6 is 10% of 226.
        row(bill, "qty", new BigDecimal("2"), "unit", box, "price", new BigDecimal("100"), "discounttype", "A",
                "discountrate", BigDecimal.TEN);
        // A payment of 101.7 is half of 203.4, so payrate is expected back as 50.
        bill.getDynamicObjectCollection("payentry").addNew().set("payamount", new BigDecimal("101.7"));

        assertSameBills(SalContractBillHelper.completeBillInfo(new ArrayList<>(List.of(bill))), bill);

        // The roles are swapped against purchase: the customer is party1st and the default party
        // is party2nd.
        assertValues(bill, "billstatus", "A", "currency", cny, "exchangerate", "7", "exchangetype", "A",
                "reclinkman", recLinkman, "receiveaddress", "Lane 2", "settletype", customer.get("settlementtypeid"),
                "totalallamount", "203.4", "party1st", "Cus", "contactperson1st", "Kim",
                "party2nd", "Us", "phone2nd", "110", "operator.opergrptype", "XSZ", "dept", dept);
        assertValues(bill.getDynamicObjectCollection("billentry").get(0), "baseqty", "24", "auxqty", "2",
                "priceandtax", "113",
                "discountamount", "22.6", "amount", "180", "taxamount", "23.4", "curamount", "1260",
                "curamountandtax", "1423.8", "entrysettleorg", settleOrg, "entryinvorg", invOrg);
        assertValues(bill.getDynamicObjectCollection("payentry").get(0), "payrate", "50",
                "recentrysettleorg", settleOrg);
    }

    @Test
    void baseKeepsAuditedVersionAndDropsBillsWithoutType() {
        // Already audited bill: version 3 and closer must stay, auditor becomes the current user,
        // and signer stays empty even with signstatus C.
        DynamicObject audited = contract("conm_purcontract", "billstatus", "C", "version", "3", "validstatus", "B",
                "closestatus", "B", "closer", user, "type", type, "signstatus", "C", "iselecsignature", true);
        // No type and another entity: the bill is dropped from the result and gets no billstatus.
        DynamicObject untyped = contract("conm_xpurcontract");

        assertSameBills(BillTplHelper.completeBillInfo(new ArrayList<>(List.of(audited, untyped))), audited);
        assertValues(audited, "version", "3", "auditor", user, "closer", user, "signer", null);
        assertNull(untyped.get("billstatus"));
    }

    @Test
    void convertedContractsGetDefaults() {
        // The bill brings only a bill type, from which category and then type are derived; its
        // signstatus C is expected back as B.
        DynamicObject bill = contract("conm_purcontract", "supplier", supplier, "billtype", purType, "istax", true,
                "isentrysumamt", true, "signstatus", "C");
        // 2 boxes at 113 with 13% tax: baseqty 24, amount 200, total 226.
        row(bill, "qty", new BigDecimal("2"), "unit", box, "priceandtax", new BigDecimal("113"), "taxrate", 13);
        // The prepay row is expected to get the type's pretimepoint X, while the row that brings Y
        // is cleared to an empty text.
        bill.getDynamicObjectCollection("payentry").addNew().set("isprepay", true);
        bill.getDynamicObjectCollection("payentry").addNew().set("pretimepoint", "Y");
        // The sales bill brings only category; the type is expected to be that category's default.
        DynamicObject sal = contract("conm_salcontract", "customer", customer, "category", category, "isentrysumamt",
                true);
        // 100 at 13% gives priceandtax 113 and header totals 100 and 13.
        row(sal, "qty", BigDecimal.ONE, "price", new BigDecimal("100"), "taxrate", 13);

        BillBotpHelper.purContractDefValue(List.of(bill));
        BillBotpHelper.salContractDefValue(List.of(sal));

        assertValues(bill, "category", category, "type", type, "conmprop", "P", "signstatus", "B",
                "reviewstatus", "A", "filingstatus", "B", "currency", cny, "exchangerate", "1", "exchangetype", "A",
                "party1st", "Us", "party2nd", "Sup", "provideraddress", "Road 1", "operator.opergrptype", "CGZ",
                "operatorgroup.operatorgrouptype", "CGZ", "dept", dept, "totalallamount", "226");
        assertValues(bill.getDynamicObjectCollection("billentry").get(0), "baseunit", pcs, "baseqty", "24", "auxqty", "2",
                "amount", "200", "entrysettleorg", settleOrg, "entryinvorg", invOrg, "entryreqorg", reqOrg);
        assertValues(bill.getDynamicObjectCollection("payentry").get(0), "pretimepoint", "X");
        assertValues(bill.getDynamicObjectCollection("payentry").get(1), "pretimepoint", "");
        assertValues(sal, "type", type, "conmprop", "P", "party1st", "Cus", "party2nd", "Us", "operator.opergrptype", "XSZ", "totalamount", "100",
                "totaltaxamount", "13");
        assertValues(sal.getDynamicObjectCollection("billentry").get(0), "priceandtax", "113", "baseqty", "1",
                "entrysettleorg", settleOrg);

        // Direct lookup from org in view 02 to view 10 returns the toorg, settleOrg.
        assertEquals(settleOrg.getPkValue(), BillBotpHelper.getOrgRelationParam((Long) org.getPkValue(), "02",
                "10", "toorg"));
        // Reverse lookup with no from view: the relation into org at view 02 is reqOrg's, and its
        // fromorg is returned.
        assertEquals(reqOrg.getPkValue(), BillBotpHelper.getOrgRelationParam((Long) org.getPkValue(), null, "02",
                "fromorg"));
        assertEquals(invOrg.getPkValue(), BillBotpHelper.getToOrg("03", "05", (Long) org.getPkValue(), false));
        // invOrg has no relation of its own: with the last argument true it yields itself, with
        // false null.
        assertEquals(invOrg.getPkValue(), BillBotpHelper.getToOrg("02", "05", (Long) invOrg.getPkValue(), true));
        assertNull(BillBotpHelper.getToOrg("02", "05", (Long) invOrg.getPkValue(), false));
    }

    /**
     * The helper must return only the given bill object, the same instance and nothing more.
     */
    private static void assertSameBills(List<DynamicObject> actual, DynamicObject expected) {
        assertEquals(1, actual.size());
        assertSame(expected, actual.get(0));
    }

    /** Expected values by path: texts and decimals compare as numbers or text, objects by id. */
    static void assertValues(DynamicObject object, Object... pairs) {
        // Pairs are a path and then the expected value; a path such as operator.operatorid reads
        // through a reference. Objects compare by primary key, and an actual raw id also passes
        // against the expected object.
        for (int i = 0; i < pairs.length; i += 2) {
            String path = (String) pairs[i];
            Object expected = pairs[i + 1], actual = object.get(path);
            if (expected instanceof DynamicObject) {
                expected = ((DynamicObject) expected).getPkValue();
                actual = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
            } else if (actual instanceof BigDecimal && expected instanceof String) {
                actual = ((BigDecimal) actual).compareTo(new BigDecimal((String) expected)) == 0 ? expected : actual;
            } else if (expected instanceof String && actual != null) {
                actual = object.getString(path);
            }
            assertEquals(expected, actual, path);
        }
    }

    /**
     * Saves a default org relation from one org and view to another.
     */
    private void relation(DynamicObject from, String fromView, String toView, DynamicObject to) {
        save("bos_org_relation", "fromorg", from.getPkValue(), "fromviewtype", fromView, "toviewtype", toView,
                "toorg", to.getPkValue(), "isdefault", true);
    }

    /**
     * New, unsaved bill of the entity with org set before the given values, so a test can still
     * override it, as with org null.
     */
    private DynamicObject contract(String entity, Object... values) {
        return set(set(BusinessDataServiceHelper.newDynamicObject(entity), "org", org), values);
    }

    /**
     * Adds a billentry row with the shared material and pieces as unit; the given values may
     * override both, for example with unit box.
     */
    private DynamicObject row(DynamicObject bill, Object... values) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        return set(set(row, "material", material, "unit", pcs), values);
    }
}
