/*
 * Provides an SQLCipher database hook that, before the key is applied, sets the default key
 * derivation iteration count to 4000; postKey does nothing.
 */
package com.ralrerix.android.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class SQLCipherV3Helper implements SQLiteDatabaseHook {

    private final Context context;

    private static final String VERSION_CODE = "VersionCode";

    public SQLCipherV3Helper(Context context) {
        this.context = context;
    }

    @Override
    public void preKey(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("PRAGMA cipher_default_kdf_iter = 4000;");
    }

    @Override
    public void postKey(SQLiteDatabase database) {

    }
}
