/*
 * Checks two helpers that need no Android runtime: UtilTool's version comparison and the pay
 * signature that SignUtil builds from a field map and a key.
 */
package com.nornetia.shelter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ghomesdk.gameplus.utils.SignUtil;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class RulesTest {

    @Test
    public void patchVersionsCompareAsNumbersPartByPart() {
        // Compared as text, "10" would sort before "9"; the parts are expected to compare as
        // numbers, so 9 < 10.
        assertTrue(UtilTool.compareVersion("1.0.9", "1.0.10") < 0);
        assertTrue(UtilTool.compareVersion("2.0", "1.9.9") > 0);
        // A missing trailing part is expected to count as 0.
        assertEquals(0, UtilTool.compareVersion("1.0", "1.0.0"));
    }

    @Test
    public void platformSignatureCoversTheSortedFieldsAndTheKey() {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("b", "2");
        fields.put("a", "1");
        fields.put("c", null);
        // MD5 of "a=1&b=2&c=&key=K"
        assertEquals("036eb165f427d74f3ee7dae9cce78b61", SignUtil.paySign(fields, "K"));
    }
}
