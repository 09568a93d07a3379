/*
 * Stores the app's configuration and small preference values as typed rows in one "configuration"
 * table, where each row holds a data text and a type key. The nested helper reads single values by
 * type and upserts them: it updates when a row of that type exists and inserts otherwise. The
 * adapter wraps these in query helpers that close the database helper after each call. The parsed
 * configuration is cached in mConfig under the object's lock and set back to null whenever the
 * stored configuration changes, so the next read reloads it. When settings say credentials must
 * never be persisted, credential fields are stripped before saving, kept in memory, and merged
 * back on the next load.
 */
package com.ralrerix.android.db;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileConnectivitySettings;
import com.ralrerix.android.model.config.MobileGeneralSettings;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.utils.Base64Harder;
import com.ralrerix.android.utils.Debug;

import java.util.ArrayList;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreferencesDBAdapter extends DBAdapter {
	// Keys & Types for values stored in the DATABASE_TABLE.
	protected static final String DATATYPE_CONFIG = "config";
	/**
	 * Holds a long value, read and written only through getConfigTimestamp and setConfigTimestamp.
	 */
	protected static final String DATATYPE_CONFIG_LAST_CHECK = "configVersion";
	protected static final String DATATYPE_CONFIG_URL = "configURL";
	/**
	 * The newConfig and newConfigUrl rows hold a staged replacement configuration, which
	 * updateConfigIfNewerExists installs and then deletes through clearNewConfig.
	 */
	protected static final String DATATYPE_NEW_CONFIG = "newConfig";
	protected static final String DATATYPE_NEW_CONFIG_URL = "newConfigUrl";
	protected static final String DATATYPE_DPC_LAST_SET_TS = "dpcLastSetTS";
	protected static final String DATATYPE_PREVIOUS_DPCS = "previousDPCs";
	protected static final String DATATYPE_BINARY_MODE = "binMode";   // If this key is false, then the application will revert back to using ASCII
	/**
	 * loadBinaryMode compares the stored value to this constant, so any other stored number reads
	 * as ASCII mode.
	 */
	protected static final long DEFAULT_BINARY_MODE_SETTING = 1L;	// Use long int values for SQLiteStatement methods.
	// Credentials stripped from the last saved configuration; merged back in when the configuration is loaded.
	protected JSONObject lastSavedCredentials;
	/**
	 * Cached parse of the stored configuration. Null means getConfiguration reloads it from the
	 * database on next use, so every write to the stored configuration resets this field.
	 */
	protected MobileConfig mConfig;
	protected static final String TAG = "MSTR DBAdapter";
	protected static final String DATABASE_TABLE = "configuration";
	protected static final int DATABASE_VERSION = 5;
	/**
	 * Keys of the credential snapshot built by removeCredentials. merge looks each key up in the
	 * configuration's connectivity JSON with get(), so these keys must also exist there or the
	 * merge throws.
	 */
	private static final String PROJECT_CREDS = "pc";
	private static final String PROJECT_LIST = "pl";
	private static final String SERVER_LIST = "wsl";
	private static final String SERVER_CREDS = "wsc";
	private static final String DEFAULT_SERVER_CREDS = "wsdc";
	private static final String DEFAULT_PROJECT_CREDS = "pdc";
	/**
	 * Written into the configuration JSON each time getConfiguration loads it, and on the cached
	 * config by setTaskServletName.
	 */
	protected String taskServletName = "taskProc";
	/**
	 * Changed only by setBinaryMode; loadBinaryMode reports the stored value without assigning it
	 * here.
	 */
	protected boolean mUseBinaryFormat = true;
	/**
	 * The type column is not unique, so every single-value read orders by id and takes the first
	 * row, which is the oldest one of that type.
	 */
	private static final String TABLE_CREATE = "create table if not exists "+DATABASE_TABLE+" (id" +
											   " integer primary key autoincrement," +
											   " data text not null," +
											   " type text not null );";
	
	/**
	 * isDemoConfig also treats any configuration whose id equals one of these eight entries as a
	 * default configuration.
	 */
	private static String[] oldConfigs = new String[8];
	static {
		// IDs of older default (demo) configurations.
		oldConfigs[0] = "61cdac81-380b-4f78-8dae-9e45e8d469f3";
		oldConfigs[1] = "830b5df9-7d95-4ee1-a80d-02e910c12099";
		oldConfigs[2] = "04d8a6ce-bcd6-40fe-9f8c-ab5c8cc19cd5";
		oldConfigs[3] = "cdff9bc8-ece2-44b5-9e19-a798d31aea95";
		oldConfigs[4] = "f0e0bd61-1412-4e8d-b7ae-bea38d799ea6";
		oldConfigs[5] = "b2bf3638-b223-44e4-b158-edad3ab69845";
		oldConfigs[6] = "1b923139-2e9e-4092-ad4c-f3928df93a5b";
		oldConfigs[7] = "d034877e-ab8d-46c9-8a72-4ca3e0f81e69";
	}
	
	/**
	 * Holds the table-level read and write operations; every adapter method casts mDBHelper to
	 * this type, which createDatabaseHelper guarantees.
	 */
	protected static class PreferencesDatabaseHelper extends DBAdapter.DatabaseHelper {
		PreferencesDatabaseHelper(Context context, String dbName, String tableName, int dbVersion, String createSql, String _password) {
			super(context, dbName, tableName, dbVersion, createSql, _password);
		}
		
		
		/**
		 * Counts rows of the type and returns true when there is at least one; callers use it to
		 * choose between update and insert.
		 */
		private boolean dataAlreadyExists(SQLiteDatabase db, String type) {
			String sql = "SELECT COUNT(*) FROM " + mTableName + " WHERE type='" + type + "'";
			SQLiteStatement stmt = db.compileStatement(sql);
			return stmt.simpleQueryForLong() > 0;
		}

		
		/**
		 * Returns null when getConfigurationString yields null, whether no config was read or the
		 * read failed.
		 */
		public MobileConfig getCurrentConfiguration() {
			String configString = getConfigurationString();
			return (null != configString) ? new MobileConfig(configString) : null;
		}
		
		
		/**
		 * Reads the data of the oldest config row. Any SQLiteException is logged and turned into
		 * null, and the finally block closes the helper on every path.
		 */
		public String getConfigurationString() {
			try {
				SQLiteDatabase db = getReadableDatabase();
				if (null == db) {
					return null;
				}	
				final String sql = "SELECT data from " + mTableName + " WHERE type='" + DATATYPE_CONFIG + "' ORDER BY id LIMIT 1";
				SQLiteStatement stmt = db.compileStatement(sql);
				return stmt.simpleQueryForString();
				
			} catch (SQLiteException ex) {
				Log.d(TAG, "SQLite exception retreiving configuration: " + ex.toString());
			} finally {
				close();
			}
			return null;
		}
		
		
		/**
		 * Upserts the staged config, then the URL only when it is non-null. The result reflects
		 * only the last write: if the config insert returns no row id but the URL update runs, the
		 * method returns true.
		 */
		public boolean setNewConfig(String newConfig, String newConfigUrl) {
			boolean results = false;
			SQLiteDatabase db = getWritableDatabase();
   			assert null != db;
   			
			if (dataAlreadyExists(db, DATATYPE_NEW_CONFIG)) {
				
				results = updateStringPreference(db, DATATYPE_NEW_CONFIG, newConfig);

			} else {
				long sqlResults = insertDefaultStringPreference(db, DATATYPE_NEW_CONFIG, newConfig);
				if (sqlResults > 0) {
					results = true;
				} else {
					results = false;
				}
			}
			
			// update new config URL as well
			if (null != newConfigUrl) {
				
				if (dataAlreadyExists(db, DATATYPE_NEW_CONFIG_URL)) {
					
					results = updateStringPreference(db, DATATYPE_NEW_CONFIG_URL, newConfigUrl);
				
				} else {
					
					long sqlResults = insertDefaultStringPreference(db, DATATYPE_NEW_CONFIG_URL, newConfigUrl);
					if (sqlResults > 0) {
						results = true;
					} else {
						results = false;
					}
				}
				
			}
			
			// Closed once after both writes, so both statements share one open database.
			close();
			return results;
		}
		
		
		/**
		 * Updates every row of that type. It returns true whenever execute does not throw, even if
		 * no row matched, so nothing is stored when the row is missing; the upsert callers check
		 * dataAlreadyExists first.
		 */
		protected boolean updateStringPreference(SQLiteDatabase db, String type, String newValue) {
			String sql = "UPDATE " + mTableName + " SET data=? WHERE type='" + type + "'";
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.bindString(1, newValue);
			Debug.LogSQLQueries(TAG, sql);
			stmt.execute();
			return true;
		}
		
		
		/**
		 * Same as updateStringPreference, but the value is bound as a long into the text data
		 * column.
		 */
		protected boolean updateLongPreference(SQLiteDatabase db, String type, long newValue) {
			String sql = "UPDATE " + mTableName + " SET data=? WHERE type='" + type + "'";
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.bindLong(1, newValue);
			Debug.LogSQLQueries(TAG, sql + "; newValue=" + newValue);
			stmt.execute();
			return true;
		}
		
		
		/**
		 * Returns the row id from executeInsert, and callers count an id above zero as success.
		 * The value is bound as a parameter, while the type is written into the SQL text.
		 */
		protected long insertDefaultStringPreference(SQLiteDatabase db, String type, String value) {
			String INSERT = "INSERT INTO " + mTableName + "(data,type) VALUES (?,'"+type+"')";
			SQLiteStatement insertStmt = db.compileStatement(INSERT);
			insertStmt.bindString(1, value);
			Debug.LogSQLQueries(TAG, insertStmt.toString());
			long results = insertStmt.executeInsert();
			return results;
		}
		
		
		/**
		 * Long counterpart of insertDefaultStringPreference, used by setLongPreference.
		 */
		protected long insertDefaultLongPreference(SQLiteDatabase db, String type, long value) {
			String INSERT = "INSERT INTO " + mTableName + "(data,type) VALUES (?,'"+type+"')";
			SQLiteStatement insertStmt = db.compileStatement(INSERT);
			insertStmt.bindLong(1, value);
			Debug.LogSQLQueries(TAG, insertStmt.toString());
			long results = insertStmt.executeInsert();
			return results;
		}
		
		
		/**
		 * Upserts a long preference on its own database handle and closes the helper before
		 * returning.
		 */
		protected boolean setLongPreference(String type, long newValue) {
			boolean results = false;
			SQLiteDatabase db = getWritableDatabase();
   			assert null != db;
			if (dataAlreadyExists(db, type)) {
				
				results = updateLongPreference(db, type, newValue);
				
			} else {
				
				long sqlResults = insertDefaultLongPreference(db, type, newValue);
				if (sqlResults > 0) {
					results = true;
				} else {
					results = false;
				}
			}
			close();
			return results;
		}
		
		
		/**
		 * String counterpart of setLongPreference, used for the previous-DPC list.
		 */
		protected boolean setStringPreference(String type, String newValue) {
			boolean results = false;
			SQLiteDatabase db = getWritableDatabase();
   			assert null != db;
			if (dataAlreadyExists(db, type)) {
				
				results = updateStringPreference(db, type, newValue);
				
			} else {
				
				long sqlResults = insertDefaultStringPreference(db, type, newValue);
				if (sqlResults > 0) {
					results = true;
				} else {
					results = false;
				}
			}
			close();
			return results;
		}
		
		
		/**
		 * Returns 0 when the read throws SQLiteException, so a stored 0 and a failed read look the
		 * same.
		 */
		protected long getLongPreference(String type) {
			long results = 0;
			try {
				SQLiteDatabase db = getReadableDatabase();
				assert null != db;
				String sql = "SELECT data from " + mTableName + " WHERE type='" + type + "' ORDER BY id LIMIT 1";
				SQLiteStatement stmt = db.compileStatement(sql);
				results = stmt.simpleQueryForLong();
			} catch (SQLiteException ex) {
				Log.d(TAG, "SQLite exception: " + ex.toString());
			} finally {
				close();
			}
			return results;
		}
	}

	
	/**
	 * Passes this class's table name, schema version and create statement to the base adapter.
	 */
	public PreferencesDBAdapter(Context ctx, String dbName) {
		super(ctx, dbName, DATABASE_TABLE, DATABASE_VERSION, TABLE_CREATE);
	}
	

	@Override
	public void init(MstrDBManager dbMgr, String password) {
		super.init(dbMgr, password);
	}
	
	
	public boolean useBinaryFormat() {
		return mUseBinaryFormat;
	}
	
	
	/**
	 * Logs the query and reads a single value from the first row. Unlike the helper's getters, it
	 * logs any SQLiteException and then rethrows it, so each caller picks its own fallback value.
	 * The helper is closed in every case.
	 */
	protected String executeQueryForString(String sql) throws SQLiteException {
		String results = "";
		Debug.LogSQLQueries(TAG, sql);
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			assert null != db;
			SQLiteStatement stmt = db.compileStatement(sql);
			results = stmt.simpleQueryForString();
			Debug.LogSQLResults(TAG, results);
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception: " + ex.toString() + ", sql=" + sql);
			throw ex;
		} finally {
			mDBHelper.close();
		}
		return results;
	}

	
	/**
	 * The default of 0 is never returned on failure, because the exception is rethrown after
	 * logging.
	 */
	protected long executeQueryForLong(String sql) throws SQLiteException {
		long results = 0;
		Debug.LogSQLQueries(TAG, sql);
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			assert null != db;
			SQLiteStatement stmt = db.compileStatement(sql);
			results = stmt.simpleQueryForLong();
			Debug.LogSQLResults(TAG, "Results: " + results);		// change to string if we ever use an non-integer results.
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception: " + ex.toString() + ", sql=" + sql);
			throw ex;
		} finally {
			mDBHelper.close();
		}
		return results;
	}
	
	
	/**
	 * Returns true only when execute completes; both exception types are logged and swallowed, so
	 * callers only see false.
	 */
	protected boolean executeQueryReadWrite(String sql) {
		boolean results = false;
		Debug.LogSQLQueries(TAG, sql);
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			assert null != db;
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.execute();
			results = true;
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception: " + ex.toString() + ", sql=" + sql);
		} catch (SQLException ex) {
			Log.d(TAG, "SQLException: " + ex.toString() + ", sql=" + sql);
		} finally {
			mDBHelper.close();
		}
		return results;
	}
	
	
	// By default, we use completeBinary mode but this can be overridden.
	public boolean loadBinaryMode() {
		// Returns true only when the stored value equals 1. A stored 0, or a read failure (which
		// is logged), gives false.
		boolean results = false;
		try {
			long val = executeQueryForLong("SELECT data from " + mTableName + " WHERE type='" + DATATYPE_BINARY_MODE + "' ORDER BY id LIMIT 1");
			results = val == DEFAULT_BINARY_MODE_SETTING; 
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception retreiving configuration: " + ex.toString());
		}
		return results;
	}
	
	
	/**
	 * Sets the in-memory flag before writing and stores true as 1 and false as 0. The write is
	 * update-only, so when no binMode row exists nothing is persisted, yet the method still
	 * returns true.
	 */
	public boolean setBinaryMode(Boolean newValue) {
		mUseBinaryFormat = newValue;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		assert null != db;
		boolean results = ((PreferencesDatabaseHelper)mDBHelper).updateLongPreference(db, DATATYPE_BINARY_MODE, newValue ? 1 : 0);  // use 1 for true mode and 0 for ASCII mode.
		mDBHelper.close();
		return results;
	}
	
	
	/**
	 * Returns an empty string when the read fails.
	 */
	public String getConfigURL() {
		String results = "";
		try {
			results = executeQueryForString("SELECT data from " + mTableName + " WHERE type='" + DATATYPE_CONFIG_URL + "' ORDER BY id LIMIT 1");
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception retreiving mConfig URL: " + ex.toString());
		}
		return results;
	}

	/**
	 * Update-only write, so the configURL row must already exist, for example one created by
	 * restoreDefaultConfiguration.
	 */
	public boolean setConfigURL(String newValue) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		assert null != db;
		
		boolean results = ((PreferencesDatabaseHelper)mDBHelper).updateStringPreference(db, DATATYPE_CONFIG_URL, newValue);
		mDBHelper.close();
		return results;
	}
	
	
	/**
	 * Returns 0 when the read fails.
	 */
	public long getConfigTimestamp() {
		long results = 0;
		try {
			results = executeQueryForLong("SELECT data from " + mTableName + " WHERE type='" + DATATYPE_CONFIG_LAST_CHECK + "' ORDER BY id LIMIT 1");
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception retreiving mConfig timestamp: " + ex.toString());
		}
		return results;
	}
	
	
	public boolean setConfigTimestamp(long newValue) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		assert null != db;
		
		boolean results = ((PreferencesDatabaseHelper)mDBHelper).updateLongPreference(db, DATATYPE_CONFIG_LAST_CHECK, newValue);
		mDBHelper.close();
		return results;
	}
	
	
	/**
	 * The existence check makes a missing staged config return null instead of throwing.
	 * executeQueryForString opens and closes the helper itself, and the finally block closes it
	 * again.
	 */
	public String getNewConfig() {
		String results = null;
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			if (((PreferencesDatabaseHelper)mDBHelper).dataAlreadyExists(db, DATATYPE_NEW_CONFIG)) {
				results = executeQueryForString("SELECT data from " + mTableName + " WHERE type='" + DATATYPE_NEW_CONFIG + "' ORDER BY id LIMIT 1");
			}
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception retreiving mConfig: " + ex.toString());
		} finally {
			mDBHelper.close();
		}
		
		return results;
	}
	

	/**
	 * Returns null on a read failure, unlike getConfigURL, which returns an empty string.
	 */
	public String getNewConfigUrl() {
		String results = null;
		try {		
			results = executeQueryForString("SELECT data from " + mTableName + " WHERE type='" + DATATYPE_NEW_CONFIG_URL + "' ORDER BY id LIMIT 1");
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception retreiving mConfig URL: " + ex.toString());
		}	
		return results;
	}
	

	public boolean setNewConfig(String newConfig, String newConfigUrl) {
		PreferencesDatabaseHelper dbHelper = (PreferencesDatabaseHelper) mDBHelper;
		boolean result = dbHelper.setNewConfig(newConfig, newConfigUrl);
		return result;
	}
	

	/**
	 * The order matters: install the staged config, delete the staged rows so it is not installed
	 * twice, then drop the cache. A null staged URL leaves the current URL unchanged.
	 */
	public void updateConfigIfNewerExists() {
		String newConfig = getNewConfig();
		if (null != newConfig) {
			Log.i(TAG, "Found new configuration, installing as current");
			updateConfiguration(newConfig, getNewConfigUrl());
		
			clearNewConfig();
			synchronized (this) {
				mConfig = null;
			}
		}
	}
	
	
	/**
	 * Falls back to the library default when no configuration is stored.
	 */
	public int getMaxTries() {
		int maxTries = MobileGeneralSettings.DEFAULT_DPC_MAX_ATTEMPTS;
		MobileConfig cfg = getConfigObject();
		if (null != cfg) {
			MobileGeneralSettings gnl = cfg.getGeneralSettingsObj();
			maxTries = gnl.getMaxDPCTries();
		}
		return maxTries;
	}

	
	/**
	 * Milliseconds left before the next attempt, where the DPC delay is in seconds. Example: delay
	 * 30, failure at 1,000,000 ms, now 1,010,000 ms gives 30,000 − 1,010,000 + 1,000,000 = 20,000
	 * ms. The result turns negative once the delay has passed and is 0 when there is no config.
	 */
	public long getDelayTimeLeft(long failureTimestamp) {
		long delay = 0;
		MobileConfig cfg = getConfigObject();
		if (null != cfg) {
			MobileGeneralSettings gnl = cfg.getGeneralSettingsObj();
			delay = gnl.getDPCDelay() * 1000L - System.currentTimeMillis() + failureTimestamp;
		}
		return delay;
	}
	
	
	public int getNetworkTimeout() {
		int networkTimeout = MobileGeneralSettings.DEFAULT_NETWORK_TIMEOUT;
		MobileConfig cfg = getConfigObject();
		if (null != cfg) {
			MobileGeneralSettings gnl = cfg.getGeneralSettingsObj();
			networkTimeout = gnl.getNetworkTimeout();
		}
		return networkTimeout;
	}
	
	
	/**
	 * Returns -1 when no configuration is stored.
	 */
	public int getDPCExpirationDays() {
		int dpcExpirationDays = -1;
		MobileConfig cfg = getConfigObject();
		if (null != cfg) {
			MobileGeneralSettings gnl = cfg.getGeneralSettingsObj();
			dpcExpirationDays = gnl.getDPCExpirationDays();
		}
		return dpcExpirationDays;
	}
	
	
	public int getDPCNonReuseLimit() {
		int dpcNonReuseLimit = MobileGeneralSettings.DEFAULT_DPC_NON_REUSE_LIMIT;
		MobileConfig cfg = getConfigObject();
		if (null != cfg) {
			MobileGeneralSettings gnl = cfg.getGeneralSettingsObj();
			dpcNonReuseLimit = gnl.getDPCNonReuseLimit();
		}
		return dpcNonReuseLimit;
	}

	
	/**
	 * Returns 0 when the read fails.
	 */
	public long getDPCLastSetTimestamp() {
		long results = 0;
		try {
			results = executeQueryForLong("SELECT data from " + mTableName + " WHERE type='" + DATATYPE_DPC_LAST_SET_TS + "' ORDER BY id LIMIT 1");
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception retrieving DPC last set timestamp: " + ex.toString());
		}
		return results;
	}

	
	public boolean setDPCLastSetTimestamp(long newValue) {
		PreferencesDatabaseHelper dbh = (PreferencesDatabaseHelper)mDBHelper;
		boolean results = dbh.setLongPreference(DATATYPE_DPC_LAST_SET_TS, newValue);
		return results;
	}

	
	/**
	 * Returns the Base64Harder-encoded list that updateDPCValuesIfNecessary decodes; returns an
	 * empty string on failure.
	 */
	public String getPreviousDPCs() {
		String results = "";
		try {
			results = executeQueryForString("SELECT data from " + mTableName + " WHERE type='" + DATATYPE_PREVIOUS_DPCS + "' ORDER BY id LIMIT 1");
		} catch (SQLiteException ex) {
			Log.d(TAG, "SQLite exception retrieving previous DPCs: " + ex.toString());
		}
		return results;
	}
	
	
	public boolean setPreviousDPCs(String prevDPCs) {
		PreferencesDatabaseHelper dbh = (PreferencesDatabaseHelper)mDBHelper;
		boolean results = dbh.setStringPreference(DATATYPE_PREVIOUS_DPCS, prevDPCs);
		return results;
	}
	
	
	/**
	 * Deletes every row of the given type, so duplicate rows go as well.
	 */
	private void deleteData(SQLiteDatabase db, String type) {
		StringBuilder sql = new StringBuilder("DELETE FROM ");
		sql.append(mTableName);
		sql.append(" WHERE type='");
		sql.append(type);
		sql.append("'");
		SQLiteStatement stmt = db.compileStatement(sql.toString());
		Debug.LogSQLQueries(TAG, sql.toString());
		stmt.execute();
	}
	
	
	/**
	 * Deletes both staged rows on one open database, then closes the helper.
	 */
	private void clearNewConfig() {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
   		assert null != db;

   		deleteData(db, DATATYPE_NEW_CONFIG);
   		deleteData(db, DATATYPE_NEW_CONFIG_URL);
   		
   		mDBHelper.close();
	}


	/**
	 * Loads and caches the configuration, returning null when nothing is stored. Saved credentials
	 * are merged into the "cty" object in place. If the merge throws, the config is re-read from
	 * the database to discard any partial merge. The snapshot is cleared either way, so it is
	 * applied at most once per save.
	 */
	public synchronized String getConfiguration() {
		if (null == mConfig) {
			PreferencesDatabaseHelper dbHelper = (PreferencesDatabaseHelper) mDBHelper;
			mConfig = dbHelper.getCurrentConfiguration();
			if (null == mConfig) {
				return null;
			}
			
			if (null != lastSavedCredentials) {
				try {
					merge(lastSavedCredentials, mConfig.getJson().getJSONObject("cty"));
				} catch (JSONException e) {
					// Fall back to the stored configuration without the saved credentials.
					mConfig = dbHelper.getCurrentConfiguration();
				}
				lastSavedCredentials = null;
			}
			if (null != taskServletName) {
				setTaskServletNameOnConfig(taskServletName);
			}
		}
		return mConfig.toString();
	}

	/**
	 * Lays src over dst recursively: objects recurse under the same key, arrays pair element j of
	 * src with element j of dst, and other values overwrite. For example, src {wsl:[{wsc:{…}}]}
	 * writes server 0's saved credentials into dst's wsl[0].wsc. dst must have every key and
	 * enough array elements, or get/getJSONObject throws JSONException.
	 */
	private static void merge(JSONObject src, JSONObject dst) throws JSONException {
		if ((null == src) || (null == dst) || (null == src.names())) return;
		JSONArray names = src.names();
		for (int i=0;i<names.length(); i++) {
			String name = names.getString(i);
			Object src_obj = src.get(name);
			if (src_obj instanceof JSONObject) {
				merge((JSONObject)src_obj,(JSONObject)dst.get(name));
			} else if (src_obj instanceof JSONArray) {
				JSONArray src_array = (JSONArray)src_obj;
				JSONArray dst_array = (JSONArray)dst.get(name);
				for (int j=0; j<src_array.length(); j++) {
					merge(src_array.getJSONObject(j),dst_array.getJSONObject(j));
				}
			} else if (src_obj != null) {
				dst.put(name, src_obj);
			}
		}
	}

	
	/**
	 * Can still return null when no configuration is stored. The nested call is allowed because
	 * synchronized locks are reentrant.
	 */
	public synchronized MobileConfig getConfigObject() {
		if (null == mConfig) {
			getConfiguration();
		}
		return mConfig;
	}
	
	
	/**
	 * Reads straight from the database, bypassing the cache, the credential merge and the servlet
	 * name.
	 */
	public String getConfigurationString() {
		PreferencesDatabaseHelper dbHelper = (PreferencesDatabaseHelper) mDBHelper;
		return dbHelper.getConfigurationString();
	}
	
	
	/**
	 * Forces the next getConfiguration or getConfigObject call to reload from the database.
	 */
	public synchronized void clearConfigObject() {
		mConfig = null;
	}
	
	
	/**
	 * The name is kept for future loads and is also applied to the cached config if one is loaded.
	 */
	public void setTaskServletName(String name) {
		taskServletName = name;
		if (null != mConfig) {
			setTaskServletNameOnConfig(name);
		}
	}
	
	
	/**
	 * Callers must ensure mConfig is non-null before calling.
	 */
	protected void setTaskServletNameOnConfig(String name) {
		try {
			mConfig.getJson().put("taskServletName", name);
		} catch (JSONException e) {
			// will never happen.
		}
	}
	
	
	/**
	 * Strips credentials when required (which may replace lastSavedCredentials), then overwrites
	 * the config row and, if given, the URL row. Both writes are update-only, and the result
	 * reflects the last one. Clearing the cache makes the next load merge the stripped credentials
	 * back.
	 */
	public boolean updateConfiguration(String newConfig, String newConfigUrl) {
		String configToSave = removeCredentialsIfNecessary(newConfig);
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		assert null != db;
		boolean results = ((PreferencesDatabaseHelper)mDBHelper).updateStringPreference(db, DATATYPE_CONFIG, configToSave);
		if (null != newConfigUrl) {
			results = ((PreferencesDatabaseHelper)mDBHelper).updateStringPreference(db, DATATYPE_CONFIG_URL, newConfigUrl);
		}
		mDBHelper.close();
		synchronized (this) {
			mConfig = null;
		}
		
		return results;
	}
	
	
	/**
	 * When DPC expiration is disabled, resets the last-set timestamp to 0. It then trims the
	 * stored DPC list to the non-reuse limit by removing from index 0: a list of 7 with limit 5
	 * loses its first two entries. Returns the result of the last write, or false if nothing was
	 * written.
	 */
	public boolean updateDPCValuesIfNecessary() {
		boolean results = false;
		MobileConfig cfg = getConfigObject();
		if (null != cfg) {
			MobileGeneralSettings gnl = cfg.getGeneralSettingsObj();
			if (null != gnl) {
				boolean dpcExpEnabled = gnl.isDPCExpirationEnabled();
				if (!dpcExpEnabled) {
					results = setDPCLastSetTimestamp(0);
				}
				int nonReuseLimit = gnl.getDPCNonReuseLimit();
				String serPrevDPCs = getPreviousDPCs();
				if ( (null != serPrevDPCs) && (!serPrevDPCs.isEmpty()) ) {
					@SuppressWarnings("unchecked")
					ArrayList<String> deSerPrevDPCs = (ArrayList<String>) Base64Harder.decodeToObject(serPrevDPCs);
					if (deSerPrevDPCs.size() > nonReuseLimit) {
						int sizeDifference = deSerPrevDPCs.size() - nonReuseLimit;
						for (int i=0; i<sizeDifference; i++) {
							deSerPrevDPCs.remove(0);
						}
						results = setPreviousDPCs(Base64Harder.encodeObject(deSerPrevDPCs));
					}
				}
			}
		}
		return results;
	}
	
	
	/**
	 * Writes the cached config back, stripped the same way as in updateConfiguration; returns
	 * false when nothing is cached.
	 */
	public synchronized boolean saveChanges() {
		boolean results = false;
		if (null == mConfig) {
			results = false;
		} else {
			String newConfig = removeCredentialsIfNecessary(mConfig.getJson().toString());
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			results = ((PreferencesDatabaseHelper)mDBHelper).updateStringPreference(db, DATATYPE_CONFIG, newConfig);
			mDBHelper.close();
		}
		return results;
	}

	
	/**
	 * Parses the config and, only when credentials must never be persisted, strips them and
	 * returns the stripped JSON. Otherwise it returns the input unchanged and leaves
	 * lastSavedCredentials as it was.
	 */
	private String removeCredentialsIfNecessary(String newConfig) {
		MobileConfig newCfg = new MobileConfig(newConfig);
		if (newCfg.getGeneralSettingsObj().neverPersistCredentials()) {
			// Each stripping save replaces the previous snapshot, and the snapshot is null when it
			// could not be built.
			lastSavedCredentials = removeCredentials(newCfg);
			newConfig = newCfg.toString();
		}
		return newConfig;
	}

	
	// Surgically remove all server and project credentials for the given config object.
	// Also removes all preferred logins.
	private static JSONObject removeCredentials(MobileConfig config) {
		// The snapshot mirrors the connectivity layout: default server creds, then a server array
		// in list order, each entry with its own creds, default project creds and a project array.
		// Positions must match the config for merge. It returns null if adding an array failed.
		JSONObject ret = new JSONObject();
		boolean isRetCorrupt = false;
		MobileConnectivitySettings cty = config.getConnectivitySettingsObj();
		// first shadow copy the default server credentials.
		shadowCopyCredentials(ret, DEFAULT_SERVER_CREDS, cty.getDefaultServerCredsObj());
		MobileServerSettings[] servers = cty.getServerList();
		if (servers != null) {
			JSONArray serverCredsArray = new JSONArray();
			try {
				ret.put(SERVER_LIST, serverCredsArray);
			} catch (JSONException e) {
				isRetCorrupt = true;
			}
			for (MobileServerSettings server : servers) {
				JSONObject serverCreds = new JSONObject();
				// An entry is added even for a server without credentials, so array positions stay
				// aligned with the server list.
				serverCredsArray.put(serverCreds);
				shadowCopyCredentials(serverCreds, SERVER_CREDS, server.getServerCredsObj());
				// now the default project credentials.
				shadowCopyCredentials(serverCreds, DEFAULT_PROJECT_CREDS, server.getDefaultProjectCredsObj());
				MobileProjectSettings[] projects = server.getProjects();
				if (projects != null) {
					JSONArray projectCredsArray = new JSONArray();
					try {
						serverCreds.put(PROJECT_LIST, projectCredsArray);
					} catch (JSONException e) {
						isRetCorrupt = true;
					}
					for (MobileProjectSettings project : projects) {
						JSONObject projectCreds = new JSONObject();
						// Added before copying so a project whose credentials cannot be read still
						// keeps its slot in the array.
						projectCredsArray.put(projectCreds);
						try {
							shadowCopyCredentials(projectCreds, PROJECT_CREDS, project.getCredentialsJson());
						} catch (JSONException e) {	// The schema is wrong for credentials. So there are none.
						}
					}
				}
			}
		}
		if (isRetCorrupt) {
			ret = null;
		}
		return ret;
	}


	/**
	 * Copies through toString and re-parsing, so the snapshot keeps "ps" and "lo" after they are
	 * removed from the live object. A null source is skipped.
	 */
	private static void shadowCopyCredentials(JSONObject shadowCopyStorage, String key, JSONObject credentialsJSON) {
		if (credentialsJSON != null) {
			try {
				shadowCopyStorage.put(key, new JSONObject(credentialsJSON.toString()));
			} catch (JSONException e) {
				// Cannot be thrown.  A copied JSONObject cannot be invalid.
			}
			// These removals change the config's own JSON, which is why the caller's later
			// toString() no longer contains them.
			credentialsJSON.remove("ps");
			credentialsJSON.remove("lo");
		}
	}
		
	
	/**
	 * Upserts the default config and its URL from mDBManager, so both rows exist afterwards. The
	 * result reflects only the URL write, and the cache is dropped so the defaults load next.
	 */
	public boolean restoreDefaultConfiguration() {
		boolean results;
		PreferencesDatabaseHelper helper = (PreferencesDatabaseHelper)mDBHelper;
		SQLiteDatabase db = helper.getWritableDatabase();
		assert null != db;
		if (helper.dataAlreadyExists(db, DATATYPE_CONFIG)) {
			
			results = helper.updateStringPreference(db, DATATYPE_CONFIG, mDBManager.getDefaultConfig());
			
		} else {
			
			long sqlResults = helper.insertDefaultStringPreference(db, DATATYPE_CONFIG, mDBManager.getDefaultConfig());
			if (sqlResults > 0) {
				results = true;
			} else {
				results = false;
			}
		}
		if (helper.dataAlreadyExists(db, DATATYPE_CONFIG_URL)) {
			
			results = helper.updateStringPreference(db, DATATYPE_CONFIG_URL, mDBManager.getDefaultConfigUrl());
			
		} else {
			
			long sqlResults = helper.insertDefaultStringPreference(db, DATATYPE_CONFIG_URL, mDBManager.getDefaultConfigUrl());
			if (sqlResults > 0) {
				results = true;
			} else {
				results = false;
			}
		}
		helper.close();
		
		synchronized (this) {
			mConfig = null;
		}
		return results;
	}
	
	
	/**
	 * A config counts as default if it flags itself so or its id matches an entry in oldConfigs.
	 */
	private boolean isDemoConfig(MobileConfig cfg) {
		boolean isDemo = cfg.isDemoConfig();
		
		// re-check designed to catch default configurations that are identical to those used in previous releases.
		if ( !isDemo ) {
			final String cfgId = cfg.id();
			for (String oldConfig : oldConfigs) {
				if (cfgId.equals(oldConfig)) {
					Log.i(TAG, "Configuration matched old config with ID=" + cfgId);
					isDemo = true;
					break;
				}
			}
		}
		
		Log.i(TAG, "Configuration is " + (isDemo ? "" : "NOT") + " a default configuration");
		return isDemo;

	}
	
	
	/**
	 * Only stages a newer default as the new config without installing it;
	 * updateConfigIfNewerExists installs it later. Returns true when a staging write was
	 * attempted.
	 */
	public boolean checkForLiveUpdate() {
    	boolean updated = false;
    	MobileConfig curCfg = getConfigObject();
    	if (isDemoConfig(curCfg)) {
    		String defaultConfig = mDBManager.getDefaultConfig();
			MobileConfig defCfg = new MobileConfig(defaultConfig);

			// Compare the default configuration to the current configuration, and if a newer default config is found
			// then store it as the new configuration so that it replaces the current one.
			if (needToUpdateConfig(curCfg, defCfg)) {
				((PreferencesDatabaseHelper)mDBHelper).setNewConfig(defaultConfig, mDBManager.getDefaultConfigUrl());
				updated = true;
	        }
    	}
    	
    	return updated;
    	
    }
    
    
    /**
     * Returns true only for a default config whose id differs from the bundled default, or whose
     * version is lower. Example: versions 3 and 4 give true, while 4 and 4 give false.
     */
    private boolean needToUpdateConfig(MobileConfig currentCfg, MobileConfig defaultCfg) {
    	boolean result = false;
    	if (isDemoConfig(currentCfg)) {
			String curId = currentCfg.id();
			String defId = defaultCfg.id();
			if (!(curId.equals(defId))) {
				Log.i(TAG, "Current and default config IDs do not match - need live update");
				result = true;
			} else {
				result = currentCfg.version() < defaultCfg.version();
				Log.i(TAG, "Current config version=" + currentCfg.version() + 
						", default config version=" + defaultCfg.version() + 
						(result ? "; need live update" : ""));
			}
    	} else {
    		Log.i(TAG, "Not performing live update check - configuration is not a default");
    	}
		
    	return result;
    }
	

    
    /**
     * The base class builds its helper through this method, which makes the
     * PreferencesDatabaseHelper casts throughout the adapter valid.
     */
    @Override
    protected DBAdapter.DatabaseHelper createDatabaseHelper(Context ctx, String dbName, String tableName, int dbVersion, String createSql, String password) {
    	return new PreferencesDatabaseHelper(ctx, dbName, tableName, dbVersion, createSql, password);
    }
	
}
