/*
 * Preferences adapter over the unencrypted "prefs" database; it accepts any password, and
 * MstrDBManager opens it with the empty one.
 */
package com.ralrerix.android.db;

import android.content.Context;

public class PlaintextPreferencesDBAdapter extends PreferencesDBAdapter {
    protected static final String DATABASE_NAME = "prefs";
    
    public PlaintextPreferencesDBAdapter(Context ctx) {
        super(ctx, DATABASE_NAME);
    }
    
    @Override
    public boolean passwordValid() {
        return true;
    }
}
