/*
 * Stores byte-array values under unique string keys in one table, one row per key. The adapter
 * methods cast mDBHelper to the helper built by createDatabaseHelper, so init must run first. Each
 * helper method takes the shared connection and closes it in a finally block, keeping the open
 * count balanced. The typed getters decode the stored bytes and return null or 0 when the key is
 * missing.
 */
package com.ralrerix.android.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ralrerix.android.utils.Debug;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Simple key-value MstrDB. Keys are strings and values are binary data
 *
 */
public class KeyBinaryValueDBAdapter extends DBAdapter {

    protected static final String TAG = "MSTR KeyValueDB";

    protected static final String DATABASE_TABLE = "keyvaluedata";
    protected static final int DATABASE_VERSION = 1;
    /**
     * key is the primary key, so each key appears at most once; value may not be NULL.
     */
    private static final String TABLE_CREATE =
            "create table if not exists "+DATABASE_TABLE+" (key text primary key not null, value blob not null );";

    public KeyBinaryValueDBAdapter(Context ctx, String dbName) {
        super(ctx, dbName, DATABASE_TABLE, DATABASE_VERSION, TABLE_CREATE);
    }

    public void addKeyValuePair(String key, byte[] value) {
        ((KeyBinaryValueDBHelper) mDBHelper).addKeyValuePair(key, value);
    }

    public byte[] getKeyValue(String key) {
        return ((KeyBinaryValueDBHelper) mDBHelper).getKeyValue(key);
    }

    public String getKeyValueAsString(String key) {
        byte[] byteValue = getKeyValue(key);
        // Decodes with the platform default charset, so the bytes should have been written with
        // the same charset.
        return byteValue != null ? new String(byteValue) : null;
    }

    public int getKeyValueAsInt(String key) {
        byte[] byteValue = getKeyValue(key);
        // ByteBuffer reads big-endian, so bytes {0,0,1,0} give 256. The value needs at least 4
        // bytes, and a missing key returns 0, the same as a stored zero.
        return byteValue != null ? ByteBuffer.wrap(byteValue).getInt() : 0;
    }

    public long getKeyValueAsLong(String key) {
        byte[] byteValue = getKeyValue(key);
        // Same as the int form, but reads 8 big-endian bytes.
        return byteValue != null ? ByteBuffer.wrap(byteValue).getLong() : 0;
    }

    public Set<String> getKeys() {
        return ((KeyBinaryValueDBHelper) mDBHelper).getKeys();
    }

    @Override
    protected DatabaseHelper createDatabaseHelper(Context ctx, String dbName, String tableName, int dbVersion, String createSql, String password) {
        return new KeyBinaryValueDBHelper(ctx, dbName, tableName, dbVersion, createSql, password);
    }

    protected static class KeyBinaryValueDBHelper extends DatabaseHelper {

        KeyBinaryValueDBHelper(Context context, String dbName, String tableName, int dbVersion, String createSql, String password) {
            super(context, dbName, tableName, dbVersion, createSql, password);
        }

        private boolean keyExists(SQLiteDatabase db, String key) {
            // With key as the primary key, the count is 0 or 1.
            String sql = "SELECT COUNT(*) FROM " + mTableName + " WHERE key=?";
            SQLiteStatement stmt = db.compileStatement(sql);
            try {
                stmt.bindString(1, key);
                return stmt.simpleQueryForLong() > 0;
            } finally {
                stmt.close();
            }
        }

        private boolean updateKeyValuePair(SQLiteDatabase db, String key, byte[] value) {
            StringBuilder sql = new StringBuilder("UPDATE ");
            sql.append(mTableName).append(" SET value=? WHERE key=?");

            SQLiteStatement stmt = db.compileStatement(sql.toString());
            try {
                stmt.bindBlob(1, value);
                stmt.bindString(2, key);
                Debug.LogSQLQueries(TAG, stmt.toString());
                stmt.execute();
            } finally {
                stmt.close();
            }

            // The number of changed rows is not read; true means only that execute did not throw.
            return true;
        }

        private long insertKeyValuePair(SQLiteDatabase db, String key, byte[] value) {
            StringBuilder sql = new StringBuilder("INSERT INTO ");
            sql.append(mTableName).append("(key,value) VALUES (?,?)");

            long results;
            SQLiteStatement stmt = db.compileStatement(sql.toString());
            try {
                stmt.bindString(1, key);
                stmt.bindBlob(2, value);
                Debug.LogSQLQueries(TAG, stmt.toString());
                results = stmt.executeInsert();
            } finally {
                stmt.close();
            }

            return results;
        }

        /**
         * Checks for the key first, then updates the existing row or inserts a new one. An update
         * reports true unless it throws. An insert reports true only when executeInsert returns a
         * positive row id; SQLite gives the first row of a table id 1.
         */
        protected boolean addKeyValuePair(String key, byte[] value) {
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
            } finally {
                // Balances getWritableDatabase, also when an exception is thrown.
                close();
            }

            return results;
        }

        protected byte[] getKeyValue(String key) {
            byte[] results = null;

            try {
                SQLiteDatabase db = getReadableDatabase();
                assert db != null;
                // LIMIT 1 is appended to the selection, so it ends up after the WHERE clause of
                // the generated query. A missing key or an SQLiteException leaves results null.
                Cursor cur = db.query(mTableName, new String[]{"value"}, "key=? LIMIT 1", new String[]{key}, null, null, null);
                if (cur.moveToFirst()) {
                    results = cur.getBlob(0);
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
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

        /**
         * Collects every key into a set. An empty table yields an empty set, because moveToFirst
         * leaves an empty cursor after its last row. SQLiteException is not caught here and
         * reaches the caller, but close still runs.
         */
        protected Set<String> getKeys() {
            Set<String> ret = new HashSet<String>();

            try {
                SQLiteDatabase db = getReadableDatabase();
                assert db != null;
                Cursor cur = db.query(mTableName, new String[]{"key"}, null, null, null, null, null);
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    ret.add(cur.getString(0));
                    cur.moveToNext();
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            finally {
                close();
            }

            return ret;
        }
    }
}
