/*
 * Keeps application secret keys in a passcode-protected key database and hands them out by alias,
 * creating AES keys on demand. A caller first points the manager at a storage with setParameters
 * or loadFromDisk. loadFromDisk turns the passcode into a hash through SQLCipherWrapper, opens the
 * database with that hash, and accepts the load only if a password-requirements entry is present.
 * getKey can set up a missing store with the default passcode when lazy initialization applies.
 * The keyStorage and psEnc fields carry the loaded state between calls, and unLoad closes the
 * storage and clears psEnc.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.KeyBinaryValueDBAdapter;
import com.ralrerix.android.model.config.MstrMobilePasswordSettings;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class MSTRKeyManager {
    private static final String TAG = "MSTR Android";
    private static final String PASSCODE_REQUIREMENTS_ALIAS = "pCodeReqs";
    /**
     * This is no longer used because we now store the Hash and not the actual Passcode. This value will have to be kept so it is not used again. 
     */
    @Deprecated private static final String PASSCODE_ALIAS = "pCodeString";
    private static final String DB_ALIAS = "dbAlias";
    /**
     * getPasscodeOrDefault uses this in place of a null passcode, so a store set up without a user
     * passcode still gets a hash to open with.
     */
    private static final String DEFAULT_DPC = "s0meChar";
    private final static String KEY_GENERATOR_ALGORITHM = "AES";
    private final static int DEFAULT_KEY_SIZE = 128;
    
    /**
     * Caches one KeyGenerator for each key size. getKeyGenerator locks on this map itself.
     */
    private Map<Integer, KeyGenerator> generators = new HashMap<Integer, KeyGenerator>();
    private KeyStorage keyStorage;
	/**
	 * Password settings rebuilt from the PASSCODE_REQUIREMENTS_ALIAS entry or taken from the app;
	 * unLoad sets it back to null.
	 */
	private MstrMobilePasswordSettings psEnc;
	private MstrApplication app;
	
	public MSTRKeyManager(MstrApplication app) {
		// Fills the cache with the 128-bit generator before app is assigned, which works because
		// getKeyGenerator never reads app.
		getKeyGenerator(DEFAULT_KEY_SIZE);
		this.app = app;
	}

	public Key getKey(String alias, boolean createIfNotFound) {
		return getKey(alias, createIfNotFound, DEFAULT_KEY_SIZE);
	}

	/**
	 * Get a Key for the alias specified.
	 * If the key is not found 2 options are available:
	 * 1. If createIfNotFound is false, return null.
	 * 2. Return the new key.  A new key is generated with the parameters set
	 * @param alias
	 * @return this will return a key or null
	 * @throws KeyStoreNotLoadedException If the keyStore is not loaded and not in test mode
	 */
	public Key getKey(String alias, boolean createIfNotFound, int keysize) {
		// If the store is not open, the lazy path runs only when the settings are in test mode or
		// absent, a storage is configured and no file exists yet. It then creates the store with
		// the default passcode. In every other case the method throws, including when
		// setParameters was never called.
		if (!isLoaded()) {
			if (isLazyInitialization()) {
				changePasscode(null);	
			} else {
				throw new KeyStoreNotLoadedException("Keystore is not loaded so keys cannot be retrieved");
			}
		}
		long start = System.currentTimeMillis();
		Key ret = keyStorage.getKeyInternal(alias);
		boolean createdNew = false;
		// A key is generated only when none is stored and the caller asked for one. If it cannot
		// be persisted, the method throws rather than return a key that would be lost.
		if (ret == null && createIfNotFound) {
			KeyGenerator generator = getKeyGenerator(keysize);
			SecretKey sKey = generator.generateKey();
			if (storeSecretKeyAndSaveToDisk(alias, sKey)) {
				ret = sKey;
				createdNew = true;
			} else {
				//If we have generated a key and cant get it stored something is very wrong
				throw new RuntimeException("Unable to save new key to keystore");
			}
		}
		Log.d(TAG, "PERFORMANCE getKey " + alias + (createdNew ? " (new)" : "") + ": " + (System.currentTimeMillis() - start));
		return ret;
	}

	public byte[] getKeyBytes(String alias, boolean createIfNotFound) {
		Key key = getKey(alias, createIfNotFound);
		// Returns null when the alias has no key and createIfNotFound is false.
		return key == null ? null : key.getEncoded();
	}
	
	public boolean isLoaded() {
		return keyStorage != null && keyStorage.isLoaded();
	}
	
	/**
	 * A simple way to determine if the manager is usable at the moment
	 * @return
	 */
	public boolean isInitialized() {
		return isLoaded() || isLazyInitialization();
	}

	public void setParameters(StoreType type, String filename) {
		// Keeps the current storage object, and so its loaded state, when both the type and the
		// file name match the request.
		if (keyStorage == null || 
			keyStorage.getType() != type ||
			!keyStorage.filename.equals(filename)) {
			keyStorage = getNewKeyStorage(type, filename);
		}
	}

	/**
	 * This will convert an old KeyManager and make it the requested type.
	 * @return false if conversion cant be done
	 */
	boolean convertTo(StoreType newType, String newFilename, String newPasscode) {
		// Sets the passcode on the current store first, then either copies every key into a
		// storage of the new type or just renames the file. The result reflects the final state.
		boolean ret = false;
		if (!isLoaded()) {
			setParameters(newType, newFilename);
		}
		String passcodeOrDefault = getPasscodeOrDefault(newPasscode);
		// If the passcode cannot be set, nothing is copied or renamed and false is returned.
		if (keyStorage.changePassword(passcodeOrDefault)) {
			boolean isFilenameUnchanged = keyStorage.filename.equals(newFilename);
			if (keyStorage.getType() != newType) {
				// When the name does not change, the copy is written beside the old file under a
				// suffixed name (for example "keys" becomes "keys-tmpStore") and renamed back once
				// the old file is gone.
				KeyStorage newStorage = getNewKeyStorage(newType, newFilename + (isFilenameUnchanged ? "-tmpStore" : ""));
				newStorage.changePassword(passcodeOrDefault);
				Set<String> aliases = keyStorage.getAliases();
				// The PASSCODE_ALIAS entry is left out of the copy.
				aliases.remove(PASSCODE_ALIAS);
				for (String alias : aliases) {
					if (!newStorage.storeKey(alias, keyStorage.getKeyInternal(alias))) {
						// A key that fails to copy is only logged; the rest are still copied.
						logStackTrace("Unable to store key for alias: " + alias);	
					}					
				}
				if (newStorage.saveToDisk()) {
					// The old store is closed and its file deleted before the rename, so the
					// target name is free.
					keyStorage.unLoad();
					keyStorage.deleteFile();
					// don't try to rename if the filenames are different
					if (!isFilenameUnchanged || newStorage.renameFile(newFilename)) {
						keyStorage = newStorage;					
					} else {
						logStackTrace("Unable to rename newStorage manager file to " + newFilename);					
						return false;
					}
				} else {
					logStackTrace("Unable to store new key storage to disk");
					return false;
				}
			} else if (!isFilenameUnchanged && !keyStorage.renameFile(newFilename)){
				logStackTrace("Unable to rename manager file to " + newFilename);
			}
			// True only when the store is open, of the requested type and under the requested
			// name.
			ret = isLoaded() && keyStorage.getType() == newType && keyStorage.filename.equals(newFilename);
		} else {
			logStackTrace("Unable to change passcode during conversion");
		}
		return ret;
	}
	
	public boolean areAnyManagerFilesFound(String filename) {
		boolean found = false;
		// Probes each StoreType with a throwaway storage that is never loaded.
		for (StoreType type : StoreType.values()) {
			KeyStorage work = getNewKeyStorage(type, filename);
			if (work.isFileFound()) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public boolean isManagerFileFound() {
		// Needs setParameters (or loadFromDisk) to have run first.
		if (keyStorage == null) {
			throw new KeyStoreNotLoadedException("KeyStorage is not established. Use #setParameters before calling this");
		}
		return keyStorage.isFileFound();
	}
	
	public boolean loadFromDisk(StoreType type, String filename, String passcode) throws EOFException, IOException {
		boolean ret = false;
		setParameters(type, filename);
		boolean validPasscode = false;
		try {			
			// A missing file is logged and then handled like a wrong passcode, so the store is
			// unloaded. EOFException is rethrown without unloading. Any other IOException unloads
			// first, then rethrows.
			validPasscode = keyStorage.loadFromDisk(getPasscodeOrDefault(passcode));
		} catch (FileNotFoundException e) {
			handleException(e);
		} catch (EOFException e) {
			throw e;
		} catch (IOException e) {			
			unLoad();
			throw e;
		}
		if (!validPasscode) {
			unLoad();
		} else {		    	
			// A correct passcode is not enough: without the requirements entry the store is
			// unloaded and false is returned.
			Key key = keyStorage.getKeyInternal(PASSCODE_REQUIREMENTS_ALIAS);
			if (key != null) {
				psEnc = new MstrMobilePasswordSettings(key.getEncoded());
				ret = keyStorage.isLoaded();
			} else {
				unLoad();
			}
		}
		return ret;
	}
	
	public void deleteAllManagerFiles(String filename) {
		// Deletes the file for every store type under this name, without opening any of them.
		for (StoreType type : StoreType.values()) {
			KeyStorage work = getNewKeyStorage(type, filename);
			work.deleteFile();
		}			
	}

	public void unLoad() {
		if (keyStorage != null) {
			keyStorage.unLoad();
		}
		psEnc = null;
	}
	
	/**
	 * This method also assumes that the PasscodeManager is up to date such that any calls to it by this method will have to latest information
	 * @param newPasscode - The new Passcode
	 */
	public boolean changePasscode(String newPasscode) {
		if (keyStorage == null) {
			return false;
		}
		// The result of changePassword is not checked. The passcode is applied before the settings
		// entry is written, so that entry is stored under the new hash.
		keyStorage.changePassword(getPasscodeOrDefault(newPasscode));
		psEnc = app.getPasswordSettings();
		if (psEnc != null) {
			// The settings bytes are wrapped as an AES key only so they fit the alias-to-key
			// store; loadFromDisk reads them back with getEncoded. When the app has no settings,
			// any existing entry is left as it is.
			SecretKey prKey = new SecretKeySpec(psEnc.toByteArray(), KEY_GENERATOR_ALGORITHM);
			if (!storeSecretKeyAndSaveToDisk(PASSCODE_REQUIREMENTS_ALIAS, prKey)) {
				unLoad();
			}
		}
		// Reports whether the storage is open after the change.
		return keyStorage.isLoaded();
	}

	public MstrMobilePasswordSettings getPasswordSettings() {
		return psEnc;
	}

	public String getHashFromString(String passcode) {
		return keyStorage.getHashString(passcode);
	}
	
	boolean isLazyInitialization() {
		MstrMobilePasswordSettings pwdSettings = app.getPasswordSettings();
		// Missing settings count as test mode. isManagerFileFound cannot throw here because
		// keyStorage is checked for null before it.
		boolean isTestMode = pwdSettings != null ? pwdSettings.isTestMode() : true;
		return isTestMode && keyStorage != null && !isManagerFileFound();
	}

	private KeyStorage getNewKeyStorage(StoreType type, String filename) {
		// Ignores type and always builds an SQLCipherWrapper.
		return new SQLCipherWrapper(app, filename);
	}

	private boolean storeSecretKeyAndSaveToDisk(String alias,
			SecretKey prKey) {
		// saveToDisk runs only if storeKey succeeded.
		return keyStorage.storeKey(alias, prKey) && keyStorage.saveToDisk();
	}

	private KeyGenerator getKeyGenerator(int keySize) {
		// If AES is unavailable, the error is logged, nothing is cached and null is returned.
		synchronized (generators) {
			KeyGenerator generator = generators.get(keySize);
			if (generator == null) {
				try {
					generator = KeyGenerator.getInstance(KEY_GENERATOR_ALGORITHM);
					generator.init(keySize);
					generators.put(keySize, generator);
				} catch (NoSuchAlgorithmException e) {
					handleException(e);
				}
			}
			return generator;
		}
	}
	
	private static void logStackTrace(String message) {
		// The Throwable exists only so the log carries the caller's stack trace.
		Log.e(TAG, message, new Throwable(message));
	}

	private static void handleException(Exception e) {
		Log.e(TAG, e.toString(), e);
	}

	private static String getPasscodeOrDefault(String passcode) {
		// An empty passcode passes through unchanged, so getHash returns an empty array for it.
		return passcode == null ? DEFAULT_DPC : passcode;
	}
	
	/**
	 * Returns the database password as a hex literal built from a 256-bit key stored under the database alias.
	 */
	public String getDatabasePassword() {
		// Creates the 256-bit key on first use and formats it as x"<hex>". 32 bytes give 64 hex
		// digits, 67 characters in all.
		StringBuilder sb = new StringBuilder();
		sb.append("x\"");
		sb.append(Hex.encodeHex(getKey(DB_ALIAS, true, 256).getEncoded()));
		sb.append('\"');
		return sb.toString();
	}
	
	public static enum StoreType {
		SQLCIPHER;
	}
	
	public static final class KeyStoreNotLoadedException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private KeyStoreNotLoadedException(String msg) {
			super(msg);
		}
		
	}
	
	/**
	 * File operations here resolve the name in the app's private files directory through
	 * getFileStreamPath.
	 */
	abstract static class KeyStorage {
		protected static final int FILE_OUTPUT_MODE = Context.MODE_PRIVATE;
		
		protected String filename;
		protected Context ctx; 
		
		protected KeyStorage(Context ctx, String filename) {
			// A null or empty name leaves filename null.
			if (filename != null && !filename.equals("")) {
				this.filename = filename;
			}
			this.ctx = ctx;
		}
		
		protected abstract boolean isLoaded();
		protected abstract Key getKeyInternal(String alias);
		protected abstract boolean storeKey(String alias, Key key);
		protected abstract boolean saveToDisk();
		protected abstract boolean loadFromDisk(String passcode) throws IOException;
		protected abstract void unLoad();
		protected abstract boolean changePassword(String passcode);
		
		protected abstract String getHashString(String passcode);
		
		protected abstract StoreType getType();
		protected abstract Set<String> getAliases();
		
		protected boolean isFileFound() {
			File file = ctx.getFileStreamPath(filename);
			return file != null && file.exists();
		}
		
		protected boolean deleteFile() {
			return ctx.getFileStreamPath(filename).delete();
		}

		protected boolean renameFile(String newName) {
			boolean ret = false;
			// filename is updated only after a successful rename.
			if (ctx.getFileStreamPath(filename).renameTo(ctx.getFileStreamPath(newName))) {
				ret = true;
				filename = newName;
			}
			return ret;
		}
		
		protected static void closeStream(Closeable stream) {
			// A failure to close is logged, not thrown.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					handleException(e);
				}
			}
		}
		
	}

	private static class SQLCipherWrapper extends KeyStorage {
		
		private static final String CRYPTO_PROVIDER = "BC";
		private static final String PBE_ALGORITHM = "PBKDF2WithHmacSHA1";
		private static final String PBE_CONFIG_FILE_NAME = "12345";
		/**
		 * Static, so every instance in the process shares one salt. initPBEConfig loads it once.
		 */
		private static byte[] salt;

		/**
		 * Index 1 is the default round count, index 2 the key length in bits and index 3 the salt
		 * length in bytes. Four ints take 4 × 4 = 16 bytes, which is the header size read from the
		 * config file.
		 */
		private static final int[] DEFAULT_PBE_CONFIG = { 1, 4000, 256, 20 };
		private static final int PBE_CONFIG_BYTE_SIZE = DEFAULT_PBE_CONFIG.length * 4;

		/**
		 * An empty array used only as a lock object for initPBEConfig.
		 */
		private static int pbeSync[] = new int[0];
		private static int pbeRounds = DEFAULT_PBE_CONFIG[1];
		private static int pbeKeyLength = DEFAULT_PBE_CONFIG[2];

		private KeyBinaryValueDBAdapter db;
		private MstrApplication app;
		
		private SQLCipherWrapper(MstrApplication app, String filename) {
			super(app, filename);
			this.app = app;
			this.db = new KeyBinaryValueDBAdapter(app, filename);
		}

		@Override
		protected boolean isLoaded() {
			// The store counts as loaded exactly when the adapter holds a password.
			return db.getPassword() != null;
		}
		
		@Override
		protected Key getKeyInternal(String alias) {
			byte[] value = db.getKeyValue(alias);
			return value == null ? null : new SecretKeySpec(value, KEY_GENERATOR_ALGORITHM);
		}

		@Override
		protected boolean storeKey(String alias, Key key) {
			// The key is written to the database at once, so this always reports success.
			db.addKeyValuePair(alias, key.getEncoded());
			return true;
		}

		/**
		 * Keys are written to the database as they are stored, so nothing is left to save.
		 * @return always returns true
		 */
		@Override
		protected boolean saveToDisk() {
			return true;
		}

		@Override
		protected boolean loadFromDisk(String passcode) throws IOException {
			String hash = getHashString(passcode);
			return loadFromDiskWithHash(hash);
		}

		private boolean loadFromDiskWithHash(String hash) {
			// The adapter is opened with the hash, then asked whether that hash really opened the
			// database.
			db.init(app.getDBManager(), hash);
			return db.passwordValid();
		}
		
		@Override
		protected void unLoad() {
			// Clearing the password after closing makes isLoaded return false.
			db.close();
			db.clearPassword();
		}

		@Override
		protected boolean changePassword(String passcode) {
			String hash = getHashString(passcode);
			// An open database is rekeyed in place. An unopened one is deleted and recreated, so
			// any keys in that file are lost. The method always returns true.
			if (isLoaded()) {
				db.changePasscode(hash);
			} else {
				//get rid of old pbe algorithm
				deleteFile(); 
				//init db with new password
				db.init(this.app.getDBManager(), hash);
			}
			return true;
		}

	    @Override
	    protected String getHashString(String password) {
	    	// Same x"<hex>" form as the database password. With the default 256-bit derived key it
	    	// holds 64 hex digits.
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("x\"");
	    	sb.append(Hex.encodeHex(getHash(password)));
	    	sb.append('\"');
	    	return sb.toString();
	    }
		
		private void initPBEConfig() {
			synchronized (pbeSync) {
				// Lookup order: the cached salt, then the salt saved in the database, then the
				// older config file, and finally a new random salt of DEFAULT_PBE_CONFIG[3] bytes
				// that is saved to the database.
				if (salt == null) {
					salt = app.getDBManager().getSaltOfPBEKey();
					if (salt == null) {
						File file = app.getFileStreamPath(PBE_CONFIG_FILE_NAME);
						if (file != null && file.exists()) {
							//old config stuff is here
							initPBEConfigFromFile();
						} else {
							salt = new byte[DEFAULT_PBE_CONFIG[3]];
							new SecureRandom().nextBytes(salt);
							app.getDBManager().saveSaltOfPBEKey(salt);
						}
					}
				}
			}
		}

		private void initPBEConfigFromFile() {
			// Reads four big-endian ints (ByteBuffer's default order): one unused value, the
			// rounds, the key length, and the salt length. The salt bytes follow. The rounds and
			// key length overwrite the static defaults for the rest of the process.
			ByteBuffer buffer = ByteBuffer.allocate(PBE_CONFIG_BYTE_SIZE);
			InputStream is = null;
			try {
				is = app.openFileInput(PBE_CONFIG_FILE_NAME);
				is.read(buffer.array());
				//not using pbeAlg because always using default
				buffer.getInt();
				pbeRounds = buffer.getInt();
				pbeKeyLength = buffer.getInt();
				salt = new byte[buffer.getInt()];
				is.read(salt);
				//Move the salt to the database and delete the old config file.
				app.getDBManager().saveSaltOfPBEKey(salt);
				app.deleteFile(PBE_CONFIG_FILE_NAME);
			} catch (IOException e) {
				handleException(e);
			} finally {
				closeStream(is);
			}
		}
		

		protected byte[] getHash(String passcode) {
			byte[] ret = new byte[0];
			// A null or empty passcode, or any of the caught crypto errors, yields an empty array.
			if (passcode != null && passcode.length() > 0) {
				try {
					initPBEConfig();
					SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE_ALGORITHM, CRYPTO_PROVIDER);
					// The key length is given in bits, so the default 256 yields 32 bytes.
					KeySpec keySpec = new PBEKeySpec(passcode.toCharArray(), salt, pbeRounds, pbeKeyLength);
					long start = System.currentTimeMillis();
					ret = factory.generateSecret(keySpec).getEncoded();
					Log.d(TAG, "PERFORMANCE getHash took " + (System.currentTimeMillis() - start) + "ms to generate the PBE key");
				} catch (InvalidKeySpecException e) {
					Log.e(TAG, "", e);
				} catch (NoSuchProviderException e) {
					//log exception
					Log.e(TAG, "BC does not exist", e);
				} catch (NoSuchAlgorithmException e) {
					//log exception
					Log.e(TAG, PBE_ALGORITHM + " does not exist", e);
				}
			}
			return ret;
		}

		@Override
		protected Set<String> getAliases() {
			return db.getKeys();
		}

		@Override
		protected StoreType getType() {
			return StoreType.SQLCIPHER;
		}
		
		protected boolean isFileFound() {
			return db.databaseFileExists();
		}
		
		protected boolean deleteFile() {
			// This and isFileFound use the adapter's database path instead of the files directory
			// used by the base class.
			return new File(db.getDatabasePath()).delete();
		}
		
		protected boolean renameFile(String newName) {
			// An open store is closed before the move and reopened afterwards with the same hash.
			// If the move fails, it is reopened under the old name.
			String hash = db.getPassword();
			if (hash != null) {
				unLoad();
			}
			boolean success = new File(db.getDatabasePath()).renameTo(new File(db.getDatabaseFolder() + newName));
			if (success) {
				filename = newName;
				db = new KeyBinaryValueDBAdapter(app, filename);
			}
			if (hash != null) {
				loadFromDiskWithHash(hash);
			}
			return success;
		}
		
	}

	
}
