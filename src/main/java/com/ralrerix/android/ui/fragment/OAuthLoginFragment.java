/*
 * Runs an OAuth login through an OAuthLoginModule and then opens another app through the URL
 * scheme in USHER_APP_URL_SCHEMA. When the prompt view submits its parameters, the server settings
 * are added to them and the module starts with this fragment as its listener. A progress bar is
 * shown at that point, and the post-login callback hides it. Success builds a deep link from the
 * returned client ID and code, and failure shows the error message. When no activity handles the
 * scheme, an alert offers a store page instead.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ralrerix.android.infrastructure.ErrorHandler;
import com.ralrerix.android.infrastructure.MobileLoginManager;
import com.ralrerix.android.ui.controller.authentication.module.MobileLoginModule;
import com.ralrerix.android.ui.controller.authentication.module.OAuthLoginModule;
import com.ralrerix.android.ui.view.authentication.MobileLoginView;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthLoginFragment extends MobileLoginFragment {

	private String USHER_APP_URL_SCHEMA = "uniusher://";

	public OAuthLoginFragment() {
		showActionBar = true;
		promptType = MobileLoginManager.OAUTH_LOGIN_PROMPT_TYPE;
	}

	@Override
	public void mobileLoginDidSucceed(MobileLoginModule module, Map info) {
		// The check runs again on each success. With no handler, the alert is shown and no link is
		// opened.
		if (isAppInstalled(USHER_APP_URL_SCHEMA)) {
			String clientID = (String) info.get("clientID");
			String qrCode = (String) info.get("code");
			String scheme = getString(R.string.usher_scheme);
			String urlOpenUniUsher = USHER_APP_URL_SCHEMA + "authorize?qr=" + qrCode + "&client_id="
					+ clientID + "&redirect=true&redirect_uri=" + scheme + "://";
			Uri data = Uri.parse(urlOpenUniUsher);
			Intent openUniUsher = new Intent(Intent.ACTION_VIEW, data);
			IntentHelper.checkAndStartActivityForResult(this, openUniUsher, 0);

		} else {
			displayUsherNotInstallAlert();
		}
	}

	@Override
	public void mobileLoginDidFail(MobileLoginModule module, Map info) {
		String errorMessage = (String) info.get("errorMessage");
		// The OK listener is empty, so pressing OK only closes the dialog.
		ErrorHandler.showErrorDialogWithOKButton(getLoginActivity(), errorMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing.
			}
		});
	}

	@Override
	public void willHandlePreMobileLogin(MobileLoginModule module, Map info) {
	}

	@Override
	public void willHandlePostMobileLogin(MobileLoginModule module, Map info) {
		getLoginActivity().dismissProgressBar();
	}

	@Override
	public void loginPromptViewDidInputAuthenticationParameters(MobileLoginView view, Map authInfo) {
		// The server settings go into the caller's own map, so the module receives them along with
		// the prompt's fields.
		authInfo.put("serverInfo", projectSettings.getServerSettings());

		// The module is created once and reused on later submissions. The listener is reattached
		// each time because cancelling clears it.
		if (mobileLoginModule == null) {
			mobileLoginModule = new OAuthLoginModule();
		}

		mobileLoginModule.setMobileLoginModuleListener(this);
		this.getLoginActivity().showProgressBar();
		mobileLoginModule.startMobileLogin(authInfo);
	}

	/**
	 * Check if app with specified URL Scheme installed or not.
	 * 
	 * @return true if installed; false otherwise.
	 */
	boolean isAppInstalled(String URLScheme) {
		// This looks for any activity that matches a VIEW intent for the bare scheme with the
		// default category. One match is enough to return true.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLScheme));
		PackageManager pm = getLoginActivity().getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	void displayUsherNotInstallAlert() {
		// The fragment is kept in a variable because, inside the click listener, this refers to
		// the listener and not the fragment.
		final OAuthLoginFragment fragment = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.USHER_BADGE_INSTALLATION_ALERT_MESSAGE));
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.ralrerix.usher.world2014"));
				IntentHelper.checkAndStartActivity((Fragment) fragment, intent);
			}
		});
		builder.setNegativeButton(R.string.CANCEL, null);
		builder.show();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!isAppInstalled(USHER_APP_URL_SCHEMA)) {
			displayUsherNotInstallAlert();

		}
	}

	@Override
	public void loginPromptViewDidCancel(MobileLoginView view) {
		if (mobileLoginModule != null) {
			// Detaching the listener stops late module callbacks from reaching a fragment that is
			// being dismissed.
			mobileLoginModule.setMobileLoginModuleListener(null);
		}
		getLoginActivity().dismissFragment(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isAppInAbnormalState()) {
			ActionBar bar = getLoginActivity().getActionBar();
			if (bar != null) {
				// The second argument is the mask. The custom view and home-as-up are turned on,
				// and the title, which appears only in the mask, is turned off.
				bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP,
						ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
				bar.setCustomView(R.layout.oauth_action_bar_view);
			}
		}
	}

	@Override
	protected HashMap<String, Object> getPromptParameters() {
		// The initializer of the anonymous subclass fills the map with the project settings under
		// "projectInfo".
		return new HashMap<String, Object>() {
			{
				put("projectInfo", projectSettings);
			}
		};
	}

}
