/*
 * Checks the bill-creation-type helpers: which creation codes count as import or API, and how
 * billCreTypeFlag writes a code into the page cache from a list of row maps.
 */
package kd.scmc.conm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.PageCache;

/** How a bill was created: by hand, import or API (J20). */
class BillImportHelperTest {

    @Test
    void creationTypeFlags() {
        assertFalse(BillImportHelper.isImport("1"));
        assertTrue(BillImportHelper.isImport("2"));
        // A null code is expected to count as import, as "2" does; only "1" returns false here.
        assertTrue(BillImportHelper.isImport(null));
        assertTrue(BillImportHelper.isAPI("3"));
        assertFalse(BillImportHelper.isAPI("2"));

        PageCache cache = new PageCache();
        // An empty list leaves the billcretype key unset.
        BillImportHelper.billCreTypeFlag(cache, List.of());
        assertNull(cache.get("billcretype"));
        BillImportHelper.billCreTypeFlag(cache, List.of(Map.of("billcretype", "3")));
        assertEquals("3", cache.get("billcretype"));
        // With one map lacking billcretype, the expected flag is "1" and not the earlier "3".
        BillImportHelper.billCreTypeFlag(cache, List.of(Map.of("billcretype", "3"), new HashMap<>()));
        assertEquals("1", cache.get("billcretype"));
    }
}
