package com.ralrerix.android.infrastructure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.controller.authentication.module.AuthenticationModule;
import com.ralrerix.android.ui.controller.authentication.module.ChangePasswordModule;
import com.ralrerix.android.ui.controller.authentication.module.MobileLoginModule;
import com.ralrerix.android.ui.fragment.AuthenticationFragment;
import com.ralrerix.android.ui.fragment.ChangePasswordFragment;
import com.ralrerix.android.ui.fragment.MobileLoginFragment;
import com.ralrerix.android.ui.fragment.OAuthLoginFragment;
import com.ralrerix.android.ui.view.authentication.CustomizableAuthenticationView;
import com.ralrerix.android.ui.view.authentication.MobileLoginView;
import com.ralrerix.android.ui.view.authentication.OAuthLoginView;
import com.ralrerix.android.utils.RawAssetReader;
import com.ralrerix.android.websdk.R;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile login manager, get the mapping of customizable component from "authentication_customization" file.
 * And provide method to trigger showing different login views based on specific prompt type.
 */
public class MobileLoginManager {
    /**
     * Volatile so the double-checked read in sharedLoginManager sees a fully constructed instance.
     */
    private static volatile MobileLoginManager loginManager = null;
    
    public static final int AUTHENTICATION_PROMPT_TYPE = 0;
    public static final int CHANGE_PASSWORD_PROMPT_TYPE = 1;
    public static final int OAUTH_LOGIN_PROMPT_TYPE = 2;
    
    public static final int MOBILE_LOGIN_PROMPT_STATUS_WAITING = 0;
    public static final int MOBILE_LOGIN_PROMPT_STATUS_ANSWERED = 1;
    public static final int MOBILE_LOGIN_PROMPT_STATUS_CANCELLED = 2;
    public static final int MOBILE_LOGIN_PROMPT_STATUS_ERROR = 3;
    public static final int MOBILE_LOGIN_PROMPT_STATUS_RETRY = 4;
    
    private int mobileLoginPromptStatus;

    /**
     * Starts with no permits, so showPromptWithParameters blocks until
     * dismissCurrentDisplayingMobileLoginPromptView releases one. The lock below starts with one
     * permit, so only one prompt is shown at a time.
     */
    Semaphore mobileLoginPromptAccessLock = new Semaphore(0);
    Semaphore loginActivityAccessLock = new Semaphore(1);

    private Map<Integer, String> mobileLoginPromptViewMap;
    private Map<Integer, String> mobileLoginFragmentMap;
    private Map<Integer, String> mobileLoginModuleMap;

    /**
     * The first call also runs init, which loads any custom component class names from the raw
     * resource.
     */
    public static MobileLoginManager sharedLoginManager(){
        if (loginManager == null) {
            synchronized (MobileLoginManager.class) {
                if (loginManager == null) {
                    MobileLoginManager manager = new MobileLoginManager();
                    manager.init();
                    loginManager = manager;
                }
            }
        }
        return loginManager;
    }
    
    private MobileLoginManager() {
    	mobileLoginPromptViewMap = new HashMap<Integer, String>();
    	mobileLoginFragmentMap = new HashMap<Integer, String>();
    	mobileLoginModuleMap = new HashMap<Integer, String>();
    }
    
    /**
     * Wakes the caller blocked in showPromptWithParameters, which then frees the next prompt. Each
     * call adds one permit, so call it once per shown prompt. Set the status before
     * calling, because the woken caller reads it right away.
     */
    public void dismissCurrentDisplayingMobileLoginPromptView() {
        mobileLoginPromptAccessLock.release();
    }

    /**
     * Show login prompt with parameters and block until the prompt is dismissed.
     * @param parameters projectInfo -- mandatory. MobileProjectSettings instance.
     *                   context -- optional. If no context, the application instance is used to start the login activity.
     * @return the prompt status set while the prompt was shown
     */
    public int showPromptWithParameters(Map parameters){
        Log.i("MobileLoginManager", "show prompt");
        MobileProjectSettings projectSettings = (MobileProjectSettings) parameters.get("projectInfo");
        Context layerContext = (Context) parameters.get("context");
        if(layerContext ==null){
        	layerContext = MstrApplication.getInstance();
        }

        Intent loginActivityIntent = new Intent(layerContext, LoginActivity.class);
        loginActivityIntent.putExtra("com.ralrerix.android.webapp.serverIndex", projectSettings.getServerSettings().getIndex());
        loginActivityIntent.putExtra("com.ralrerix.android.webapp.projectIndex", projectSettings.getIndex());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context. CLEAR_TASK also clears that task first.
        if (!(layerContext instanceof Activity)) {
            loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // A second caller waits here until the current prompt is dismissed and its result read.
        // An interrupt does not end the wait.
        loginActivityAccessLock.acquireUninterruptibly();

        // Reset so a result left over from an earlier prompt is never returned.
        mobileLoginPromptStatus = MOBILE_LOGIN_PROMPT_STATUS_WAITING;

        layerContext.startActivity(loginActivityIntent);

        // Blocks the calling thread until the prompt is dismissed.
        mobileLoginPromptAccessLock.acquireUninterruptibly();
        
        int promptStatus = mobileLoginPromptStatus;
        loginActivityAccessLock.release();
        return promptStatus;
    }

    /**
     * Use this method to return a MobileLoginFragment
     * @param promptType       the type of prompt fragment
     * @param promptParameters parameters required by the given prompt fragment
     * @return The MobileLoginFragment instance
     */
    public MobileLoginFragment newLoginFragment(int promptType, HashMap<String, Object> promptParameters) {
        // Only types 0, 1 and 2 have a built-in fragment. Any other type needs a custom fragment
        // class registered, or this is null.
        MobileLoginFragment mobileLoginFragment = mobileLoginFragment(promptType);
        mobileLoginFragment.setupWithParameters(promptParameters);

        return mobileLoginFragment;
    }


	/**
	 * A later call for the same prompt type replaces all three names. A null name, or one that
	 * cannot be loaded, falls back to the built-in class.
	 */
	public void setUserDefinedComponents(String authenticationViewClassName,String authenticationFragmentClassName, String authenticationModuleClassName, int promptType) {
		mobileLoginPromptViewMap.put(promptType, authenticationViewClassName);
        mobileLoginFragmentMap.put(promptType, authenticationFragmentClassName);
        mobileLoginModuleMap.put(promptType, authenticationModuleClassName);
	}
    
	/**
	 * Returns "" when there is no application instance or the resource is missing. init treats
	 * that as "no customization".
	 */
	private static String readFromResource(){
		String jsonString = "";
		if(MstrApplication.getInstance() != null){
			try {
				//Open the raw resource
                InputStream inputStream = MstrApplication.getInstance().getResources().openRawResource(R.raw.authentication_customization);
				 //Now get the text from the file
				jsonString = RawAssetReader.readStringRaw(inputStream);
			} catch (Resources.NotFoundException e) {
			}

		}
		return jsonString;
	}
	
	/**
	 * Init function to read user defined class names from "authentication_customization"
	 * This file is json string "
	 * {
	 *      "UserDefinedComponent": [
	 *          {
	 *              "PromptType": 0,
	 *              "View": "com.ralrerix.android.demo.MobileLoginView",
	 *              "Module": "com.ralrerix.android.demo.MobileLoginModule",
	 *              "Fragment": ""
	 *          },
	 *          {
	 *              "PromptType": 1,
	 *              "View": "com.ralrerix.android.demo.ChangePasswordPromptView",
	 *              "Module": "com.ralrerix.android.demo.MobileLoginModule",
	 *              "Fragment": "com.ralrerix.android.demo.ChangePasswordFragment"
	 *          },
	 *          {
	 *              "PromptType": 2,
	 *              "View": "com.ralrerix.android.demo.OAuthLoginView",
	 *              "Module": "com.ralrerix.android.demo.MobileLoginModule",
	 *              "Fragment": ""
	 *          }
	 *      ]
	 *  }
	 */
	void init(){
		// Each entry needs all four keys. A missing key or a bad entry throws, which stops the
		// loop. Entries read before that stay registered.
		String jsonString = readFromResource();
		if(!jsonString.equals("")){
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonString);
				JSONArray jsonArray = jsonObject.getJSONArray("UserDefinedComponent");
				for(int i = 0;jsonArray !=  null && i < jsonArray.length(); i++){
					JSONObject subJsonObject = (JSONObject) jsonArray.get(i);
					int promptType = subJsonObject.getInt("PromptType");

					String viewClassName = subJsonObject.getString("View");
                    String fragmentClassName = subJsonObject.getString("Fragment");
					String moduleClassName = subJsonObject.getString("Module");
					setUserDefinedComponents(viewClassName, fragmentClassName, moduleClassName, promptType);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
    }

    /**
     * A custom view class needs a public constructor taking a single Context. Otherwise the OAuth
     * or customizable view is used instead.
     */
    public MobileLoginView newMobileLoginPromptView(Activity context, int promptType){

        MobileLoginView handleView = null;
        Object objectInstance = constructObject(mobileLoginPromptViewMap.get(promptType), new Class[] {Context.class}, new Object[] { context });
        if (objectInstance instanceof MobileLoginView) {
            handleView =(MobileLoginView)objectInstance;
        }

        if (handleView == null) {
            if (promptType == Integer.valueOf(OAUTH_LOGIN_PROMPT_TYPE)) {
                handleView = new OAuthLoginView(context);
            } else {
                handleView = new CustomizableAuthenticationView(context);
            }
        }

        return handleView;
    }

    /**
     * A custom module needs a public no-arg constructor. With none registered,
     * OAUTH_LOGIN_PROMPT_TYPE and unknown types return null.
     */
    public MobileLoginModule newMobileLoginModule(int promptType) {
        MobileLoginModule mobileLoginModule = null;

        Object objectInstance = constructObject(mobileLoginModuleMap.get(promptType), null, null);
        if (objectInstance instanceof MobileLoginModule) {
            mobileLoginModule = (MobileLoginModule)objectInstance;
        }

        if (mobileLoginModule == null) {
            switch (promptType) {
                case AUTHENTICATION_PROMPT_TYPE:
                    mobileLoginModule = new AuthenticationModule();
                    break;
                case CHANGE_PASSWORD_PROMPT_TYPE:
                    mobileLoginModule = new ChangePasswordModule();
                    break;
            }
        }

        return mobileLoginModule;
    }


    /**
     * Get MobileLoginFragment specified by the given type
     * @param promptType type of the prompt
     * @return instance of MobileLoginFragment corresponding to the type, null if no suitable fragment found
     */
    private MobileLoginFragment mobileLoginFragment(int promptType) {
        MobileLoginFragment mobileLoginFragment = null;

        Object objectInstance = constructObject(mobileLoginFragmentMap.get(promptType), null, null);
        if (objectInstance instanceof MobileLoginFragment) {
            mobileLoginFragment = (MobileLoginFragment)objectInstance;
        }

        if (mobileLoginFragment == null) {
            switch (promptType) {
                case AUTHENTICATION_PROMPT_TYPE:
                    mobileLoginFragment = new AuthenticationFragment();
                    break;
                case CHANGE_PASSWORD_PROMPT_TYPE:
                    mobileLoginFragment = new ChangePasswordFragment();
                    break;
                case OAUTH_LOGIN_PROMPT_TYPE:
                    mobileLoginFragment = new OAuthLoginFragment();
                    break;
            }
        }

        return mobileLoginFragment;
    }

    /**
     * A null argClasses means the no-arg constructor. getConstructor only finds public
     * constructors. Any failure is logged and returns null, so callers fall back to their
     * defaults.
     */
    private Object constructObject(String className, Class[] argClasses, Object[] args){
        Object object = null;
        if(className != null){
            try {
                Class layerClass = Class.forName(className);
                Constructor constructor = layerClass.getConstructor(argClasses);
                object = constructor.newInstance(args);
            } catch (ClassNotFoundException e) {
                Log.e("MobileLoginManager", "className:" + className + " Not Found.");
            } catch (Exception e) {
                Log.e("MobileLoginManager", "className:" + className + " constructor called failed");
            }
        }

        return object;
    }

	/**
	 * This is the value that showPromptWithParameters returns once the prompt is dismissed.
	 */
	public int getMobileLoginPromptStatus() {
		return mobileLoginPromptStatus;
	}

	public void setMobileLoginPromptStatus(int mobileLoginPromptStatus) {
		this.mobileLoginPromptStatus = mobileLoginPromptStatus;
	}

}
