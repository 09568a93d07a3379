/*
 * Maps the current device locale to an integer locale ID, and an ID back to a language code, using
 * two parallel arrays.
 */
package com.ralrerix.android.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleHelper {
	/**
	 * Index i here pairs with index i in mLocaleIdSet, so both arrays must keep the same length
	 * and order.
	 */
	public static final String[] mLocaleLanguageCodeSet = { 
		"da", "de", "en", "es", "fr",
			"it", "ja", "ko", "pt", "sv", "zh", "zh_TW" 
		};

	public static final Integer[] mLocaleIdSet = { 
		1030, 1031, 1033,
			3082, 1036, 1040, 1041, 1042, 1046, 1053, 2052, 1028 
		};

	public static String getLanguageCode() {
		return FormatUtils.getCurrentLocale().getLanguage();
	}

	public static String getCountryCode() {
		return FormatUtils.getCurrentLocale().getCountry();
	}

	private static int indexById(int iLocaleId) {
		int lIndex = -1;

		for (int i = 0; i < mLocaleIdSet.length; i++) {
			if (iLocaleId == mLocaleIdSet[i].intValue()) {
				lIndex = i;
				break;
			}
		}

		return lIndex;
	}

	/**
	 * Returns the code at the ID's index, for example zh_TW for 1028, or null for an ID not in
	 * mLocaleIdSet.
	 */
	public static String getLocaleString(int iLocaleId) {
		String retVal = null;
		int lIndex = indexById(iLocaleId);

		if (lIndex != -1) {
			retVal = mLocaleLanguageCodeSet[lIndex];
		}

		return retVal;
	}

	/**
	 * Returns the current locale ID
	 * 
	 * @return The current locale ID (1033 for 'en_US'), or 0 if the locale is not supported
	 */
	public static int getLocaleID() {
		Locale lCurrentLocale = FormatUtils.getCurrentLocale();
		String lLanguageCode = lCurrentLocale.getLanguage();

		// Only Chinese distinguishes countries: zh with TW maps to 1028, any other zh to 2052, and
		// other languages match by language alone, so fr_CA gives 1036.
		if (lLanguageCode.equalsIgnoreCase("zh")
				&& lCurrentLocale.getCountry().equalsIgnoreCase("TW")) {
			lLanguageCode = "zh_TW";
		}

		Map<String, Integer> lLocaleMap = new HashMap<String, Integer>();

		if (lLocaleMap.size() == 0) {
			int lSize = mLocaleIdSet.length;

			for (int i = 0; i < lSize; i++) {
				lLocaleMap.put(mLocaleLanguageCodeSet[i], mLocaleIdSet[i]);
			}

		}

		Integer lLocaleID = lLocaleMap.get(lLanguageCode);
		return (lLocaleID == null ? 0 : lLocaleID.intValue());
	}

}
