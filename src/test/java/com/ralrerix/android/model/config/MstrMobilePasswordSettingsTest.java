/*
 * Checks that password settings written by toByteArray and read back by the byte-array constructor
 * keep all five fields.
 */
package com.ralrerix.android.model.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MstrMobilePasswordSettingsTest {

    /**
     * Joins the five fields into one string so a single equality compares them all.
     */
    private static String describe(MstrMobilePasswordSettings p) {
        return p.isTestMode() + " " + p.getMinSize() + " " + p.requiresNumeric() + " " + p.requiresSpecial() + " "
                + p.requiresCapital();
    }

    @Test
    public void bytesRoundTrip() {
        // A minimum size of 300 does not fit in one byte, so the round trip also covers sizes
        // above 255.
        MstrMobilePasswordSettings[] all = {
                new MstrMobilePasswordSettings(true, 4, false, false, false),
                new MstrMobilePasswordSettings(false, 12, true, false, true),
                new MstrMobilePasswordSettings(false, 300, false, true, false)};
        for (MstrMobilePasswordSettings p : all) {
            assertEquals(describe(p), describe(new MstrMobilePasswordSettings(p.toByteArray())));
        }
    }
}
