/*
 * Supplies the learn more page URL and title to BaseWebActivity, using the "lml" general setting
 * when it is non-empty and parses as a URI, and the string resource otherwise.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

import java.net.URI;

public class LearnMoreActivity extends BaseWebActivity {

	@Override
	protected String getURL() {
		MstrApplication mApp = MstrApplication.getInstance();
		String defaultLink = getString(R.string.LEARN_MORE_URL);
		String learnMoreLink = mApp.getConfigObject().getGeneralSettingsObj().getStringSetting("lml").getValue();
		if ("".equals(learnMoreLink)) {
			learnMoreLink = defaultLink;
		}
		try {
			// Built only to validate the link; a parse failure falls back to the default.
			new URI(learnMoreLink);
		} catch (Exception e) {
			learnMoreLink = defaultLink;
		}		
		return learnMoreLink;
	}

	@Override
	protected void initActionBar() {
		this.setActionBarTitle(getString(R.string.LEARN_MORE));
	}

}
