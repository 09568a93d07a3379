/*
 * Stores preferences in a database file with the fixed name "prefs-encrypted", reusing the
 * preferences adapter's table and accessors with its own helper type. migrate fills the new file
 * from an existing preferences adapter. Configuration and config URL come from the old adapter,
 * binary mode gets its default, the config version gets the current time, and the list of previous
 * passcodes starts with this helper's own password.
 */
package com.ralrerix.android.db;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.utils.Base64Harder;
import com.ralrerix.android.utils.Debug;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Specialized MstrDB for storing encrypted preferences (ex: configuration information).
 *
 */
public class EncryptedPreferencesDBAdapter extends PreferencesDBAdapter {
    protected static final String ENCRYPTED_DATABASE_NAME = "prefs-encrypted";

    public EncryptedPreferencesDBAdapter(Context ctx) {
        super(ctx, ENCRYPTED_DATABASE_NAME);
    }

    /**
     * Requires init to have run, so that mDBHelper is the helper built by createDatabaseHelper
     * below.
     */
    public void migrate(PreferencesDBAdapter db) {
        ((EncryptedPreferencesDatabaseHelper) mDBHelper).migrate(db);
    }

    @Override
    protected DatabaseHelper createDatabaseHelper(Context ctx, String dbName, String tableName, int dbVersion, String createSql, String password) {
        return new EncryptedPreferencesDatabaseHelper(ctx, dbName, tableName, dbVersion, createSql, password);
    }

    protected static class EncryptedPreferencesDatabaseHelper extends PreferencesDatabaseHelper {

        EncryptedPreferencesDatabaseHelper(Context context, String dbName, String tableName, int dbVersion, String createSql, String password) {
            super(context, dbName, tableName, dbVersion, createSql, password);
        }

        public void migrate(PreferencesDBAdapter old_db) {

            try {
                SQLiteDatabase db = getWritableDatabase();
                assert db != null;

                Debug.LogConfiguration("MSTR DBAdapter", "No configuration stored in database, inserting default.");
                insertDefaultStringPreference(db, "config", old_db.getConfiguration());

                Debug.LogConfiguration("MSTR DBAdapter", "No binary mode stored in database, inserting default.");
                insertDefaultLongPreference(db, "binMode", DEFAULT_BINARY_MODE_SETTING);

                Debug.LogConfiguration("MSTR DBAdapter", "No mConfig URL stored in database, inserting default.");
                insertDefaultStringPreference(db, "configURL", old_db.getConfigURL());

                Debug.LogConfiguration("MSTR DBAdapter", "No mConfig timestamp stored in database, inserting default.");
                insertDefaultLongPreference(db, "configVersion", System.currentTimeMillis());

                Debug.LogConfiguration("MSTR DBAdapter", "No mPassword stored in database, inserting existing password");
                // The list holds a single entry, the password this helper was built with or last
                // changed to, serialized with Base64Harder.encodeObject.
                ArrayList<String> prevPasswordList = new ArrayList<>();
                prevPasswordList.add(mPassword);
                insertDefaultStringPreference(db, "previousDPCs", Base64Harder.encodeObject(prevPasswordList));
            }
            catch (SQLiteException ex) {
                // Errors are logged and not rethrown, so the caller cannot tell whether every
                // preference was written.
                Log.d("MSTR DBAdapter", "SQLite Exception: " + ex.getMessage());
            }
            finally {
                // Balances getWritableDatabase, also when an insert throws.
                close();
            }
        }
    }
}
