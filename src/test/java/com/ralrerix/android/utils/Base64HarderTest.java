/*
 * Checks under Robolectric that a list holding a 200-character string survives encodeObject and
 * decodeToObject, and that three bytes come out in the standard or the URL-safe alphabet depending
 * on the option passed.
 */
package com.ralrerix.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64HarderTest {

    @Test
    public void objectRoundTrip() {
        ArrayList<String> hashes = new ArrayList<String>(Arrays.asList("a1", "b2", new String(new char[200]).replace('\0', 'x')));
        assertEquals(hashes, Base64Harder.decodeToObject(Base64Harder.encodeObject(hashes)));
    }

    @Test
    public void urlSafeAlphabet() throws Exception {
        // These 24 bits split into the 6-bit values 62, 63, 62, 63, which are the two places where
        // the alphabets differ, so the output needs no padding.
        byte[] data = {(byte) 0xfb, (byte) 0xff, (byte) 0xbf};
        assertEquals("+/+/", Base64Harder.encodeBytes(data, 8));
        assertEquals("-_-_", Base64Harder.encodeBytes(data, 24));
        assertEquals("-_-_", Base64.encode(data));
        assertEquals("p:-_-_", Base64.encode(data, "p:"));
        assertArrayEquals(data, Base64.decode("-_-_"));
    }
}
