/*
 * Stores text values under unique string keys in one table, with typed getters that parse the
 * stored text. The adapter calls cast mDBHelper to the helper from createDatabaseHelper, so init
 * must run first. Every helper method takes the shared connection and closes it in a finally
 * block. Writes check for the key and then update or insert; reads return null, or 0 or false in
 * the typed getters, when nothing is found.
 */
package com.ralrerix.android.db;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.utils.Debug;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Simple key-value MstrDB.
 *
 */
public class KeyValueDBAdapter extends DBAdapter {

    protected static final String TAG = "MSTR KeyValueDB";

    protected static final String DATABASE_TABLE = "keyvaluedata";
    protected static final int DATABASE_VERSION = 1;
    /**
     * value is text and not null, so the typed getters expect numbers and flags stored as their
     * text form.
     */
    private static final String TABLE_CREATE =
            "create table if not exists "+DATABASE_TABLE+" (key text primary key not null, value text not null );";

    public KeyValueDBAdapter(Context ctx, String dbName) {
        super(ctx, dbName, DATABASE_TABLE, DATABASE_VERSION, TABLE_CREATE);
    }

    /**
     * Adds nothing to DBAdapter.init.
     */
    @Override
    public void init(MstrDBManager dbMgr, String password) {
        super.init(dbMgr, password);
    }

    public void addKeyValuePair(String key, String value) {
        ((KeyValueDBHelper) mDBHelper).addKeyValuePair(key, value);
    }

    public String getKeyValue(String key) {
        return ((KeyValueDBHelper) mDBHelper).getKeyValue(key);
    }

    public int getKeyValueAsInt(String key) {
        String strValue = ((KeyValueDBHelper) mDBHelper).getKeyValue(key);
        // Parses decimal text, so "42" gives 42. Text that is not a valid int throws
        // NumberFormatException, and a missing value returns 0.
        return strValue != null ? Integer.valueOf(strValue) : 0;
    }

    public long getKeyValueAsLong(String key) {
        String strValue = ((KeyValueDBHelper) mDBHelper).getKeyValue(key);
        // Same parsing rules as getKeyValueAsInt, with the long range.
        return strValue != null ? Long.valueOf(strValue) : 0;
    }

    public boolean getKeyValueAsBoolean(String key) {
        String strValue = ((KeyValueDBHelper) mDBHelper).getKeyValue(key);
        // Boolean.valueOf is true only for "true" in any letter case, so "1", "yes" and a missing
        // value all give false.
        return strValue != null ? Boolean.valueOf(strValue) : false;
    }

    @Override
    protected DatabaseHelper createDatabaseHelper(Context ctx, String dbName, String tableName, int dbVersion, String createSql, String password) {
        return new KeyValueDBHelper(ctx, dbName, tableName, dbVersion, createSql, password);
    }

    protected static class KeyValueDBHelper extends DatabaseHelper {

        KeyValueDBHelper(Context context, String dbName, String tableName, int dbVersion, String createSql, String password) {
            super(context, dbName, tableName, dbVersion, createSql, password);
        }

        /**
         * With key as the primary key, the count is 0 or 1.
         */
        private boolean keyExists(SQLiteDatabase db, String key) {
            String sql = "SELECT COUNT(*) FROM " + mTableName + " WHERE key=?";
            SQLiteStatement stmt = db.compileStatement(sql);
            try {
                stmt.bindString(1, key);
                return stmt.simpleQueryForLong() > 0;
            } finally {
                stmt.close();
            }
        }

        private boolean updateKeyValuePair(SQLiteDatabase db, String key, String value) {
            StringBuilder sql = new StringBuilder("UPDATE ");
            sql.append(mTableName).append(" SET value=? WHERE key=?");

            SQLiteStatement stmt = db.compileStatement(sql.toString());
            try {
                stmt.bindString(1, value);
                stmt.bindString(2, key);
                Debug.LogSQLQueries(TAG, stmt.toString());
                stmt.execute();
            } finally {
                stmt.close();
            }

            // Returns true whenever execute does not throw, whether or not a row matched.
            return true;
        }

        private long insertKeyValuePair(SQLiteDatabase db, String key, String value) {
            StringBuilder sql = new StringBuilder("INSERT INTO ");
            sql.append(mTableName).append("(key,value) VALUES (?,?)");

            long results;
            SQLiteStatement stmt = db.compileStatement(sql.toString());
            try {
                stmt.bindString(1, key);
                stmt.bindString(2, value);
                Debug.LogSQLQueries(TAG, stmt.toString());
                results = stmt.executeInsert();
            } finally {
                stmt.close();
            }

            return results;
        }

        /**
         * Same check-then-update-or-insert as the binary variant, but binds the value as text. An
         * insert counts as a success only when executeInsert returns a positive row id.
         */
        protected boolean addKeyValuePair(String key, String value) {
            boolean results;
            SQLiteDatabase db = getWritableDatabase();
            assert db != null;

            try {
                // First check to see if the key exists
                if (keyExists(db, key)) {
                    // Need to perform an update
                    results = updateKeyValuePair(db, key, value);
                }
                else {
                    // Perform an insert
                    if (insertKeyValuePair(db, key, value) > 0) {
                        results = true;
                    }
                    else {
                        // insert failed
                        results = false;
                    }
                }
            }
            finally {
                // Balances getWritableDatabase.
                close();
            }

            return results;
        }

        /**
         * Reads the first matching value with simpleQueryForString. Any SQLiteException is logged
         * and leaves the result null, and the finally close balances getReadableDatabase.
         */
        protected String getKeyValue(String key) {
            String results = null;

            try {
                StringBuilder sql = new StringBuilder("SELECT value from ");
                sql.append(mTableName).append(" WHERE key=? LIMIT 1");
                SQLiteDatabase db = getReadableDatabase();
                assert db != null;
                SQLiteStatement stmt = db.compileStatement(sql.toString());
                try {
                    stmt.bindString(1, key);
                    Debug.LogSQLQueries(TAG, stmt.toString());
                    results = stmt.simpleQueryForString();
                } finally {
                    stmt.close();
                }
            }
            catch (SQLiteException ex) {
                Log.d(TAG, "SQLite exception: " + ex.toString());
            }
            finally {
                close();
            }

            return results;
        }
    }
}
