/*
 * Supplies the help page URL and action bar title to BaseWebActivity, filling a language code
 * taken from the current locale into a fixed URL pattern.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class HelpActivity extends BaseWebActivity {

	/**
	 * Codes that may fill the URL pattern; any other language falls back to en.
	 */
	private static final Set<String> SUPPORTED_LANGUAGES = new HashSet<String>();
	
	static
	{
		SUPPORTED_LANGUAGES.add("da");
		SUPPORTED_LANGUAGES.add("de");
		SUPPORTED_LANGUAGES.add("en");
		SUPPORTED_LANGUAGES.add("es");
		SUPPORTED_LANGUAGES.add("fr");
		SUPPORTED_LANGUAGES.add("it");
		SUPPORTED_LANGUAGES.add("ja");
		SUPPORTED_LANGUAGES.add("ko");
		SUPPORTED_LANGUAGES.add("nl");
		SUPPORTED_LANGUAGES.add("pl");
		SUPPORTED_LANGUAGES.add("pt");
		SUPPORTED_LANGUAGES.add("ru");
		SUPPORTED_LANGUAGES.add("sv");
		SUPPORTED_LANGUAGES.add("szh");
		SUPPORTED_LANGUAGES.add("tzh");
	}
	
	@Override
	protected String getURL() {
		String baseUrl = "http://docs.vendor.example/producthelp/10/mobile/Android/%s/index.html";

		Locale currentLocale = FormatUtils.getCurrentLocale();
		String languageCode = currentLocale.getLanguage();
		// The zh language is mapped by country: CN gives szh and any other country gives tzh.
		if ("zh".equals(languageCode)) {
			if (currentLocale.getCountry().equals("CN")) {
				languageCode = "szh";
			} else {
				languageCode = "tzh";
			}
		} else if (!SUPPORTED_LANGUAGES.contains(languageCode)) {
			languageCode = "en";
		}

		return String.format(baseUrl, languageCode);
	}

	@Override
	protected void initActionBar() {
		this.setActionBarTitle(getString(R.string.HELP));
	}

}
