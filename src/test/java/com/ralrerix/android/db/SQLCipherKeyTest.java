/*
 * Checks that the key-value store opened through KeyValueDBAdapter opens with the key it was last
 * written or rekeyed with, and that passwordValid reports false for any other key. The first test
 * covers a wrong key, an empty key and a rekey. The second covers a store first written with an
 * empty key and then rekeyed.
 */
package com.ralrerix.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key rule of the SQLCipher stand-in, through the key-value store MstrDBManager keeps (TempStorage), on a file of its own. */
@RunWith(RobolectricTestRunner.class)
public class SQLCipherKeyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MstrDBManager manager = new MstrDBManager(context);

    /**
     * Each call builds a new adapter on the one store name "KeyRuleStore" with the shared manager,
     * so a call made after a write or rekey sees what the file holds at that point.
     */
    private KeyValueDBAdapter open(String key) {
        KeyValueDBAdapter db = new KeyValueDBAdapter(context, "KeyRuleStore");
        db.init(manager, key);
        return db;
    }

    @Test
    public void rightKeyOpensWrongKeyFailsRekeyMovesIt() {
        KeyValueDBAdapter db = open("first key");
        db.addKeyValuePair("dpcFailureCount", "3");
        assertTrue(db.passwordValid());

        KeyValueDBAdapter wrong = open("other key");
        assertFalse(wrong.passwordValid());
        // An adapter opened with the wrong key reads null instead of the stored value.
        assertNull(wrong.getKeyValue("dpcFailureCount"));
        assertFalse(open("").passwordValid());

        db.changePasscode("second key");
        assertFalse(open("first key").passwordValid());
        KeyValueDBAdapter moved = open("second key");
        assertTrue(moved.passwordValid());
        // The value written as "3" before the rekey reads back as the int 3 under the new key.
        assertEquals(3, moved.getKeyValueAsInt("dpcFailureCount"));
    }

    @Test
    public void plaintextStoreIsEncryptedByChangePasscode() {
        KeyValueDBAdapter db = open("");
        db.addKeyValuePair("configID", "abc");
        db.changePasscode("new key");
        // a later write through the same adapter reaches the encrypted file
        db.addKeyValuePair("deviceID", "d1");

        // After the rekey, neither the empty key the store was made with nor an unrelated key
        // opens it.
        assertFalse(open("").passwordValid());
        assertFalse(open("wrong").passwordValid());
        KeyValueDBAdapter encrypted = open("new key");
        assertTrue(encrypted.passwordValid());
        assertEquals("abc", encrypted.getKeyValue("configID"));
        assertEquals("d1", encrypted.getKeyValue("deviceID"));
    }
}
