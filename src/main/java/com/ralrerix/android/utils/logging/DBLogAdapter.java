/*
 * Stores log entries in the "log" table of a SQLCipher database named log.db. A cached row count
 * is loaded once at init and bumped by every insert. After each insert that count is checked
 * against the "mls" setting, and the oldest rows are deleted when it grows too far past that
 * limit. Reads return entries newest first by timestamp, as DBLogItem objects.
 */
package com.ralrerix.android.utils.logging;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.common.primitives.Ints;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.DBAdapter;
import com.ralrerix.android.db.MstrDBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DBLogAdapter extends DBAdapter{
    private final static String DATABASE_NAME = "log.db";
    private final static int DATABASE_VERSION = 3;

    private final static String COMMA_SEP = ",";
    /**
     * The _ID column autoincrements, so ascending ids follow insertion order, which the pruning
     * SQL relies on.
     */
    private final static String SQL_CREATE_ENTRIES =
            "create table if not exists " + DBLogContract.LogEntry.TABLE_NAME + " (" +
                    DBLogContract.LogEntry._ID + " integer primary key autoincrement"+COMMA_SEP +
                    DBLogContract.LogEntry.COLUMN_NAME_LEVEL + " integer" + COMMA_SEP +
                    DBLogContract.LogEntry.COLUMN_NAME_TIMESTAMP + " long" + COMMA_SEP +
                    DBLogContract.LogEntry.COLUMN_NAME_TAG + " text" + COMMA_SEP +
                    DBLogContract.LogEntry.COLUMN_NAME_CLASS + " text" + COMMA_SEP +
                    DBLogContract.LogEntry.COLUMN_NAME_METHOD + " text" + COMMA_SEP +
                    DBLogContract.LogEntry.COLUMN_NAME_STACK + " text" + COMMA_SEP +
                    DBLogContract.LogEntry.COLUMN_NAME_MESSAGE + " text" +
                    " )";

    /**
     * Row count kept in memory so that each insert does not have to count the table; it is
     * reloaded from the table after each prune.
     */
    private AtomicInteger count = new AtomicInteger(0);

    public DBLogAdapter(Context ctx){
        super(ctx, DATABASE_NAME, DBLogContract.LogEntry.TABLE_NAME, DATABASE_VERSION, SQL_CREATE_ENTRIES);
    }

    /**
     * Deletes the removedSize rows with the lowest ids, that is, the oldest inserted.
     */
    private String buildDeleteSQL(int removedSize){
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ");
        sb.append(DBLogContract.LogEntry.TABLE_NAME);
        sb.append(" where ");
        sb.append(DBLogContract.LogEntry._ID); sb.append(" in");
        sb.append(" (");
        sb.append("select "); sb.append(DBLogContract.LogEntry._ID);
        sb.append(" from "); sb.append(DBLogContract.LogEntry.TABLE_NAME);
        sb.append(" order by "); sb.append(DBLogContract.LogEntry._ID);
        sb.append(" LIMIT "); sb.append(removedSize);
        sb.append(" )");
        return sb.toString();
    }

    /**
     * The count can only be read once the base class has set up mDBHelper.
     */
    @Override
    public void init(MstrDBManager dbMgr, String password){
        super.init(dbMgr, password);
        setLoggingCount();
    }

    /**
     * Counts rows by querying every id and using the cursor size. On a SQLiteException the
     * previous count is kept.
     */
    private void setLoggingCount(){
        Cursor c = null;
        try{
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            c = db.query(DBLogContract.LogEntry.TABLE_NAME, new String[]{DBLogContract.LogEntry._ID}, null, null,null, null, null);
            count.set(c.getCount());
        }catch(SQLiteException ex){
            Log.e("Test", "get logging count failed", ex);
        }finally {
            if(c != null){
                c.close();
            }
        }
    }

    /**
     * Supplies the helper subclass, which passes everything to the base DatabaseHelper unchanged.
     */
    @Override
    protected DatabaseHelper createDatabaseHelper(Context ctx, String name, String table, int dbVersion, String createTableStr, String cipherPassword){
        return new DBLogDatabaseHelper(ctx, name, table, dbVersion, createTableStr, cipherPassword);
    }

    private static class DBLogDatabaseHelper extends DatabaseHelper{
        protected DBLogDatabaseHelper(Context ctx, String name, String tableName, int dbVersion, String createTableStr, String cipherPassword) {
            super(ctx, name, tableName, dbVersion, createTableStr, cipherPassword);
        }
    }

    public void insert(int level, long time, String msg, String tag){
        this.insert(level, time, msg, tag, null, null, null);
    }

    /**
     * Null class, method and stack values are stored as empty strings; message and tag go in as
     * given. Every insert is followed by a pruning check.
     */
    public void insert(int level, long time, String msg, String tag, String className, String methodName, String stackTrace){
        ContentValues cv = new ContentValues();
        cv.put(DBLogContract.LogEntry.COLUMN_NAME_LEVEL, level);
        cv.put(DBLogContract.LogEntry.COLUMN_NAME_TIMESTAMP, time);
        cv.put(DBLogContract.LogEntry.COLUMN_NAME_MESSAGE, msg);
        cv.put(DBLogContract.LogEntry.COLUMN_NAME_TAG, tag);
        cv.put(DBLogContract.LogEntry.COLUMN_NAME_CLASS, className == null ? "" : className);
        cv.put(DBLogContract.LogEntry.COLUMN_NAME_METHOD, methodName == null ? "" : methodName);

        if(stackTrace == null){
            cv.put(DBLogContract.LogEntry.COLUMN_NAME_STACK, "");
        }else{
            cv.put(DBLogContract.LogEntry.COLUMN_NAME_STACK, stackTrace);
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.insert(DBLogContract.LogEntry.TABLE_NAME, null, cv);
        clearLogIfNeeded();
    }

    /**
     * The limit is 50 unless the app config gives an "mls" value. Slack is mls clamped to 50..500,
     * and pruning starts only when the count goes above mls plus that slack. Example: with mls 50
     * the slack is 50, so the 101st row triggers deleting 51 rows, leaving 50. With mls 1000 the
     * slack is 500, so pruning happens at 1501 rows, back down to 1000.
     */
    public void clearLogIfNeeded(){
        // Counted before the check so that the row just inserted is included.
        count.incrementAndGet();

        int mls = 50;

        if( MstrApplication.getInstance() != null && MstrApplication.getInstance().getConfigObject() != null){
            mls = MstrApplication.getInstance().getConfigObject().getGeneralSettingsObj().getIntegerSetting("mls").getValue();
        }

        int overheadSize = Ints.min(Ints.max(50, mls), 500);

        if(count.get() > mls + overheadSize) {
            int removedSize = count.get() - mls;
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            db.execSQL(buildDeleteSQL(removedSize));
            // Reloads the count from the table rather than subtracting, so it matches whatever the
            // delete removed.
            setLoggingCount();
        }
    }

    /**
     * Returns up to maxLogCount entries, newest timestamp first. The stored int level is turned
     * back into a DBLogLevel by DBLogItem.setLevel(int). A SQLiteException returns whatever was
     * read so far, possibly an empty list.
     */
    public List<DBLogItem> query(int maxLogCount){
        List<DBLogItem> logs = new ArrayList<DBLogItem>();
        String cols[] = new String[]{
                DBLogContract.LogEntry.COLUMN_NAME_LEVEL,
                DBLogContract.LogEntry.COLUMN_NAME_MESSAGE,
                DBLogContract.LogEntry.COLUMN_NAME_TIMESTAMP,
                DBLogContract.LogEntry.COLUMN_NAME_TAG,
                DBLogContract.LogEntry.COLUMN_NAME_CLASS,
                DBLogContract.LogEntry.COLUMN_NAME_METHOD,
                DBLogContract.LogEntry.COLUMN_NAME_STACK
        };
        String sortOrder = DBLogContract.LogEntry.COLUMN_NAME_TIMESTAMP + " DESC";
        String limit = String.valueOf(maxLogCount);
        Cursor c = null;
        try{
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            c = db.query(DBLogContract.LogEntry.TABLE_NAME,
                    cols,
                    null,
                    null, null, null, sortOrder, limit);

            if(c != null && c.moveToFirst()){
                // add element
                do{
                    DBLogItem item = new DBLogItem();
                    item.setLevel(c.getInt(c.getColumnIndex(DBLogContract.LogEntry.COLUMN_NAME_LEVEL)));
                    item.setMessage(c.getString(c.getColumnIndex(DBLogContract.LogEntry.COLUMN_NAME_MESSAGE)));
                    item.setTime(c.getLong(c.getColumnIndex(DBLogContract.LogEntry.COLUMN_NAME_TIMESTAMP)));
                    item.setTag(c.getString(c.getColumnIndex(DBLogContract.LogEntry.COLUMN_NAME_TAG)));
                    item.setClassName(c.getString(c.getColumnIndex(DBLogContract.LogEntry.COLUMN_NAME_CLASS)));
                    item.setMethodName(c.getString(c.getColumnIndex(DBLogContract.LogEntry.COLUMN_NAME_METHOD)));
                    item.setThrown(c.getString(c.getColumnIndex(DBLogContract.LogEntry.COLUMN_NAME_STACK)));
                    logs.add(item);
                }while (c.moveToNext());
            }
        }catch(SQLiteException ex){
            //do nothing
        }finally {
            if(c != null){
                c.close();
            }
        }

        return logs;
    }

    /**
     * Removes every row in one delete.
     */
    public void clear(){
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete(DBLogContract.LogEntry.TABLE_NAME, null, null);
    }
}
