/*
 * Checks AmountHelper's money arithmetic on a contract held in a form model. It covers prices with
 * and without tax, each discount type, local amounts under direct and indirect rates, rate lookup,
 * head totals that skip cancelled rows, and payment-plan amounts. model() builds a cny contract
 * with one 13% tax row, and seed() supplies the currencies and a usd-to-cny rate table.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.business.helper.ContractDefaultsTest.assertValues;
import static kd.scmc.conm.TestRecords.save;
import static kd.scmc.conm.TestRecords.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Amounts of contract rows and heads on a form's model (J15). */
class AmountHelperTest {

    private DynamicObject cny, usd, table;

    @BeforeEach
    void seed() {
        DataStore.clear();
        cny = save("bd_currency", "amtprecision", 2);
        usd = save("bd_currency", "amtprecision", 2);
        table = save("bd_exratetable");
        save("bd_exrate", "exratetable", table, "srccurrency", usd, "tgtcurrency", cny, "rate", new BigDecimal("7.1"),
                "effectdate", new Date(0), "indirect", false);
        // A second rate of 9 that starts far in the future; expecting 7.1 today shows this rate is
        // not yet in force.
        save("bd_exrate", "exratetable", table, "srccurrency", usd, "tgtcurrency", cny, "rate", new BigDecimal("9"),
                "effectdate", new Date(Long.MAX_VALUE / 2), "indirect", false);
    }

    @Test
    void setAmountFillsRowAndLocalAmounts() {
        DataModel model = model(true, "2", "A", "qty", BigDecimal.TEN, "priceandtax", new BigDecimal("113"));

        AmountHelper.setAmount(model, 0);

        // 113/1.13 = 100 per unit, giving 1000 net, 130 tax and 1130 gross; the direct rate 2
        // doubles each of them locally.
        assertValues(row(model), "price", "100", "amount", "1000", "taxamount", "130", "amountandtax", "1130",
                "discountamount", "0", "curamount", "2000", "curtaxamount", "260", "curamountandtax", "2260");
    }

    @Test
    void discountTypesInBothPricingModes() {
        // tax-inclusive, type, discount rate, discount amount given: discount, amount, tax, amount with tax
        Object[][] cases = {
                {true, "A", "10", null, "113", "900", "117", "1017"},
                {true, "B", "5", null, "50", "955.75", "124.25", "1080"},
                {false, "A", "10", null, "113", "900", "117", "1017"},
                {false, "B", "2", null, "22.6", "980", "127.4", "1107.4"},
                {true, "C", "0", "56.5", "56.5", "950", "123.5", "1073.5"},
                {false, "C", "0", "22.6", "22.6", "980", "127.4", "1107.4"}};
        // Case 1: 10% of gross 1130 is 113, leaving 1017, and net is 1017/1.13 = 900. Case 2: 5
        // off each inclusive price is 50, giving gross 1080 and net 955.75. Case 4: 2 off the net
        // 100 gives net 980, tax 127.4 and gross 1107.4, so the discount shown is 1130 - 1107.4 =
        // 22.6.
        for (Object[] c : cases) {
            boolean tax = (Boolean) c[0];
            // Only the price for the row's own mode is given; the other price is expected back,
            // 100 or 113.
            DataModel model = model(tax, "0", "A", "qty", BigDecimal.TEN, tax ? "priceandtax" : "price",
                    new BigDecimal(tax ? "113" : "100"), "discounttype", c[1], "discountrate", new BigDecimal(
                            (String) c[2]), "discountamount", c[3] == null ? null : new BigDecimal((String) c[3]));
            // True only in the type C cases, where a discount amount is supplied.
            AmountHelper.setAmount(model, 0, c[3] != null);
            assertValues(row(model), "discountamount", c[4], "amount", c[5], "taxamount", c[6], "amountandtax", c[7],
                    tax ? "price" : "priceandtax", tax ? "100" : "113");
            // A fixed amount is expected to turn into a per-unit discount: 56.5/10 = 5.65
            // inclusive, or 22.6/1.13/10 = 2 net.
            if (c[3] != null) {
                assertValues(row(model), "discountrate", tax ? "5.65" : "2");
            }
        }
    }

    @Test
    void rateTypeDecidesLocalAmounts() {
        // Indirect type B divides: 1000 / 2 = 500, and 130 / 2 = 65.
        DataModel indirect = model(true, "2", "B", "qty", BigDecimal.TEN, "priceandtax", new BigDecimal("113"));
        DataModel exclusive = model(false, "2", "A", "qty", BigDecimal.TEN, "price", new BigDecimal("100"));
        AmountHelper.setAmount(indirect, 0);
        AmountHelper.setAmount(exclusive, 0);

        assertValues(row(indirect), "curamount", "500", "curtaxamount", "65", "curamountandtax", "565");
        assertValues(row(exclusive), "curamount", "2000", "curtaxamount", "260", "curamountandtax", "2260");
        // 100 / 6.5 = 15.3846, kept to 2 places under type B.
        assertEquals(new BigDecimal("15.38"), AmountHelper.getCurAmountByRate(BigDecimal.valueOf(100),
                new BigDecimal("6.5"), 2, "B"));
        // A null type multiplies as direct does: 650.00 at scale 2.
        assertEquals(new BigDecimal("650.00"), AmountHelper.getCurAmountByRate(BigDecimal.valueOf(100),
                new BigDecimal("6.5"), 2, null));
        // The expected value is BigDecimal.ZERO at scale 0, which matters because
        // BigDecimal.equals compares scale.
        assertEquals(BigDecimal.ZERO, AmountHelper.getCurAmountByRate(BigDecimal.TEN, BigDecimal.ZERO, 2, "A"));
    }

    @Test
    void exchangeRateFollowsCurrenciesAndRateType() {
        DataModel model = model(true, "0", null);
        model.setValue("exratetable", table);
        // Today falls after the 7.1 rate starts and before the 9 rate does, so 7.1 applies.
        model.setValue("exratedate", new Date());

        // usd as the new settle currency is expected to give the usd-to-cny rate, with the type
        // defaulted to A.
        AmountHelper.setExChangeRate(model, "settlecurrency", usd);
        assertValues(model.getDataEntity(), "exchangerate", "7.1", "exchangetype", "A");
        model.setValue("exchangetype", "B");
        // Indirect type B takes the reciprocal: 1/7.1 = 0.1408450704 to ten places.
        AmountHelper.setExChangeRate(model, "settlecurrency", usd);
        assertValues(model.getDataEntity(), "exchangerate", "0.1408450704");
        // Clearing the rate table is expected to clear the rate as well.
        AmountHelper.setExChangeRate(model, "exratetable", null);
        assertNull(model.getValue("exchangerate"));
    }

    @Test
    void headTotalsLeaveCancelledRowsOut() {
        DataModel model = model(true, "1", "A", "amount", d(100), "taxamount", d(13), "amountandtax", d(113),
                "curamount", d(100), "billentrychangetype", "B");
        DynamicObject bill = model.getDataEntity();
        set(bill, "totalamount", new BigDecimal("400"), "totaltaxamount", new BigDecimal("52"), "totalallamount",
                new BigDecimal("452"), "curtotalamount", BigDecimal.ZERO);
        set(bill.getDynamicObjectCollection("billentry").addNew(), "amount", d(300), "taxamount", d(39),
                "amountandtax", d(339), "curamount", d(300), "billentrychangetype", "C");
        set(bill.getDynamicObjectCollection("billentry").addNew(), "amount", d(200), "taxamount", d(26),
                "amountandtax", d(226), "curamount", d(200), "billentrychangetype", "A");

        // The cancelled row C is skipped: 100 + 200 = 300, 13 + 26 = 39, 113 + 226 = 339, local
        // 300; the seeded head totals play no part.
        Map<String, BigDecimal> totals = AmountHelper.calcTotalAmount(bill, "billentrychangetype");
        assertEquals(300, totals.get("totalamount").intValue());
        assertEquals(39, totals.get("totaltaxamount").intValue());
        assertEquals(339, totals.get("totalallamount").intValue());
        assertEquals(300, totals.get("curtotalamount").intValue());

        // Index 1 is the cancelled 300/39/339 row; the expected 100/113/13 equals the head's
        // 400/452/52 less that row.
        Map<String, BigDecimal> head = AmountHelper.getHeadAmount(bill, new int[]{1}, BigDecimal.ONE);
        assertEquals(100, head.get("totalamount").intValue());
        assertEquals(113, head.get("totalallamount").intValue());
        assertEquals(13, head.get("totaltaxamount").intValue());

        // Adds the delta 150 - 100 = 50 to a head total still at 400, giving 450.
        AmountHelper.changeTotalAmount(new ChangeData(new BigDecimal("100"), new BigDecimal("150")), model,
                "totalamount");
        // A null old value counts as zero: 450 + 5 = 455.
        AmountHelper.changeTotalAmount(new ChangeData(null, new BigDecimal("5")), model, "totalamount");
        assertEquals(455, bill.getBigDecimal("totalamount").intValue());
        // A null new value counts as zero too: 0 - 7 = -7.
        assertEquals(-7, AmountHelper.getBalance(new ChangeData(new BigDecimal("7"), null)).intValue());
    }

    @Test
    void amountPlanAndPlainRowAmounts() {
        // 2 x 56.5 = 113 gross; 10% off is 11.30, leaving 101.70, and net is 90; rate 1 keeps the
        // local amount at 90.
        DataModel model = model(true, "1", "A", "qty", d(2), "priceandtax", new BigDecimal("56.5"),
                "discounttype", "A", "discountrate", new BigDecimal("10"));
        DynamicObject bill = set(model.getDataEntity(), "ispayrate", true, "totalallamount", new BigDecimal("1000"));
        for (String[] pay : new String[][]{{"30", "B"}, {"70", "A"}, {"50", "C"}}) {
            set(bill.getDynamicObjectCollection("payentry").addNew(), "payrate", new BigDecimal(pay[0]),
                    "payentrychangetype", pay[1]);
        }

        // Each live payment row gets its rate of the 1000 head total, 300 and 700, while the
        // cancelled C row stays empty.
        AmountHelper.getAmountPlan(new FormView(model));
        assertValues(bill.getDynamicObjectCollection("payentry").get(0), "payamount", "300");
        assertValues(bill.getDynamicObjectCollection("payentry").get(1), "payamount", "700");
        assertNull(bill.getDynamicObjectCollection("payentry").get(2).get("payamount"));

        Map<String, BigDecimal> amounts = AmountHelper.getAmount(bill, row(model));
        // compareTo ignores scale, so 11.3 and 11.30 compare equal.
        assertEquals(0, new BigDecimal("11.30").compareTo(amounts.get("discountamount")));
        assertEquals(0, new BigDecimal("101.70").compareTo(amounts.get("amountandtax")));
        assertEquals(0, new BigDecimal("90").compareTo(amounts.get("amount")));
        assertEquals(0, new BigDecimal("90").compareTo(amounts.get("curamount")));
        // A null row gives null and not an empty map.
        assertNull(AmountHelper.getAmount(bill, null));
    }

    /** A contract on a form: tax mode, rate and rate type in CNY settled in CNY, with one row. */
    private DataModel model(boolean tax, String rate, String rateType, Object... row) {
        DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject("conm_purcontract"), "istax", tax,
                "currency", cny, "settlecurrency", cny, "exchangerate", new BigDecimal(rate), "exchangetype", rateType);
        set(bill.getDynamicObjectCollection("billentry").addNew(), "taxrate", new BigDecimal("13"));
        set(bill.getDynamicObjectCollection("billentry").get(0), row);
        return new DataModel(bill);
    }

    private static BigDecimal d(Object value) {
        // Parsing the toString form keeps both ints and strings exact.
        return new BigDecimal(value.toString());
    }

    private static DynamicObject row(DataModel model) {
        return model.getDataEntity().getDynamicObjectCollection("billentry").get(0);
    }
}
