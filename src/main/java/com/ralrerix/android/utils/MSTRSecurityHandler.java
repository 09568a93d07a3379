/*
 * Decides which app features are available from Android managed configuration and applies a
 * configured startup URL. initializeSecurityFramework acts only on API 21 and later: it loads the
 * application restrictions bundle and the manifest restriction entries, reads the tablet flag,
 * creates a receiver for restriction-change broadcasts and then applies the URL. onStart registers
 * that receiver with the activity and onStop unregisters it, so changes that arrive while the
 * activity is started replace the stored restrictions. Each lookup reads the bundle when it is
 * non-empty and otherwise falls back to the manifest entries.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralrerix.android.MstrApplication;

import java.util.List;

public class MSTRSecurityHandler {
    
    /**
     * Managed-configuration keys; each is matched by exact string against the bundle or against
     * RestrictionEntry keys.
     */
    static final String SECURITY_SETTINGS_DISABLE_EMAIL                 = "DisableEmail";
    static final String SECURITY_SETTINGS_DISABLE_OPEN_IN               = "DisableOpenIn";
    static final String SECURITY_SETTINGS_DISABLE_PRINT                 = "DisablePrint";
    static final String SECURITY_SETTINGS_DISABLE_COPY_PASTE            = "DisableCopyPaste";
    static final String SECURITY_SETTINGS_DISABLE_CAMERA_ACCESS         = "DisableCameraAccess";
    static final String SECURITY_SETTINGS_DISABLE_LOCATION_SERVICES     = "DisableLocationServices";
    static final String SECURITY_SETTINGS_DISABLE_SAVE_TO_PHOTOS        = "DisableSaveToPhotos";
    /**
     * Phone and tablet variants of the startup URL; applyConfigurationURL reads only the one that
     * matches isTablet.
     */
    static final String SECURITY_SETTINGS_CONFIGURATION_URL_PHONE       = "ConfigurationURLP";
    static final String SECURITY_SETTINGS_CONFIGURATION_URL_TABLET      = "ConfigurationURLT";
    /**
     * Master switch for isFeatureAvailable: while it reads false, none of the Disable keys above
     * has any effect.
     */
    static final String SECURITY_SETTINGS_ENABLE_DATA_LOSS_PREVENTION   = "EnableDataLossPrevention";
    
    public boolean securityFrameworkInitialized = false;
    public boolean authorized = false;
    public boolean isTablet = false;
    
    /**
     * Obtained during initialization and reused by the change receiver to re-read both sources;
     * null before that and on API levels below 21.
     */
    RestrictionsManager restrictionsManager = null;
    /**
     * Managed values for this app, replaced wholesale on each change broadcast; null or empty
     * means the manifest entries are used instead.
     */
    public Bundle applicationRestrictions = null;
    /**
     * Restriction entries declared by the package; their selected values act as defaults when the
     * bundle is unusable.
     */
    List<RestrictionEntry> manifestRestrictions = null;
    
    /**
     * Filter and receiver are created once and reused across repeated initialization, so onStart
     * and onStop always pass the same receiver object.
     */
    private IntentFilter restrictionsFilter = null;
    private BroadcastReceiver restrictionsReceiver = null;

    /**
     * Writes both sources to the debug log; the bundle becomes space-separated pairs such as
     * DisableEmail=true DisablePrint=false.
     */
    private void logRestrictions() {
        
        if (this.applicationRestrictions != null) {
            
            String msg = "";
            
            for (String key : this.applicationRestrictions.keySet()) {
                
                msg += key + "=" + this.applicationRestrictions.get(key) + " ";
                
            }
            
            Log.d("applicationRestrictions", msg);
            
        }
        
        if (this.manifestRestrictions != null) {
            
            Log.d("manifestRestrictions", this.manifestRestrictions.toString());
            
        }
        
    }
    
    /**
     * An empty bundle counts the same as a missing one, which lets the manifest defaults take
     * over.
     */
    private boolean useApplicationRestrictions() {
        
        return (this.applicationRestrictions != null && this.applicationRestrictions.isEmpty() == false);
        
    }
    
    /**
     * True only when the bundle is unusable, so one lookup never mixes the two sources: once any
     * bundle value exists, manifest defaults are ignored for every key.
     */
    private boolean useManifestRestrictions() {
        
        return (this.useApplicationRestrictions() == false && this.manifestRestrictions != null && this.manifestRestrictions.isEmpty() == false);
    
    }
    
    /**
     * Features that stay available whatever the configuration; isFeatureAvailable skips every
     * check for them.
     */
    private boolean isAlwaysEnabledFeature(MSTRFeature feature) {
        
        boolean enabled = false;
        
        switch (feature) {
                
            case Annotation:
            case HttpFileStream:
                enabled = true;
                break;
                
                
            default:
                break;
        }
        
        return enabled;
    }
    
    /**
     * Reported unavailable whenever either configuration source is in use, even with data loss
     * prevention off; with no configuration they remain available.
     */
    private boolean isAlwaysDisabledFeature(MSTRFeature feature) {
        
        boolean disabled = false;
        
        switch (feature) {
                
            case Collaboration:
            case UsherAuthentication:
            case CertificateServer:
                disabled = true;
                break;
                
                
            default:
                break;
        }
        
        return disabled;
    }
    
    /**
     * Returns false when the key is absent, below API 21, or when neither source is in use.
     */
    private boolean checkManagedConfigurationBooleanForKey(String key) {
        
        boolean value = false;
        
        if (Build.VERSION.SDK_INT >= 21) {
            
            if (this.useApplicationRestrictions()) {
                
                if (this.applicationRestrictions.containsKey(key)) {
                    
                    value = this.applicationRestrictions.getBoolean(key);
                    
                }
                
            }
            else if (this.useManifestRestrictions()) {
                
                // Linear scan; the first entry with an equal key supplies its selected state and
                // ends the search.
                for(RestrictionEntry restriction : this.manifestRestrictions) {
                    
                    String restrictionKey = restriction.getKey();
                    
                    if (restrictionKey.equals(key)) {
                        
                        value = restriction.getSelectedState();
                        
                        break;
                        
                    }
                }
                
            }
        }
        
        return value;    
    }
    
    /**
     * Same lookup as the boolean variant but for strings; null means not configured, and callers
     * then apply nothing.
     */
    private String checkManagedConfigurationStringForKey(String key) {
        
        String value = null;
        
        if (Build.VERSION.SDK_INT >= 21) {
            
            if (this.useApplicationRestrictions()) {
                
                if (this.applicationRestrictions.containsKey(key)) {
                    
                    value = this.applicationRestrictions.getString(key);
                    
                }
                
            }
            else if (this.useManifestRestrictions()) {
                
                for(RestrictionEntry restriction : this.manifestRestrictions) {
                    
                    String restrictionKey = restriction.getKey();
                    
                    if (restrictionKey.equals(key)) {
                        
                        value = restriction.getSelectedString();
                        
                        break;
                        
                    }
                }
                
            }
        }
        
        return value;    
    }
    
    /**
     * Starts from available and narrows only when a configuration source is in use. Example with
     * the bundle {EnableDataLossPrevention=true, DisableEmail=true}: Email becomes unavailable;
     * Print finds no key, reads false and stays available; ScreenShot and any unlisted feature
     * become unavailable. With EnableDataLossPrevention=false, only the always-disabled features
     * are unavailable.
     */
    public boolean isFeatureAvailable(MSTRFeature feature) {
        
        boolean isAvailable = true;
        
        if ((this.useApplicationRestrictions() || this.useManifestRestrictions()) && this.isAlwaysEnabledFeature(feature) == false){
        
            if (this.isAlwaysDisabledFeature(feature)) {
                
                isAvailable = false;
                
            }
            else {

                boolean enableDataLossPrevention = this.checkManagedConfigurationBooleanForKey(SECURITY_SETTINGS_ENABLE_DATA_LOSS_PREVENTION);
                
                // Feature restrictions only apply while data loss prevention is enabled
                if (enableDataLossPrevention) {
                
                    switch (feature) {
                        
                        case Email:
                            isAvailable = !this.checkManagedConfigurationBooleanForKey(SECURITY_SETTINGS_DISABLE_EMAIL);
                            break;
                            
                        case OpenIn:
                            isAvailable = !this.checkManagedConfigurationBooleanForKey(SECURITY_SETTINGS_DISABLE_OPEN_IN);
                            break;
                            
                        // These features have no key of their own; inside this branch
                        // enableDataLossPrevention is true, so they are always unavailable here.
                        case DisablePreventDataLeakage:
                        case ScreenShot:
                        case SendFile:
                        case ApplyUrl:
                        case ExternalUrl:
                        case LinkDrill:
                            isAvailable = !enableDataLossPrevention;
                            break;
                         
                        case CopyPaste:
                            isAvailable = !this.checkManagedConfigurationBooleanForKey(SECURITY_SETTINGS_DISABLE_COPY_PASTE);
                            break;
                            
                        case Print:
                            isAvailable = !this.checkManagedConfigurationBooleanForKey(SECURITY_SETTINGS_DISABLE_PRINT);
                            break;
                            
                        case CameraAccess:
                            isAvailable = !this.checkManagedConfigurationBooleanForKey(SECURITY_SETTINGS_DISABLE_CAMERA_ACCESS);
                            break;
                            
                        case LocationServices:
                            isAvailable = !this.checkManagedConfigurationBooleanForKey(SECURITY_SETTINGS_DISABLE_LOCATION_SERVICES);
                            break;
                            
                        case SaveToPhotos:
                            isAvailable = !this.checkManagedConfigurationBooleanForKey(SECURITY_SETTINGS_DISABLE_SAVE_TO_PHOTOS);
                            break;
                            
                        // Any feature without a case here is unavailable while data loss
                        // prevention is on.
                        default:
                            isAvailable = false;
                            break;
                            
                    }
                }
            }
        }
        
        return isAvailable;
    
    }
    
    /**
     * Reports Default regardless of the loaded restrictions.
     */
    public SecurityFramework SecurityFramework()  {
        
        return SecurityFramework.Default;
        
    }
    
    /**
     * Registers the receiver only once initializeSecurityFramework has created it; earlier calls,
     * and calls below API 21, do nothing.
     */
    public void onStart(Activity activity) {
        
        if (Build.VERSION.SDK_INT >= 21) {
            
            if (activity != null && this.restrictionsReceiver != null && this.restrictionsFilter != null) {
            
                activity.registerReceiver(this.restrictionsReceiver, this.restrictionsFilter);
                
            }
            
        }
        
    }
    
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
    
    /**
     * Until this runs, both sources are null and every feature reads as available. Restrictions
     * and isTablet are loaded before applyConfigurationURL runs because it reads both; the
     * receiver is only created here and stays unregistered until onStart.
     */
    public void initializeSecurityFramework(Activity activity) {
        
        if (Build.VERSION.SDK_INT >= 21) {
            
            this.restrictionsManager = ((RestrictionsManager)activity.getSystemService(Context.RESTRICTIONS_SERVICE));
            this.applicationRestrictions = this.restrictionsManager.getApplicationRestrictions();
            this.manifestRestrictions = this.restrictionsManager.getManifestRestrictions(activity.getPackageName());
            
            this.isTablet = MstrApplication.getInstance().isTablet();
            
            this.logRestrictions();

            if (this.restrictionsFilter == null) {
                
                this.restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

            }

            if (this.restrictionsReceiver == null) {
                
                this.restrictionsReceiver = new BroadcastReceiver() {
                    
                    @Override
                    public void onReceive(Context context, Intent anIntent) {
                        
                        if (Build.VERSION.SDK_INT >= 21) {
                            
                            // Re-reads both sources through the manager stored at initialization;
                            // the configuration URL is not re-applied here, so only later lookups
                            // see the new values.
                            MSTRSecurityHandler.this.applicationRestrictions = MSTRSecurityHandler.this.restrictionsManager.getApplicationRestrictions();
                            MSTRSecurityHandler.this.manifestRestrictions = MSTRSecurityHandler.this.restrictionsManager.getManifestRestrictions(context.getPackageName());
                            
                            if (MSTRSecurityHandler.this.applicationRestrictions != null) {

                                Log.i("applicationRestrictions", "Restrictions Changed.");

                                MSTRSecurityHandler.this.logRestrictions();

                            }

                        }

                    }
                    
                };
            
            }
            
            this.applyConfigurationURL(activity);
            
        }
        
    }
    
    /**
     * Applies a configured URL once per distinct value by comparing it with the last applied URL
     * in private preferences, which reads "default" when none is saved. Example: saved "default"
     * and configured X, so the intent is rewritten and X is saved; on the next start with X
     * nothing changes.
     */
    public void applyConfigurationURL(Activity activity) {
        
        String configurationURL = null;
        
        if (this.isTablet) {
            
            configurationURL = this.checkManagedConfigurationStringForKey(SECURITY_SETTINGS_CONFIGURATION_URL_TABLET);
            
        }
        else {
            
            configurationURL = this.checkManagedConfigurationStringForKey(SECURITY_SETTINGS_CONFIGURATION_URL_PHONE);

        }
        
        if (configurationURL != null) {
            
            SharedPreferences mSharedPreferences = activity.getSharedPreferences("MSTRURLPreferences", Context.MODE_PRIVATE);
            String appliedConfigurationURL = mSharedPreferences.getString("AppliedConfigurationURL", "default");
            
            if (appliedConfigurationURL.equals(configurationURL) == false) {
                
                // Changes the activity's current intent in place, so code that reads getIntent
                // afterwards sees a VIEW of the configured URL, marked by the extra.
                activity.getIntent().setData(Uri.parse(configurationURL));
                activity.getIntent().putExtra("ConfigurationURLFromRestrictions", true);
                activity.getIntent().setAction("android.intent.action.VIEW");

                Log.i("ConfigurationURL", configurationURL);

                // commit writes synchronously, so the applied URL is stored before this method
                // returns.
                mSharedPreferences.edit().putString("AppliedConfigurationURL", configurationURL).commit();
                
            }
            
        }
        
    }
    
    /**
     * These three hooks have empty bodies, as does onActivityResult; only onStart and onStop act.
     */
    public void onUserInteraction(Activity activity) {}
    
    public void onResume(Activity activity) {}
    
    public void onPause(Activity activity) {}
    
    /**
     * Unregisters the receiver added in onStart; does nothing before initialization or below API
     * 21.
     */
    public void onStop(Activity activity) {
        
        if (Build.VERSION.SDK_INT >= 21) {
            
            if (activity != null && this.restrictionsReceiver != null) {
            
                activity.unregisterReceiver(this.restrictionsReceiver);

            }
            
        }
        
    }
    
}
