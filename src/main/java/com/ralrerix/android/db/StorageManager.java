/*
 * Owns the ResSetOpenHelper and hands out ResSetDbStore instances on its writable database, one
 * per project id. removeProjectCaches deletes a project's root Entry row, and the delete trigger
 * created with the schema removes that row's Data values and its direct child entries. openCursor
 * lets each store keep one cursor per query and rerun it with new arguments.
 */
package com.ralrerix.android.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class StorageManager {
    private ResSetOpenHelper helper;
    private SQLiteStatement mRemoveNodeStmt;

    private static final String TAG = "MSTR StorageManager";

	// Remove project caches
    private static final String REMOVE_NODE_SQL = "DELETE FROM " + ResSetOpenHelper.INDEX_TABLE_NAME 
		                + " WHERE key = ? AND parent = -1"; 
    
    public StorageManager(Context ctx) {
        helper = new ResSetOpenHelper(ctx);
    }
    
    public void close() {
    	helper.close();
    }
    
    public ResSetDbStore getResSetStore(String projId) {
    	// Each call builds a new store, which creates the project root entry if it is missing.
    	return new ResSetDbStore(helper.getWritableDatabase(), projId);
    }

    public void clear() {
        helper.clear();
    }
	
	public void removeProjectCaches(String projId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        
        try {
			if (null == mRemoveNodeStmt) {
				mRemoveNodeStmt =  db.compileStatement(REMOVE_NODE_SQL);
			}
			
			mRemoveNodeStmt.bindString(1, projId);
			// Only root entries have parent -1, so only the project's root row is deleted
			// directly.
			mRemoveNodeStmt.execute();
			mRemoveNodeStmt.clearBindings();
			
            db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Log.d(TAG, ex.toString() + ", sql=" + REMOVE_NODE_SQL);
		} finally {
            db.endTransaction();
            // The statement is released after each call, so the next
            // call recompiles it.
            if (null != mRemoveNodeStmt) {
                mRemoveNodeStmt.close();
                mRemoveNodeStmt = null;
            }
		}
		
	}
	
	public static SQLiteCursor openCursor (SQLiteDatabase db, SQLiteCursor cursor, String sql, String[] args) {
		// The first call runs the query; later calls rebind the arguments and requery the same
		// cursor, so callers must keep the returned cursor and pass it back.
		if (null == cursor) cursor = (SQLiteCursor)db.rawQuery(sql, args);
		else {
			cursor.setSelectionArguments(args);
			cursor.requery();
		}
		return cursor;
	}

}
