/*
 * Caches result-set data in SQLite as a tree of keyed entries, one root per project, with named
 * string values attached to each entry. An in-memory list holds the current path, where the list
 * index equals the node's level. putData and getData first reuse the part of that path matching
 * their keys, then write or read rows for the remaining keys. A parent entry can record a default
 * child row, and getData follows those links when it loads entries so that data stored deeper is
 * found from a higher key. Prepared statements and cursors are static, so all instances share them
 * once created.
 */
package com.ralrerix.android.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralrerix.android.utils.Base64Harder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Disc storage, based on SQLite db.
 */
public class ResSetDbStore {

	private final static String TAG = "MSTR ResSetDbStore";
    
	/**
	 * Fetches one entry by rowid with columns key, level, parent, child, read by index in
	 * getChildNode.
	 */
	private static final String NODE_BY_ID_SQL = 
		"SELECT key, level, parent, child FROM " + ResSetOpenHelper.INDEX_TABLE_NAME + " WHERE rowid = ?";
	
	/**
	 * Root entries are stored with parent -1, which NODE_BY_KEY_SQL also uses to find them.
	 */
	private static final String 
		NODE_BY_KEY_SQL = "SELECT rowid, level, child FROM " 
		                + ResSetOpenHelper.INDEX_TABLE_NAME
		                + " WHERE key = ? AND parent = ?"
	    , ADD_NODE_SQL = "INSERT OR REPLACE INTO " + ResSetOpenHelper.INDEX_TABLE_NAME
		                + "(key, parent, level) VALUES (?, ?, ? )"
		, SET_CHILD_REF_SQL = "UPDATE " + ResSetOpenHelper.INDEX_TABLE_NAME 
		                + " SET child=? WHERE rowid = ?";
	
	/**
	 * Values are unique per (parent, name) in the schema, so storing a name again for the same
	 * entry replaces its old value.
	 */
	private static final String 
		ADD_VALUES_SQL = "INSERT OR REPLACE INTO " + ResSetOpenHelper.DATA_TABLE_NAME
		                + "(parent, name, value) VALUES (?, ?, ? )"
	    , VALUES_SQL = "SELECT rowid, name, value FROM " + ResSetOpenHelper.DATA_TABLE_NAME
		                + " WHERE parent = ?" ;

	
	/**
	 * One tree entry in memory: mId is its rowid, mChild the in-memory default child and
	 * mChildRowId the stored default child rowid.
	 */
	private static class Node {
		
		Node mParent;
		Node mChild;
		
		/**
		 * Stays -1 until the entry is read from or inserted into the database.
		 */
		long mId = -1;
		long mChildRowId = NO_ROW_ID;
		Properties mValues = new Properties();
		String mKey;
		int mLevel;
		
		Node() {
		}
		
		Node(String key, int level) {
			mKey = key;
			mLevel = level;
		}
		
		/**
		 * Stores the value only when valueLevel equals level, so a value meant for another level
		 * is ignored.
		 */
		Node(String key, int level, String value, String valueName, int valueLevel) {
			this (key, level);
			if (valueLevel == level) {
				mValues.setProperty(valueName, value);
			}
			mKey = key;
			mLevel = level;
		}
		
		/**
		 * Lookup for data value, including all child nodes.
		 */
		public String getValue(String name) {
			// The node's own value wins; otherwise the search continues down the mChild chain, so
			// a descendant's value is visible from any ancestor whose default links lead to it.
			String res = mValues.getProperty(name);
			if (null == res && mChild != null) {
				res = mChild.getValue(name);
			} 
			return res;
		}
		
		public void setValue(String name, String value) {
			mValues.setProperty(name, value);
		}
		
		public void finalize() {
			mValues = null;
		}
	}
	
    private SQLiteDatabase mDb;
    /**
     * The current path from the project root: index i holds the node of level i, kept so by
     * addToNodes.
     */
    private List<Node> nodes = new ArrayList<Node>();
    
    /**
     * Static, so each is compiled once against the first instance's database and then rebound and
     * shared by every instance.
     */
    private static SQLiteStatement mAddNodeStmt, mSetChildRefStmt;
    private static SQLiteStatement mInsertValueStmt;

    /**
     * Created by StorageManager.openCursor on first use and requeried with new arguments
     * afterwards; each query deactivates its cursor when done.
     */
    private static SQLiteCursor mNodeByKeyCursor, mNodeByIdCursor, mValuesCursor;
    
    static final int NO_ROW_ID = -1;
    
    /**
     * Opens the store for the given project, creating the project root node if missing.
     */
    ResSetDbStore(SQLiteDatabase db, String projId) {
        mDb = db;
        // A null parent makes the lookup use parent -1, the marker for project roots; a root that
        // is found is placed at level 0 of the path.
        Node projNode = getNodeByKey(null, projId);
        if (null == projNode) {
        	addNode(projId, 0, false);
        }
    }
    
    public void onLowMemory() {
        Log.i(TAG, getClass().getCanonicalName() + "; LOW MEMORY");
    	// Only the in-memory path is dropped; the database rows stay.
    	nodes.clear();
    }
    
    /**
     * Put resultset data to storage
     */
    public void putData(String paramStr) {
    	try {
    		// Expected JSON: level, keys (path keys starting at that level), data, optional
    		// updateParent and optional extras entries of the form {l, n, v}.
    		JSONObject params = new JSONObject (paramStr);
    		int level = params.getInt("level");
    		JSONArray keys = params.getJSONArray("keys");
    		String data = params.getString("data");
    		boolean updateParent =  params.optBoolean("updateParent");
    		JSONArray extras = params.optJSONArray("extras");
    		
    		Node n = null;
    		mDb.beginTransaction();
    		try {
	    		int l = level;
	    		int i;
	    		int keysLength = keys.length();
	    		int nodesSize = nodes.size();
	    		// Finds the longest prefix of keys matching the path from level on. Example: path
	    		// keys [P, A, B, C], level 1, keys [A, X]: A matches, B differs, so l stops at 2.
	    		for (i = 0; i < keysLength && l < nodesSize; i++, l++) {
	    	    	String key = keys.getString(i);
	    			n = nodes.get(l);
	    			if (!n.mKey.equals(key)) break;
	    		}
	    		
	    		// Drops the mismatched tail; in the example the path becomes [P, A] and X is then
	    		// added at level 2.
	    		removeNodes(l);
	    		
	    		for (; i < keysLength; i++, l++) {
	    	    	String key = keys.getString(i);
	    			// addNode reuses a stored row for this parent and key or inserts one, then
	    			// appends the node, so the next key sees it as its parent.
	    			n = addNode (key, l, updateParent);
	    		}
	    		
	    		// The data goes on the node of the last key; when every key already matched, that
	    		// is the last matched node and any deeper nodes were dropped by removeNodes.
	    		setValue ( n.mLevel, "data", data);
	    		
				if (null != extras) {
					for (i = 0, l = extras.length(); i < l; i ++) {
						JSONObject o = extras.getJSONObject(i);
			    		// Each extra writes value v under name n on the path node at level l,
			    		// which must already be on the path.
			    		setValue (o.getInt("l"), o.getString("n"), o.getString("v"));
					}
				}
		    	
		    	// On any exception this is skipped and the rows roll back; the in-memory path is
		    	// then cleared below.
		    	mDb.setTransactionSuccessful();
    		} finally {
    			mDb.endTransaction();
    		}
	    	
    	} catch (Exception e) {
    		Log.d(TAG, e.toString());
    		// Any failure, including bad JSON, clears the path, since it may hold nodes whose rows
    		// were rolled back.
    		nodes.clear();
    	}
    }
    
    /**
     * Get resultset data from storage
     */
    public String getData(int level, String[] keys) {
		Node n = null;
		Node parent = null;
		String data = null;
		boolean newNodes = false;
		
		int l = level;
		int nodesSize = nodes.size();
		// The node just above level is the parent for the first key when it is on the path; at
		// level 0 or past the path, parent stays null and lookups search root entries.
		if (l > 0 && l <= nodesSize) {
			parent = nodes.get(l - 1);
		}
		
		int i;
		// Same prefix match as putData, but parent follows each matched node so the first
		// unmatched key is looked up under it.
		for (i = 0; i < keys.length && l < nodesSize; i++, l++) {
			n = nodes.get(l);
			if (!n.mKey.equals(keys[i])) break;
			parent = n;
		}
		
		removeNodes(l);

		for (; i < keys.length; i++, l++) {
			n = getNodeByKey(parent, keys[i]);
			// A key missing from the database ends the lookup with null; the path keeps the nodes
			// found so far.
			if (null == n) return data; 
			parent = n;
			newNodes = true;
		}

		if (newNodes) {
			// Follows stored default-child links from the last found node down to the deepest one,
			// appending each to the path; a link that cannot be loaded makes n null and no data is
			// returned.
			n = loadChildren(n);
		}
		
		if (null != n) {
			// Example: key A is found with no data, but its stored default child B has data;
			// loadChildren returns B and B's data is returned. When every key matched the path, no
			// rows are read and the search uses mChild links already in memory.
			data = n.getValue("data");
		}

		return data;
    }
    
    public void setAsDefault(int level) {
		// level must be at least 1 and on the path, since the node's parent is dereferenced; the
		// stored child reference is written, in its own transaction, only when the default
		// changes.
		Node n = nodes.get(level);
		Node parent = n.mParent;
		if (parent.mChild != n) {
			parent.mChild = n;
			mDb.beginTransaction();
			try {
				setChildRef(parent);
		    	mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
    }
    
    public void setValue(int level, String name, String value) {
		// Updates the value in memory and persists it; level must be on the path.
		Node n = nodes.get(level);
		addValue(n, name, value);
    }
    
    public String getValue(String name, int level) {
    	String res = null;
    	
		// A negative level searches from the root downward and returns the first hit, so the
		// shallowest node wins; otherwise only that node's own values are read, without following
		// children, and a level past the path gives null.
		if (level < 0) {
	    	for (Node n : nodes) {
	    		res = n.mValues.getProperty(name);
	    		if (null != res) break;
	    	}
		} else
		if (level < nodes.size()) {
			res = nodes.get(level).mValues.getProperty(name);
		}
		return res;
    }
    
    public boolean hasNode(int level) {
    	return nodes.size() > level && nodes.get(level) != null;
    }
    
    public String getKey(int level) {
    	return nodes.size() > level ? nodes.get(level).mKey : null;
    }

    public String getKeys() {
    	// Returns the path keys from the root as a JSON array string, for example ["P","A"].
    	JSONArray res = new JSONArray();
    	for (int i = 0, l = nodes.size(); i < l; i++) {
    		res.put(nodes.get(i).mKey);
    	}
    	return res.toString();
    }
    
    /**
     * Serves both as the set of URLs being downloaded and as the lock guarding that set and the
     * values the download thread writes.
     */
    private HashMap loadingUrls = new HashMap();
    
    public String getImage(String url, final int level) {
    	try {
	    	// An image is cached as a value named "I:" plus the URL; reading looks on the node at
	    	// level, or on every path node when level is negative.
	    	final String key = "I:" + url;
	    	synchronized (loadingUrls) { 
		    	// While a download for this URL is running, the lookup is skipped and the plain
		    	// URL is returned.
		    	if (!loadingUrls.containsKey(url)) {
		    		String imageStr = getValue(key, level);
		    		// A cached image comes back as a PNG data URL; otherwise a download starts and
		    		// the plain URL is returned.
		    		if (null != imageStr) 
		    			return "data:image/png;base64," + imageStr;
		    		else
		    		if (!loadingUrls.containsKey(url)) {
		    			loadingUrls.put(url, url);
		    			final String imageUrl = url;
		    			// The target node is captured now; with a negative or out-of-range level,
		    			// the image is downloaded but stored nowhere.
		    			final Node node = level >= 0 && level < nodes.size() ? nodes.get(level) : null;
		    			// download the image in background and cache it as base64 PNG
		    			new Thread() {
		    				public void run() {
		    					InputStream is = null;
		    					try {
		    						URL u = new URL (imageUrl);
		    						is = u.openStream();
		    						BufferedInputStream bis = new BufferedInputStream(is);
		    						
		    						Bitmap b = BitmapFactory.decodeStream(bis);
		    						ByteArrayOutputStream os = new ByteArrayOutputStream();
		    						BufferedOutputStream bos = new BufferedOutputStream(os);
		    						
		    						// Re-encodes the downloaded image as PNG, matching the data
		    						// URL prefix used when reading.
		    						b.compress(Bitmap.CompressFormat.PNG, 100, bos);
									bos.flush();
					    			
		    						String imageStr = Base64Harder.encodeBytes(os.toByteArray(), Base64Harder.DONT_BREAK_LINES);
		    						if (null != node) {
		    							// Written outside any transaction; INSERT OR REPLACE
		    							// overwrites an earlier image for the same node and URL.
		    							mDb.execSQL(ADD_VALUES_SQL, new Object[] {node.mId, key, imageStr});
		    						}
		    		    			synchronized (loadingUrls) {
		    		    				// Later calls find the image in memory only while this
		    		    				// node is still at its level on the path.
		    		    				if (null != node) node.setValue(key, imageStr);
		    		    			}
		    					} catch (Exception e) {
		    		    			e.printStackTrace();
		    					} finally {
		    						if (null != is) {
		    							try { is.close(); } catch (Exception ce) { }
		    						}
	    		    				synchronized (loadingUrls) {
	    		    					// Cleared in finally, even after a failure, so a later
	    		    					// call can start the download again.
	    		    					loadingUrls.remove(imageUrl);
	    		    				}
		    					}
		    					
		    				}
		    			}.start();
		    		}
		    	}
	    	}
    	} catch (Exception e) {
        	e.printStackTrace();
    	}
    	// Also returned when anything above throws.
    	return url;
    }
    
    private Node getNodeByKey (Node parent, String key) {
    	Node n = null;
		long parentId = parent != null ? parent.mId : -1;
		String[] args = {key, String.valueOf(parentId)};
		
		try {
			mNodeByKeyCursor = StorageManager.openCursor(mDb, mNodeByKeyCursor, NODE_BY_KEY_SQL, args);
			
			if (mNodeByKeyCursor.getCount() > 0) {
				mNodeByKeyCursor.moveToFirst();
				n = new Node();
				try {
					n.mParent = parent;
					n.mKey = key;
					n.mId = mNodeByKeyCursor.getLong(0);
					n.mLevel = mNodeByKeyCursor.getInt(1);
					n.mChildRowId = NO_ROW_ID;
					if (!mNodeByKeyCursor.isNull(2)) {
					    n.mChildRowId = mNodeByKeyCursor.getLong(2);
		    		}
					
					// A stored level must be exactly one below the parent's; otherwise the
					// exception is logged and the node is not added to the path.
					if (parent != null && n.mLevel - 1 != parent.mLevel) {
						throw new IllegalStateException ("Wrong child node level.");
					}
					
					loadValues(n);
					// Appending puts this node at its level on the path and drops anything deeper.
					addToNodes (n);
					
				} catch (Exception ex) {
					Log.d(TAG, ex.toString() + ", sql=" + NODE_BY_KEY_SQL);
				}
			}
		} catch (Exception ex) {
			Log.d(TAG, ex.toString() + ", sql=" + NODE_BY_KEY_SQL);
		} finally {
			// Deactivated rather than closed, so openCursor can requery it on the next call.
			mNodeByKeyCursor.deactivate();
		}
		return n;
    }

    private Node loadChildren(Node parent) {
		Node n = parent;
		
		// Stops at a node with no stored default child (any id at most 0) or when a link cannot be
		// loaded, and returns the deepest node reached.
		while (n != null && n.mChildRowId > 0) {
			n = getChildNode(n);
		}
		
		return n;
    }
    
    private Node getChildNode(Node parent) {
    	Node n = null;
		String[] args = {String.valueOf(parent.mChildRowId)};
		
		try {
			mNodeByIdCursor = StorageManager.openCursor(mDb, mNodeByIdCursor, NODE_BY_ID_SQL, args);
			
			if (mNodeByIdCursor.getCount() > 0) {
				mNodeByIdCursor.moveToFirst();
				n = new Node();
				try {
					n.mId = parent.mChildRowId;
					n.mParent = parent;
					n.mKey = mNodeByIdCursor.getString(0);
					n.mLevel = mNodeByIdCursor.getInt (1);
					
					// check correct parent id
					long parentId = mNodeByIdCursor.getLong(2);
					// Rejects a row whose parent column does not point back to this parent, so
					// such a child reference is not followed.
					if (parent.mId != parentId) {
						Log.d(TAG, "Wrong parent id " + parentId 
								   + " for entry " + n.mId 
								   + ". Must be " + parent.mId);
						return null;
					}

					n.mChildRowId = NO_ROW_ID;
					if (!mNodeByIdCursor.isNull(3)) {
					    n.mChildRowId = mNodeByIdCursor.getLong(3);
		    		}
					// Links the child in memory so Node.getValue can reach it.
					parent.mChild = n;
					
					loadValues(n);
					addToNodes (n);
					
				} catch (Exception ex) {
					Log.d(TAG, ex.toString() + ", sql=" + NODE_BY_ID_SQL);
				}
			}
		} catch (Exception ex) {
			Log.d(TAG, ex.toString() + ", sql=" + NODE_BY_ID_SQL);
		} finally {
			mNodeByIdCursor.deactivate();
		}
    	return n;
    }
    
    private void loadValues(Node n) {
		String[] args = {String.valueOf(n.mId)};
		try {
			mValuesCursor = StorageManager.openCursor(mDb, mValuesCursor, VALUES_SQL, args);
			
			// Each row adds one name and value to the node, overwriting a value already held in
			// memory under that name.
			for (boolean flag = mValuesCursor.moveToFirst(); flag; flag = mValuesCursor.moveToNext()) {
				String nm = mValuesCursor.getString (1);
				String v = mValuesCursor.getString (2);
				n.setValue (nm, v);
			}

		} catch (Exception ex) {
			Log.d(TAG, ex.toString() + ", sql=" + VALUES_SQL);
		} finally {
			mValuesCursor.deactivate();
		}
    }
    
    private Node addNode(String key, int level, boolean updateParent) {
    	Node n = new Node(key, level);
		try {
			if (level > 0) {
				// The parent must already be on the path at level - 1.
				n.mParent = nodes.get(level - 1);
			}
			
			if (null == mAddNodeStmt) {
				mAddNodeStmt =  mDb.compileStatement(ADD_NODE_SQL);
			}

			
			// Reuses the stored row for this parent and key; getNodeByKey has then already loaded
			// its values and placed it on the path.
			Node stored = getNodeByKey(n.mParent, key);
			if (null != stored) {
				n = stored;
			} else {
				mAddNodeStmt.bindString(1, n.mKey);
				mAddNodeStmt.bindLong(2, n.mParent != null ? n.mParent.mId : -1);
				mAddNodeStmt.bindLong(3, n.mLevel);
				// The key is not stored under this parent yet, so INSERT OR REPLACE replaces no row.
				n.mId = mAddNodeStmt.executeInsert();
				mAddNodeStmt.clearBindings();
			}
			
			addToNodes (n);
			
			Node parent = n.mParent;
			if (parent != null) {
				// Root (level 0) entries never get a stored default child; any other parent whose
				// in-memory mChild is null always records the new node, and otherwise the stored
				// reference changes only when updateParent is true.
				if (parent.mLevel == 0) {
					updateParent = false;
				} else
				if (parent.mChild == null) {
					updateParent = true;
				}
				
				// In memory the new node always becomes the parent's default child, even when the
				// stored reference is left unchanged.
				parent.mChild = n;
				if (updateParent) {
					// update default
					setChildRef(parent);
				}
			}
			
		} catch (SQLException ex) {
			Log.d(TAG, ex.toString() + ", sql=" + ADD_NODE_SQL);
		}
		return n;
    }

	private void addValue(Node n, String name, String value) {
		try {
			n.setValue(name, value);
			
			// Compiled once here; saveValue relies on it being set.
			if (null == mInsertValueStmt) {
				mInsertValueStmt =  mDb.compileStatement(ADD_VALUES_SQL);
			}
			
			saveValue(n.mId, name, value);
			
		} catch (SQLException ex) {
			Log.d(TAG, ex.toString() + ", sql=" + ADD_VALUES_SQL);
		}
	}
    
    private void saveValue(long id, String name, String value) {
    	try {
			mInsertValueStmt.bindLong(1, id);
			mInsertValueStmt.bindString(2, name);
			mInsertValueStmt.bindString(3, value);
			mInsertValueStmt.executeInsert();
			mInsertValueStmt.clearBindings();
		} catch (SQLException ex) {
			Log.d(TAG, ex.toString() + ", sql=" + ADD_VALUES_SQL);
		}
    }
    
    private void setChildRef (Node n) {
    	try {
    		if (null == mSetChildRefStmt) {
    			mSetChildRefStmt =  mDb.compileStatement(SET_CHILD_REF_SQL);
    		}
    		
    		// Needs n.mChild set; stores that child's rowid in n's child column.
    		mSetChildRefStmt.bindLong(1, n.mChild.mId);
    		mSetChildRefStmt.bindLong(2, n.mId);
    		mSetChildRefStmt.execute();
    		mSetChildRefStmt.clearBindings();
    		
    	} catch (SQLException ex) {
    		Log.d(TAG, ex.toString() + ", sql=" + SET_CHILD_REF_SQL);
    	}
    }

	private void finishLoading(Node n) {
		loadValues(n);
		addToNodes (n);
	}
	
	private void addToNodes(Node n) {
    	// A node can sit at most one level past the current end. Example: with path size 3 and a
    	// node of level 1, index 0 is kept, the node becomes index 1 and the size is 2.
    	if (nodes.size() < n.mLevel) {
    		throw new IllegalArgumentException ("Wrong node level");
    	}
    	removeNodes(n.mLevel);
    	nodes.add(n);
	}

	private void removeNodes(int level) {
		// Removes from the end down to level; a level at or past the size removes nothing.
		for (int i = nodes.size() - 1; i >= level; i--) {
			nodes.remove(i);
		}
	}
}
