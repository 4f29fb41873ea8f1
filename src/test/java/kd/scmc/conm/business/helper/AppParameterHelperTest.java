/*
 * Seeds app records and per-org parameters, then checks each AppParameterHelper lookup: by form
 * id, by app number, by app id, all parameters of the contract app, and a batch over several orgs.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;

/** App parameters per org, found by form, app number or app id (J19). */
class AppParameterHelperTest {

    /**
     * App id of the contract app, matched by the conm record saved in seed().
     */
    private static final String CONM = "04FF=O0EMI=4";

    @BeforeEach
    void seed() {
        DataStore.clear();
        save("bos_devportal_bizapp", "id", CONM, "number", "conm", "orgfunc", "02");
        save("bos_devportal_bizapp", "id", "PM-ID", "number", "pm");
        // Org 1 holds two contract parameters and org 2 holds only ctrl; the pm app has ctrl for
        // org 1 only.
        param(CONM, 1L, "ctrl", true);
        param(CONM, 1L, "days", 5);
        param(CONM, 2L, "ctrl", false);
        param("PM-ID", 1L, "ctrl", "pm");
    }

    @Test
    void parametersPerOrgByFormAppNumberOrId() {
        assertEquals(true, AppParameterHelper.getAppParameterByFormId("conm_purcontract", 1L, "ctrl"));
        // Both contract form ids resolve to the contract app, here for org 2.
        assertEquals(false, AppParameterHelper.getAppParameterByFormId("conm_salcontract", 2L, "ctrl"));
        assertEquals("pm", AppParameterHelper.getAppParameterByAppNumber("pm", "02", 1L, "ctrl"));
        // No pm parameter exists for org 2, so the result is null and not the contract app's
        // value.
        assertNull(AppParameterHelper.getAppParameterByAppNumber("pm", "02", 2L, "ctrl"));
        assertEquals(5, AppParameterHelper.getAppParameter(CONM, "02", 1L, "days"));
        assertEquals(Map.of("ctrl", true, "days", 5), AppParameterHelper.getConmAppParameter("02", 1L));

        Map<String, Object> expected = new HashMap<>();
        expected.put("1", true);
        expected.put("2", false);
        expected.put("3", null);
        // Keys are org ids as strings, and an org without the parameter still appears, mapped to
        // null.
        assertEquals(expected, AppParameterHelper.batchGetAppParameter("conm", "02", List.of(1L, 2L, 3L), "ctrl"));
    }

    private static void param(String app, Long org, String name, Object value) {
        save("bos_appparameter", "appid", app, "org", org, "name", name, "value", value);
    }
}
