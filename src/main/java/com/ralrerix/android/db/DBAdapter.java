/*
 * Wraps one SQLCipher database file and its helper. A subclass supplies the helper through
 * createDatabaseHelper, init builds it with the password, and every later read, write, open or
 * close goes through that helper. The helper counts opens and closes on one shared connection, so
 * each getWritableDatabase or getReadableDatabase call must be matched by one close, or the file
 * stays open. A passcode change either rekeys the file in place or exports it through an attached
 * temp file that then replaces the original; the helper then keeps the new passcode for its next
 * open.
 */
package com.ralrerix.android.db;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.utils.Debug;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * The constructor only records settings; nothing can be read or written until init has created
 * mDBHelper.
 */
public abstract class DBAdapter {
    protected static final String DB_PATH_PREFIX = "/data/data/";
    protected static final String DB_PATH_SUFFIX = "/databases/";
    protected static final String TEMP_DB_NAME_SUFFIX = "-temp";
    private static final String TAG = "MSTR DBAdapter";

    protected Context mContext = null;
    protected String mDBName = "";
    protected String mTableName = "";
    protected int mDatabaseVersion;
    protected String mCreateSql;
    protected DatabaseHelper mDBHelper = null;
    protected MstrDBManager mDBManager;
    protected String databaseFolderPath = null;

    protected DBAdapter(Context ctx, String dbName, String tableName, int dbVersion, String createSql) {
        mContext = ctx;
        mDBName = dbName;
        mTableName = tableName;
        mDatabaseVersion = dbVersion;
        mCreateSql = createSql;
    }

    /**
     * Builds the helper without opening the file; the first call that asks the helper for a
     * database opens it. Calling init again replaces the helper, along with the open count held by
     * the old one.
     */
    public void init(MstrDBManager dbMgr, String password) {
        mDBManager = dbMgr;
        mDBHelper = createDatabaseHelper(mContext, mDBName, mTableName, mDatabaseVersion, mCreateSql, password);
    }

    /**
     * Open the database through the helper, if one has been initialized.
     * @return self
     */
    public DBAdapter open() throws SQLiteException {
        // Each open adds one to the helper's open count, so it must be matched by one close before
        // the file is released.
        if (mDBHelper != null) {
            mDBHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Close the database through the helper, if one has been initialized.
     * @return self
     */
    public DBAdapter close() {
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        return this;
    }

    public String getDatabasePath() {
        return mContext.getDatabasePath(mDBName).getAbsolutePath();
    }

    /**
     * Cuts the file name off the full path and caches what is left. For example,
     * ".../databases/prefs" with name "prefs" gives ".../databases/".
     */
    public String getDatabaseFolder() {
        if (databaseFolderPath == null) {
            String path = mContext.getDatabasePath(mDBName).getAbsolutePath();
            databaseFolderPath = path.substring(0, path.lastIndexOf(mDBName));
        }
        return databaseFolderPath;
    }

    public boolean databaseFileExists() {
        File dbFile = mContext.getDatabasePath(mDBName);
        return dbFile.exists();
    }

    public String getPassword() {
        return mDBHelper != null ? mDBHelper.getPassword() : null;
    }

    /**
     * Drops the whole helper, not just the password. Afterwards open and close do nothing and
     * getPassword returns null until init runs again.
     */
    public void clearPassword() {
        mDBHelper = null;
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal: it's becomes it''s.
     * A null value becomes the text "null" through String.valueOf.
     */
    private static String escapeQuotes(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Deletes any existing target file, attaches this adapter's path to the plaintext connection
     * under the given key, copies schema and data into it with sqlcipher_export, then deletes the
     * plaintext file. The finally block balances plaintextDb's getWritableDatabase call, even when
     * the export fails.
     */
    public void encrypt(DBAdapter plaintextDb, String password) throws SQLiteException {
        try {
            String edbPath = getDatabasePath();
            File edbFile = new File(edbPath);
            edbFile.delete();

            SQLiteDatabase db = plaintextDb.mDBHelper.getWritableDatabase();
            assert db != null;
            db.rawExecSQL("ATTACH DATABASE '" + edbPath + "' AS encrypted KEY '" +
                    escapeQuotes(password) + "';");
            db.rawExecSQL("SELECT sqlcipher_export('encrypted');");
            db.rawExecSQL("DETACH DATABASE encrypted;");

            // Remove the plaintext database
            File plaintextDBFile = new File(plaintextDb.getDatabasePath());
            plaintextDBFile.delete();
        }
        catch (SQLiteException ex) {
            Log.d(TAG, "SQLite exception: " + ex.toString());
            throw ex;
        }
        finally {
            plaintextDb.close();
        }
    }

    public boolean passwordValid() {
        return mDBHelper.passwordValid();
    }

    /**
     * The current passcode chooses the path. If it is empty, the plaintext file is exported to an
     * encrypted copy; if the new passcode is empty, the encrypted file is exported to plaintext;
     * otherwise the key is changed in place. The helper stores newPasscode only after the chosen
     * path returns without throwing.
     */
    public void changePasscode(String newPasscode) {
        if ("".equals(mDBHelper.getPassword())) {
            // Encryption of a plaintext database
            try {
                changeDBEncryption(true, newPasscode);
            }
            catch (SQLiteException ex) {
                Log.d(TAG, "SQLite exception: " + ex.toString());
                throw ex;
            }
        }
        else if (newPasscode.equals("")) {
            // Remove the encryption
            changeDBEncryption(false, newPasscode);
        }
        else {
            // Re-encryption of an encrypted database
            mDBHelper.rekey(newPasscode);
        }
        mDBHelper.changePasscode(newPasscode);
    }

    /**
     * Exports the open database into a temp file in the same folder, named after the database plus
     * "-temp" (for example "prefs-temp"). The temp file is attached under the schema name
     * "encrypted" or "plaintext" with keyString as its key. The original file is then deleted and
     * the temp file renamed into its place, so later opens with the new passcode see the converted
     * file.
     */
    protected void changeDBEncryption(boolean encrypting, String keyString) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        assert db != null;
        String tempDBName = mDBName + TEMP_DB_NAME_SUFFIX;
        String tempDBPath = getDatabaseFolder() + tempDBName;
        String schema;
        if (encrypting) {
            schema = "encrypted";
        }
        else {
            schema = "plaintext";
        }

        try {
            db.rawExecSQL("ATTACH DATABASE '" + tempDBPath + "' AS " + schema + " KEY '" +
                    escapeQuotes(keyString) + "';");
            db.rawExecSQL("SELECT sqlcipher_export('" + schema + "');");
            db.rawExecSQL("DETACH DATABASE " + schema + ";");
        }
        finally {
            // Runs before the files are swapped; the helper releases the connection only if this
            // was its last outstanding open.
            mDBHelper.close();
        }

        // Delete the original database
        File plaintextDBFile = new File(getDatabasePath());
        plaintextDBFile.delete();

        // Rename the temp database to become the permanent one
        File tempDBFile = new File(tempDBPath);
        tempDBFile.renameTo(plaintextDBFile);
    }

    protected abstract DatabaseHelper createDatabaseHelper(Context ctx, String dbName, String tableName, int dbVersion, String createSql, String password);

    /**
     * Keeps one connection per helper. It is opened with mPassword on the first request and shared
     * by every later request until matching close calls bring the count back to zero.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        protected String mTableName = "";
        protected String mCreateSql = "";
        protected Context mContext = null;
        protected String mPassword = null;
        protected SQLiteDatabase mWriteDB = null;
        /**
         * Number of unmatched getWritableDatabase or getReadableDatabase calls; only the call that
         * moves it from 0 to 1 opens the file.
         */
        protected AtomicInteger mWriteCount = new AtomicInteger(0);

        protected DatabaseHelper(Context ctx, String dbName, String tableName, int dbVersion, String createSql, String password) {
            super(ctx, dbName, null, dbVersion, new SQLCipherV3Helper(ctx));
            mContext = ctx;
            mTableName = tableName;
            mCreateSql = createSql;
            mPassword = password;
        }

        /**
         * Synchronized with close so concurrent callers see the count and mWriteDB change
         * together. For example, open() followed by addKeyValuePair raises the count to 2, and
         * both get the same mWriteDB.
         */
        public synchronized SQLiteDatabase getWritableDatabase() {
            mWriteCount.incrementAndGet();
            if (mWriteCount.intValue() == 1) {
                // Opening new database
                mWriteDB = getWritableDatabase(mPassword);
            }
            return mWriteDB;
        }

        /**
         * Reads share the writable connection and its count, so each read must also be followed by
         * close.
         */
        public synchronized SQLiteDatabase getReadableDatabase() {
            return getWritableDatabase();
        }

        @Override
        public synchronized void close() {
            mWriteCount.decrementAndGet();
            if(mWriteCount.intValue() == 0) {
                super.close();
            }
        }

        public String getPassword() {
            return mPassword;
        }

        public void changePasscode(String newPasscode) {
            // Save the new passcode for the next getWritableDatabase() call
            mPassword = newPasscode;
        }
        @Override
        public void  onCreate(SQLiteDatabase db) {
            if (!mCreateSql.equals("")) {
                db.execSQL(mCreateSql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debug.LogConfiguration(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + mTableName);
            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Do nothing
        }

        /**
         * Changes the key of the open encrypted file in place. Errors are logged and rethrown,
         * so changePasscode does not store the new passcode.
         */
        private void rekey(String newPasscode) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                assert db != null;
                Debug.LogSQLQueries(TAG, "PRAGMA rekey = '****'");
                db.execSQL("PRAGMA rekey = '" + escapeQuotes(newPasscode) + "'");
            }
            catch (SQLiteException ex) {
                Log.d(TAG, "SQLite Exception: " + ex.getMessage());
                throw ex;
            }
            finally {
                close();
            }
        }

        /**
         * Opens with the stored password and reads sqlite_master. With a wrong key SQLCipher
         * cannot decrypt the file, so the open or the read throws SQLiteException, which maps to
         * false. The count is raised before the open is tried, so the finally close keeps it
         * balanced even when opening fails.
         */
        public boolean passwordValid() {
            boolean result = false;
            try {
                SQLiteDatabase db = getReadableDatabase();
                assert  db != null;
                String sql = "SELECT count(*) FROM sqlite_master";
                Debug.LogSQLQueries(TAG, sql);
                SQLiteStatement stmt = db.compileStatement(sql);
                try {
                    stmt.simpleQueryForLong();
                }
                finally {
                    stmt.close();
                }
                result = true;
            }
            catch(SQLiteException ex) {
                Log.d(TAG, "SQLite Exception: " + ex.getMessage());
                return false;
            }
            finally {
                close();
            }
            return result;
        }
    }

}
