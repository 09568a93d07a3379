package com.ralrerix.android.db;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileGeneralSettings;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.MobileServerHelper;
import com.ralrerix.android.utils.RawAssetReader;
import com.ralrerix.android.utils.logging.DBLogger;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Chooses and holds the preferences database (in-memory, plaintext or encrypted). It also holds a
 * TempStorage key-value store with its own fixed key, which answers DPC and network questions
 * while the preferences database cannot be read with the current password.
 */
public class MstrDBManager {
	
	public static final String DEFAULT_DB_PASSWORD = "<default database password>";
	public static final String EMPTY_PASSWORD = "";
	private final String TAG = "MstrDBManager";
	
	private boolean mInitialized = false;
	private Context mAppContext = null;
	private String mPassword = DEFAULT_DB_PASSWORD;
	private PreferencesDBAdapter mPrefsDB = null;
	
	//First run logic
	private static final String FIRST_RUN_FILENAME = "first_run";
	private boolean mIsFirstRun = false;
	private boolean mNeedToCreateEncryptedDB = false;
	private final String FIRST_RUN_CONTENTS = "ExampleCorp";
	
	//TempStorage locations for storing DPC values
	private static final String TEMP_STORAGE_DB_NAME = "TempStorage";
	private static final String TEMP_STORAGE_KEY = "<An ultra-secure string for encrypting the TempStorage DB>";
	private static final String TEMP_STORAGE_CONFIG_ID = "configID";
	private static final String TEMP_STORAGE_NETWORK_TIMEOUT = "networkTimeout";
	private static final String TEMP_STORAGE_MAX_DPC_ATTEMPTS = "dpcMaxAttempts";
	private static final String TEMP_STORAGE_DPC_FAILURE_TIMESTAMP = "dpcFailureTS";
	private static final String TEMP_STORAGE_DPC_FAILURE_COUNT = "dpcFailureCount";
	private static final String TEMP_STORAGE_DPC_FAILURE_DELAY = "dpcFailureDelay";
	private static final String TEMP_STORAGE_DPC_TEST_MODE = "dpcTestMode";
	private static final String TEMP_STORAGE_DPC_EXPIRATION_ENABLED = "dpcExpEnabled";
	private static final String TEMP_STORAGE_DPC_EXPIRATION_DAYS = "dpcExpiryDays";
	private static final String TEMP_STORAGE_DPC_NON_REUSE_LIMIT = "dpcNonReuseLimit";
	private static final String TEMP_STORAGE_SALT = "salt";
	private KeyValueDBAdapter mTempStorage;

	/**
	 * Constructor
	 */
	public MstrDBManager(Context ctx) {
		mAppContext = ctx;
	}

	/**
	 * Perform initialization, and populate TempStorage db with values from the Config DB (this will occur on first run).
	 */
	public void init() {
		// The first-run check must come before initPreferencesDB, which picks the in-memory
		// database on first run. The marker file is written only at the end of init, so a launch
		// that fails earlier is still treated as a first run next time.
		mIsFirstRun = detectIsFirstRun(mAppContext);
		// SQLCipher's native libraries must be loaded before any adapter opens an encrypted
		// database.
		SQLiteDatabase.loadLibs(mAppContext);

		initPreferencesDB();
        // TempStorage comes after the preferences database because, when its file does not exist
        // yet, it is seeded from mPrefsDB's configuration.
        initTempStorageDB();
		DBLogger.init(mAppContext);
		
		if (mIsFirstRun) {
			createFirstRunFile();
			// Cleared so a later initializeDatabasesWithPassword selects a file-backed database
			// instead of another in-memory one.
			mIsFirstRun = false;
		}
		
		mInitialized = true;
	}

	/**
	 * 
	 * @return boolean which represents whether all dbs have been properly loaded
	 */
	public boolean isInitialized() {
		return mInitialized;
	}
	
	public PreferencesDBAdapter getPreferencesDB () {
        return (mInitialized) ? mPrefsDB : null; //don't allow direct db access unless the database managers have been fully initialized
    }
    
    public void setPreferencesDB(PreferencesDBAdapter db) {
		mPrefsDB = db;
	}
	
	/**
	 * 
	 * @param password
	 */
	public void initializeDatabasesWithPassword(String password) {
		// Only the preferences database is reselected. TempStorage keeps its fixed key, and
		// mPassword is used only on the encrypted branch of initPreferencesDB.
		mPassword = password;
		initPreferencesDB();
	}
	
	/**
	 * Deletes the preferences database and restores the default configuration in a new encrypted one.
	 */
	public void resetDatabasesToDefaultConfiguration() {
		// This is null before init completes; an encrypted adapter is then built only to locate
		// the file to delete.
		PreferencesDBAdapter db = getPreferencesDB();
		if (db == null) {
			db = new EncryptedPreferencesDBAdapter(mAppContext);
			db.init(this, DEFAULT_DB_PASSWORD);
		}
		
		if (db.databaseFileExists()) {
			File dbFile = new File(db.getDatabasePath());
			dbFile.delete();
		}
		
		EncryptedPreferencesDBAdapter edb = new EncryptedPreferencesDBAdapter(mAppContext);
		edb.init(this, DEFAULT_DB_PASSWORD);
		// The rebuilt database is keyed with DEFAULT_DB_PASSWORD, whatever mPassword currently is.
		edb.restoreDefaultConfiguration();
		mPrefsDB = edb;
	}
	
	public String getDefaultConfig() {
		InputStream is = mAppContext.getResources().openRawResource(R.raw.default_config);
		String defaultConfig = RawAssetReader.readStringRaw(is);
		Debug.LogConfiguration(TAG, "Loaded default configuration: " + defaultConfig);
		
		return defaultConfig;
	}
	
	/**
	 * Obtain the default configuration Url
	 * 
	 * @return Default configuration Url
	 */
	public String getDefaultConfigUrl() {
		InputStream is = mAppContext.getResources().openRawResource(R.raw.default_config_url);
		String defaultConfigUrl = RawAssetReader.readStringRaw(is);
		Debug.LogConfiguration(TAG, "Loaded default configuration Url: " + defaultConfigUrl);
		
		return defaultConfigUrl;
	}
	
	/**
	 * Changes the passcode, creating the encrypted database first if necessary.
	 * 
	 */
	public void changePasscode(String newPasscode) {
		// mPassword is set first because encryptPreferencesDB keys any newly created database with
		// it. mPrefsDB must be non-null here.
		mPassword = newPasscode;
		encryptPreferencesDBIfNecessary();
		mPrefsDB.changePasscode(newPasscode);
	}
	
	/**
	 * Create an encrypted database, using the current password.
	 * 
	 */
	public void encryptPreferencesDB() {
		EncryptedPreferencesDBAdapter edb = new EncryptedPreferencesDBAdapter(mAppContext);
		edb.init(this, mPassword);
		// An existing file is converted with encrypt. The first-run in-memory database reports no
		// file, so its contents are moved with migrate instead.
		if (mPrefsDB.databaseFileExists()) {
		    edb.encrypt(mPrefsDB, mPassword);
		    edb.open().close();
		} else {
		    edb.migrate(mPrefsDB);
		}
		setPreferencesDB(edb);
		
		// Once we've encrypted the DB, we don't ever need to do it again.
		mNeedToCreateEncryptedDB = false;
	}
	
	/**
	 * Returns true only when a conversion ran in this call. Afterwards the flag stays false until
	 * initPreferencesDB finds the in-memory or plaintext database again.
	 */
	public boolean encryptPreferencesDBIfNecessary() {
	    boolean encryptionPerformed = false;
	    if(mNeedToCreateEncryptedDB) {
	        encryptPreferencesDB();
	        encryptionPerformed = true;
	    }
	    
	    return encryptionPerformed;
	}

	/**
	 * Checks whether the DPC is enabled, i.e. not in "test mode".  In test mode, we don't see a dialog when the DPC needs to be set.
	 * @return boolean, false if the DPC is in test mode, true otherwise.
	 */
	public boolean isDPCEnabled() {
		// While the preferences database is missing or not yet readable, the copy saved by
		// updateTempStorageFromConfig answers. The getters below follow the same rule.
		if (mPrefsDB == null || !mPrefsDB.passwordValid()) {
			boolean testModeEnabled = mTempStorage.getKeyValueAsBoolean(TEMP_STORAGE_DPC_TEST_MODE);
			if (testModeEnabled) {
				return false;
			}
		} else {
			MobileConfig config = mPrefsDB.getConfigObject();
			MobileGeneralSettings gnl = config.getGeneralSettingsObj();
			boolean isTestMode = gnl.getPasswordSettings().isTestMode();
			if (isTestMode) {
				return false;
			}
		}
		
		return true;
	}
	
	public String getConfigID() {
		String results = "";
		if (mPrefsDB == null || !mPrefsDB.passwordValid()) {
			results = mTempStorage.getKeyValue(TEMP_STORAGE_CONFIG_ID);
		} else {
			MobileConfig config = mPrefsDB.getConfigObject();
			results = config.id();
		}
		
		return results;
	}
	
	/**
	 * 
	 * @param failureCount
	 * @return
	 */
	public boolean setDPCFailureCount(long failureCount) {
		// Always returns true; when TempStorage is missing, nothing is written and the failure is
		// only logged.
		if (mTempStorage != null) {
			mTempStorage.addKeyValuePair(TEMP_STORAGE_DPC_FAILURE_COUNT, String.valueOf(failureCount));
		} else {
			Log.e(TAG, "Failure to set DPCFailureCount");
		}
		return true;
	}

	public long getDPCFailureCount() {
		// Unlike the setter there is no null check, so init must have run first.
		long results = mTempStorage.getKeyValueAsLong(TEMP_STORAGE_DPC_FAILURE_COUNT);
		return results;
	}
	
	/**
	 * 
	 * @param failureTimestamp
	 * @return
	 */
	public boolean setDPCFailureTimestamp(long failureTimestamp) {
		if (mTempStorage != null) {
			mTempStorage.addKeyValuePair(TEMP_STORAGE_DPC_FAILURE_TIMESTAMP, String.valueOf(failureTimestamp));
		} else {
			Log.e(TAG, "Failure to set DPCFailureTimestamp");
		}
		return true;
	}
	
	public long getDPCFailureTimestamp() {
		long results = mTempStorage.getKeyValueAsLong(TEMP_STORAGE_DPC_FAILURE_TIMESTAMP);
		return results;
	}
	
	public int getMaxTries() {
		int results = 0;
		if (mPrefsDB == null || !mPrefsDB.passwordValid()) {
			results = mTempStorage.getKeyValueAsInt(TEMP_STORAGE_MAX_DPC_ATTEMPTS);
		} else {
			results = mPrefsDB.getMaxTries();
		}
		
		return results;
	}
	
	public long getDPCFailureDelayInMS() {
		long results = 0;
		if (mPrefsDB == null || !mPrefsDB.passwordValid()) {
			results = mTempStorage.getKeyValueAsLong(TEMP_STORAGE_DPC_FAILURE_DELAY);
		} else {
			MobileConfig mcfg = mPrefsDB.getConfigObject();
			MobileGeneralSettings gnl = mcfg.getGeneralSettingsObj();
			results = gnl.getDPCDelay();
		}
		
		// The delay is kept in seconds in both sources and converted here, e.g. 30 becomes 30000
		// ms.
		return results*1000;
	}
	
	public int getNetworkTimeout() {
		int results = 0;
		if (mPrefsDB == null || !mPrefsDB.passwordValid()) {
			results = mTempStorage.getKeyValueAsInt(TEMP_STORAGE_NETWORK_TIMEOUT);
		} else {
			results = mPrefsDB.getNetworkTimeout();
		}
		
		return results;
	}
	
	/**
	 * 
	 * @param lastSetTimestamp
	 * @return
	 */
	public boolean setDPCLastSetTimestamp(long lastSetTimestamp) {
		boolean results = false;
		// DPC history and last-set time live only in the preferences database, not in TempStorage.
		// Before the password is valid they read as false, 0 or null.
		if (mPrefsDB != null && mPrefsDB.passwordValid()) {
			results = mPrefsDB.setDPCLastSetTimestamp(lastSetTimestamp);
		} else {
			Log.e(TAG, "Failure to set DPCLastSetTimestamp");
		}
		return results;
	}
	
	public long getDPCLastSetTimestamp() {
		long results = 0;
		if (mPrefsDB != null && mPrefsDB.passwordValid()) {
			results = mPrefsDB.getDPCLastSetTimestamp();
		}
		return results;
	}
	
	/**
	 * 
	 * @param serializedPreviousDPCs
	 * @return
	 */
	public boolean setPreviousDPCs(String serializedPreviousDPCs) {
		boolean results = false;
		if (mPrefsDB != null && mPrefsDB.passwordValid()) {
			results = mPrefsDB.setPreviousDPCs(serializedPreviousDPCs);
		} else {
			Log.e(TAG, "Failure to set PreviousDPCs");
		}
		
		return results;
	}
	
	public String getPreviousDPCs() {
		String results = null;
		if (mPrefsDB != null && mPrefsDB.passwordValid()) {
			results = mPrefsDB.getPreviousDPCs();
		}
		
		return results;
	}

	/**
	 * When mPrefsDB is invalid (i.e., it hasn't been decrypted yet), the value is read
	 * straight from the tempstorage.
	 */
	public boolean isDPCExpirationEnabled() {
		boolean results;
		
		if (mPrefsDB != null && mPrefsDB.passwordValid()) {
			MobileConfig config = mPrefsDB.getConfigObject();
			MobileGeneralSettings gnls = config.getGeneralSettingsObj();
			results = gnls.isDPCExpirationEnabled();
		} else
		{
			results = mTempStorage.getKeyValueAsBoolean(TEMP_STORAGE_DPC_EXPIRATION_ENABLED);
		}
		
		return results;
	}
	
	public int getDPCExpirationDays() {
		int results = 0;
		if (mPrefsDB != null && mPrefsDB.passwordValid()) {
			results = mPrefsDB.getDPCExpirationDays();
		} else{
			results = mTempStorage.getKeyValueAsInt(TEMP_STORAGE_DPC_EXPIRATION_DAYS);
		}
		
		return results;
	}
	
	public int getDPCNonReuseLimit() {
		int results = 0;
		if (mPrefsDB != null && mPrefsDB.passwordValid()) {
			results = mPrefsDB.getDPCNonReuseLimit();
		} else{
			results = mTempStorage.getKeyValueAsInt(TEMP_STORAGE_DPC_NON_REUSE_LIMIT);
		}
		
		return results;
	}
	
	/**
	 * Save the salt which is used to create the PBE key so that the PBE key can
	 * be reconstructed next time.
	 * Salt is saved in TempStorage database
	 * @param salt
	 */
	public void saveSaltOfPBEKey(byte[] salt) {
		// TempStorage is used because its fixed key lets the salt be read before the preferences
		// password is known. getSaltOfPBEKey decodes with the same Base64 flag.
		mTempStorage.addKeyValuePair(TEMP_STORAGE_SALT, Base64.encodeToString(salt, Base64.DEFAULT));
	}
	
	/**
	 * Get the saved salt which is used to create PBE key
	 * @return
	 */
	public byte[] getSaltOfPBEKey() {
		byte[] salt = null;
        String strValue = mTempStorage.getKeyValue(TEMP_STORAGE_SALT);
        // Null when no salt has been saved yet.
        if (strValue != null) {
        	salt = Base64.decode(strValue, Base64.DEFAULT);
        }
		return salt;
	}
	

	/**
	 * Inspects the existence of the first-run file on disk to determine if
	 * this is a first run scenario.
	 * 
	 * @return true if this is the first run; false otherwise.
	 */
	public static boolean detectIsFirstRun(Context context) {
		boolean result = false;
		try {
			// Any exception, not only a missing file, counts as a first run.
			InputStream fis = context.openFileInput(FIRST_RUN_FILENAME);
			try {
				fis.close();
			} catch(Exception closeError) {
				// the file exists; a failed close does not change that
			}
		} catch(Exception e) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Creates a first run file indicating that the app has been run
	 * for the first time.
	 */
	private void createFirstRunFile() {
		FileOutputStream fos = null;
		try {
			fos = mAppContext.openFileOutput(FIRST_RUN_FILENAME, Context.MODE_PRIVATE);
			// The contents are never read; detectIsFirstRun only checks that the file exists.
			fos.write(FIRST_RUN_CONTENTS.getBytes());
		} catch(Exception e) {
			// failures to write the marker file are logged and init continues
			Log.e(TAG, "Failed to write first run file", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch(Exception e) {
					Log.e(TAG, "Failed to close first run file", e);
				}
			}
		}
	}

	/**
	 * Selects the preferences database: an in-memory one on first run, the plaintext one
	 * if it still exists, otherwise the encrypted one.
	 */
	private void initPreferencesDB() {
		// On first run the in-memory database is used, and mNeedToCreateEncryptedDB makes the
		// first changePasscode write it to an encrypted file.
		if (mIsFirstRun) {
			PreferencesMemDBAdapter memDB = new PreferencesMemDBAdapter(mAppContext);
			memDB.init(this);
			mPrefsDB = memDB;
			// For the demo configuration, use a newer version from the server if one exists
			MobileConfig currentCfg = memDB.getConfigObject();
			if (currentCfg.isDemoConfig()) {
				long curVersion = currentCfg.version();
				String cfgUrl = getDefaultConfigUrl();
				// This is a network fetch during init. A null result keeps the bundled
				// configuration.
				JSONObject newConfig = MobileServerHelper.retrieveConfigFromServer(cfgUrl, null);
				if (newConfig != null) {
					// A missing "cntr" reads as 0, and only a strictly newer version replaces the
					// current configuration.
					long newVersion = newConfig.optLong("cntr");
					Log.i(TAG, "curVersion: " + curVersion + ", newVersion: " + newVersion);
					if (newVersion > curVersion) {
						memDB.setNewConfig(newConfig.toString(), cfgUrl);
					}
				}
			}
			mNeedToCreateEncryptedDB = true;
		} else {
			PlaintextPreferencesDBAdapter plaintextDB = new PlaintextPreferencesDBAdapter(mAppContext);
	        plaintextDB.init(this, EMPTY_PASSWORD);
	        // A plaintext file that still exists has not been encrypted yet; it is converted on
	        // the next encryptPreferencesDBIfNecessary.
	        if (plaintextDB.databaseFileExists()) {
	            mPrefsDB = plaintextDB;
	            mNeedToCreateEncryptedDB = true;
	        } else {
	    		EncryptedPreferencesDBAdapter edb = new EncryptedPreferencesDBAdapter(mAppContext);
	    		edb.init(this, mPassword);
	    		// False means the encrypted file did not open with mPassword.
	    		if (edb.passwordValid()) {
	    			mPrefsDB = edb;
	    		} else {
	    			changeDefaultPasswordIfNecessary(); // fall back to a DB encrypted with the empty password
	    		}
	        }
		}
	}

    /**
     * If the encrypted file opens with the empty password, it is re-keyed to DEFAULT_DB_PASSWORD.
     * Otherwise mPrefsDB is left as it was, possibly null, and the getters fall back to
     * TempStorage.
     */
    private void changeDefaultPasswordIfNecessary() {
        EncryptedPreferencesDBAdapter edb = new EncryptedPreferencesDBAdapter(mAppContext);
        edb.init(this, EMPTY_PASSWORD);
        if(edb.passwordValid()) {
            edb.changePasscode(DEFAULT_DB_PASSWORD);
            mPrefsDB = edb;
        }
    }
		

	private void initTempStorageDB() {
		mTempStorage = new KeyValueDBAdapter(mAppContext, TEMP_STORAGE_DB_NAME);
		mTempStorage.init(this, TEMP_STORAGE_KEY);
		// TempStorage is seeded only when its file is new. Later configuration changes reach it
		// only through explicit updateTempStorageFromConfig calls.
		if (!mTempStorage.databaseFileExists()) {
			assert (mPrefsDB != null);
			if(mPrefsDB != null) {
				updateTempStorageFromConfig();
			}
		}
	}
	
	/**
	 * Copies the DPC and network values of the current configuration into TempStorage.
	 */
	public void updateTempStorageFromConfig() {
		if (mPrefsDB !=null) {
			MobileConfig cfg = mPrefsDB.getConfigObject();
			if(cfg != null) {
				MobileGeneralSettings gnl = cfg.getGeneralSettingsObj();
				int maxTries = gnl.getMaxDPCTries();
				long dpcDelay = gnl.getDPCDelay();
				int networkTimeout = cfg.getNetworkTimeout();

				boolean dpcTestMode = gnl.getPasswordSettings().isTestMode();
				boolean dpcExpirationEnabled = gnl.isDPCExpirationEnabled();
				int dpcExpirationDays = gnl.getDPCExpirationDays();
				int dpcNonReuseLimit = gnl.getDPCNonReuseLimit();
				
				// Values are stored as strings and parsed back by the getKeyValueAs* getters.
				// These keys must match the ones the getters above read.
				mTempStorage.addKeyValuePair(TEMP_STORAGE_MAX_DPC_ATTEMPTS, String.valueOf(maxTries));
				mTempStorage.addKeyValuePair(TEMP_STORAGE_DPC_FAILURE_DELAY, String.valueOf(dpcDelay));
				mTempStorage.addKeyValuePair(TEMP_STORAGE_NETWORK_TIMEOUT, String.valueOf(networkTimeout));
				mTempStorage.addKeyValuePair(TEMP_STORAGE_CONFIG_ID, cfg.id());
				mTempStorage.addKeyValuePair(TEMP_STORAGE_DPC_TEST_MODE, String.valueOf(dpcTestMode));
				mTempStorage.addKeyValuePair(TEMP_STORAGE_DPC_EXPIRATION_ENABLED, String.valueOf(dpcExpirationEnabled));
				mTempStorage.addKeyValuePair(TEMP_STORAGE_DPC_EXPIRATION_DAYS, String.valueOf(dpcExpirationDays));
				mTempStorage.addKeyValuePair(TEMP_STORAGE_DPC_NON_REUSE_LIMIT, String.valueOf(dpcNonReuseLimit));
			}
		}
	}
	
}
