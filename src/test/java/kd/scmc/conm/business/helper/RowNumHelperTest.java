/*
 * Checks RowNumHelper.generateRowNum, which fills the lineno text of billentry rows; bill builds
 * an unsaved bill with the given row numbers, and numbers reads them back in row order.
 */
package kd.scmc.conm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Line numbers of contract rows (J16). */
class RowNumHelperTest {

    @Test
    void blankRowsContinueAfterTheHighest() {
        // The highest number is 7, so the blank row and the null row get 8 and 9 in row order; the
        // conm_pursupagrt rows stay blank.
        DynamicObject bill = bill("conm_purcontract", "3", "", "7", null);
        DynamicObject renumbered = bill("conm_salcontract", "3", "x", "7", "");
        DynamicObject other = bill("conm_pursupagrt", "", "");

        RowNumHelper.generateRowNum(new DynamicObject[]{bill, other}, false);
        // With true every row is renumbered from 1, whatever it held.
        RowNumHelper.generateRowNum(new DynamicObject[]{renumbered}, true);

        assertEquals(List.of("3", "8", "7", "9"), numbers(bill));
        assertEquals(List.of("1", "2", "3", "4"), numbers(renumbered));
        assertEquals(List.of("", ""), numbers(other));
        // Neither x nor -2 raises the start, so the blank row gets 1.
        DynamicObject odd = bill("conm_purcontract", "x", "-2", "");
        RowNumHelper.generateRowNum(new DynamicObject[]{odd}, false);
        assertEquals(List.of("x", "-2", "1"), numbers(odd));
    }

    @Test
    void changeBillNumbersItsNewRowsAfterTheKeptOnes() {
        // Rows of type A are numbered after the highest number among the other rows, 5 here, so
        // they get 6 and 7 even where one held 9; a change bill whose only row is of type A starts
        // at 1.
        DynamicObject xBill = bill("conm_xpurcontract", "1", "9", "5", "2", "");
        String[] changeTypes = {"B", "A", "B", "C", "A"};
        for (int i = 0; i < changeTypes.length; i++) {
            xBill.getDynamicObjectCollection("billentry").get(i).set("billentrychangetype", changeTypes[i]);
        }
        DynamicObject xSal = bill("conm_xsalcontract", "");
        xSal.getDynamicObjectCollection("billentry").get(0).set("billentrychangetype", "A");

        RowNumHelper.generateRowNum(new DynamicObject[]{xBill, xSal}, null);

        assertEquals(List.of("1", "6", "5", "2", "7"), numbers(xBill));
        assertEquals(List.of("1"), numbers(xSal));
    }

    private static DynamicObject bill(String entity, String... numbers) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String number : numbers) {
            bill.getDynamicObjectCollection("billentry").addNew().set("lineno", number);
        }
        return bill;
    }

    private static List<String> numbers(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").stream().map(r -> r.getString("lineno"))
                .collect(Collectors.toList());
    }
}
