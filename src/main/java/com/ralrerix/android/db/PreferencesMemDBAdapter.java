/*
 * Serves the preferences interface from memory, with no database file behind it: the configuration
 * is parsed from a pending config string or the bundled default, then cached until replaced.
 * MstrDBManager uses it on first run, may hand it a newer demo config through setNewConfig, and
 * later migrates it into an encrypted database because databaseFileExists reports false. Methods
 * that need real storage (open, close, passcodes, raw queries, config URL or timestamp writes)
 * throw IllegalStateException first. The DPC getters and setters return fixed values and keep
 * nothing.
 */
package com.ralrerix.android.db;

import android.content.Context;

import com.ralrerix.android.model.config.MobileConfig;

import net.sqlcipher.database.SQLiteException;

public class PreferencesMemDBAdapter extends PreferencesDBAdapter {
    /**
     * Config text handed in by setNewConfig; while null, getConfiguration falls back to the
     * bundled default config.
     */
    private String mNewConfig;
    private String mNewConfigUrl;
    
    public PreferencesMemDBAdapter(Context ctx) {
        super(ctx, "");
    }
    
    public void init(MstrDBManager dbMgr) {
        super.init(dbMgr, "");
    }

    @Override
    public synchronized MobileConfig getConfigObject() {
    	return super.getConfigObject();
    }
    
    @Override
    public String getConfigURL() {
        // Until setNewConfig supplies a URL, the default URL is reread from the raw resource on
        // every call.
        return mNewConfigUrl != null ? mNewConfigUrl : mDBManager.getDefaultConfigUrl();
    }
    
    @Override
    public boolean useBinaryFormat() {
        return true;
    }
    
    @Override
    public synchronized boolean setNewConfig(String newConfig, String newConfigUrl) {
        mNewConfig = newConfig;
        mNewConfigUrl = newConfigUrl;
        
        // drop the cached config so it is rebuilt from the new one
        mConfig = null;
        return true;
    }
    
    @Override
    public synchronized String getConfiguration() {
        if (mConfig == null) {
            // Lazily rebuilds the cached config, preferring the pending new config over the
            // default, so the first call after setNewConfig parses the new text.
            mConfig = new MobileConfig(mNewConfig != null ? mNewConfig : mDBManager.getDefaultConfig());
        	// Goes straight to the superclass setter because this class's own
        	// setTaskServletNameOnConfig override throws.
        	if (taskServletName != null) {
        		super.setTaskServletNameOnConfig(taskServletName);
        	}
        }
        
        return mConfig.toString();
    }
    
    @Override
    public String getDatabasePath() {
        return "";
    }
    
    @Override
    public boolean passwordValid() {
        return true;
    }
    
    @Override
    public boolean databaseFileExists() {
        // Returning false steers MstrDBManager.encryptPreferencesDB to migrate this adapter's
        // contents instead of encrypting a file.
        return false;
    }
    
    /**
     * Guard for the storage-backed overrides below; it always throws, so the statements after it
     * in those methods do not run.
     */
    private void throwIllegalStateException() {
        throw new IllegalStateException("Incorrect use of MemDBAdapter");
    }
    
    
    @Override
	protected void setTaskServletNameOnConfig(String taskServletName) {
    	throwIllegalStateException();
		super.setTaskServletNameOnConfig(taskServletName);
	}
    
	/**
     * @exception UnsupportedOperationException always is thrown for this class.
     */
    @Override
    public boolean checkForLiveUpdate() {
    	// Fails with UnsupportedOperationException, a different type from the
    	// IllegalStateException used by the other unsupported methods.
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public DBAdapter open() throws SQLiteException {
        throwIllegalStateException();
        return super.open();
    }
    
    @Override
    public DBAdapter close() {
        throwIllegalStateException();
        return super.close();
    }
    
    @Override
    public String getDatabaseFolder() {
        throwIllegalStateException();
        return super.getDatabaseFolder();
    }
    
    @Override
    public String getPassword() {
        throwIllegalStateException();
        return super.getPassword();
    }
    
    @Override
    public void encrypt(DBAdapter plaintextDb, String password) throws SQLiteException {
        throwIllegalStateException();
    }
    
    @Override
    public void changePasscode(String newPasscode) {
        throwIllegalStateException();
    }
    
    @Override
    protected String executeQueryForString(String sql) {
        throwIllegalStateException();
        return "";
    }
    
    @Override
    protected long executeQueryForLong(String sql) {
        throwIllegalStateException();
        return 0;
    }
    
    @Override
    protected boolean executeQueryReadWrite(String sql) {
        throwIllegalStateException();
        return true;
    }
    
    @Override
    public boolean loadBinaryMode() {
        throwIllegalStateException();
        return true;
    }
    
    @Override
    public boolean setBinaryMode(Boolean newValue) {
        throwIllegalStateException();
        return true;
    }
    
    @Override
    public boolean setConfigURL(String newValue) {
        throwIllegalStateException();
        return true;
    }
    
    @Override
    public long getConfigTimestamp() {
        throwIllegalStateException();
        return 0;
    }
    
    @Override
    public boolean setConfigTimestamp(long newValue) {
        throwIllegalStateException();
        return true;
    }
    
    @Override
    public String getNewConfig() {
        throwIllegalStateException();
        return mNewConfig;
    }
    
    @Override
    public String getNewConfigUrl() {
        throwIllegalStateException();
        return mNewConfigUrl;
    }
    
    @Override
    public void updateConfigIfNewerExists() {
        throwIllegalStateException();
    }

    @Override
    public void setTaskServletName(String taskServletName) {
        // Left unguarded so a task servlet name can be recorded on the in-memory adapter.
        super.setTaskServletName(taskServletName);
    }
    
    @Override
    public boolean updateConfiguration(String configuration, String configurationUrl) {
        throwIllegalStateException();
        return true;
    }
    
    @Override
    public boolean restoreDefaultConfiguration() {
        throwIllegalStateException();
        return true;
    }
    
    @Override
    protected DatabaseHelper createDatabaseHelper(Context ctx, String dbName, String tableName, int dbVersion, String createSql, String password) {
        // No helper is built because there is no database to open.
        return null;
    }
    
    /***********************************************/
    /** DPC related methods                        */
    /***********************************************/
    
    @Override
    public String getPreviousDPCs() {
        // DPC history is not held in memory: reads give empty or zero values and writes report
        // success without storing anything.
        return "";
    }
    
    @Override
    public long getDPCLastSetTimestamp() {
        return 0;
    }
    
    @Override
    public boolean setPreviousDPCs(String dpcs) {
        return true;
    }
    
    @Override
    public boolean setDPCLastSetTimestamp(long timestamp) {
        return true;
    }
    
    @Override
    public boolean updateDPCValuesIfNecessary() {
        return true;
    }
}
