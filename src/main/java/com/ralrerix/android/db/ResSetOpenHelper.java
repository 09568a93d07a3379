package com.ralrerix.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This creates/opens the database.
 */
public class ResSetOpenHelper extends SQLiteOpenHelper {
    
    private static final String TAG = "MSTR ResSetOpenHelper";

    private static final String DB_NAME = "mstrResSet";
    public static final String 
	    INDEX_TABLE_NAME = "Entry",
	    DATA_TABLE_NAME = "Data";
    
    private static final int DB_VERSION = 1;

    public ResSetOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates tables:
     * CREATE TABLE [Entry] (
     *    parent integer, 
     *    key text not null, 
     *    level integer, 
     *    child integer, 
     *    primary key (parent, key)
     * ); 
     * CREATE TABLE [Data] (
     *    parent integer,
     *    name text not null,
     *    value text not null,
     *    primary key (parent, name)
     * ); 
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.beginTransaction();
    	
    	try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + INDEX_TABLE_NAME + "(parent integer, key text not null, level integer, child integer, primary key (parent, key)); ");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DATA_TABLE_NAME + "(parent integer, name text not null, value text not null, primary key (parent, name)); ");
			// Deleting an entry also deletes its values and the entries whose parent is its rowid.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS onDeleteNode BEFORE DELETE ON " + INDEX_TABLE_NAME + " FOR EACH ROW BEGIN DELETE FROM " + DATA_TABLE_NAME + " WHERE parent = OLD.rowid; DELETE FROM " + INDEX_TABLE_NAME + " WHERE parent = OLD.rowid; END");
					
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		} finally {
			db.endTransaction();
		}
		
    }


    /**
     * Drops and recreates the tables on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drops the tables, then recreates them; the trigger goes with the Entry table.
        Log.w("CacheStore", "Upgrading database, this will drop tables and recreate.");
        dropTables(db);
        onCreate(db);
    }
    
    private void dropTables(SQLiteDatabase db) {
    	db.beginTransaction();
    	
    	try {
			db.execSQL("DROP TABLE IF EXISTS " + INDEX_TABLE_NAME + ";");
			db.execSQL("DROP TABLE IF EXISTS " + DATA_TABLE_NAME + ";");
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		} finally {
			db.endTransaction();
		}
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
    }
    
	/**
	 * Drops the tables, then recreates them empty along with the trigger.
	 */
	public void clear() {
		dropTables(getWritableDatabase());
		onCreate(getWritableDatabase());
	}

}
