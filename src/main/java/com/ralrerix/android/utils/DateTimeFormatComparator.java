/*
 * Converts and compares date-time strings between a fixed set of option-list patterns and the
 * current locale's backend patterns, going through epoch milliseconds. One shared instance from
 * getInstance holds a lazily built pattern array and a formatter made on first use. The context
 * set before that first use is the one given to loadLocaleInfo, and later changes do not rebuild
 * the formatter. Any string that fails to parse becomes DateTimeFormatter.INVALID_MILLISECOND,
 * which callers check before formatting or comparing.
 */
package com.ralrerix.android.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateTimeFormatComparator {
	
	private static DateTimeFormatComparator singleton = null;
	
	/**
	 * Filled once by fillDateTimeFormat with eight patterns, every date pattern joined with every
	 * time pattern.
	 */
	private String[] optionDateTimeFormatter = null;
	private DateTimeFormatter dateTimeFormatter = null;
	
	private Context mContext;
	
	public void setContext( Context context){
		mContext = context;
	};
	
	private DateTimeFormatComparator(){
	}
	
	public static DateTimeFormatComparator getInstance(){
		if(null == singleton){
			singleton = new DateTimeFormatComparator();
		}
		return singleton;
	}
	
	/**
	 * Linear scan of localeDictionary for a value equal to the name; returns the first matching
	 * key in HashMap order, or Integer.MIN_VALUE when none matches.
	 */
	private int getkLocaleIDByName(String aLocaleName){
	    HashMap<Integer, String> rDictionary = LocaleFormatter.localeDictionary;

	    for (Map.Entry<Integer, String> entry : rDictionary.entrySet()) {
	        if (aLocaleName.equals(entry.getValue())) {
	        	
	            return entry.getKey();
	        }
	    }

	    return Integer.MIN_VALUE;
	}
	
	public int getLocaleID(){
	  //get Current Locale like en_us.
		Locale theCurrentLocale = FormatUtils.getCurrentLocale();
		
		String theCountryName =  theCurrentLocale.getCountry();
		String theLangName =  theCurrentLocale.getLanguage();
		
		//extract country & language then form uniform name, i.e. en_us
		theCountryName = theCountryName.toLowerCase();
		// Example: language "en" and country "US" give "en_us".
		String theCurrentLocaleString = theLangName + "_" +theCountryName; 
		
		//retrieve local ID
		int id = getkLocaleIDByName(theCurrentLocaleString);
	    
		return id;
	}
	
	private DateTimeFormatter createFormatter(){

		if(null==dateTimeFormatter){
			LocaleFormatter localeFormatter = LocaleFormatter.getInstance();
			int localeID = getLocaleID();
			localeFormatter.loadLocaleInfo(localeID, mContext);
			dateTimeFormatter = localeFormatter.getDateTimeFormatter();
		}
		return dateTimeFormatter ;
	}
		
	/**
	 * Returns null when no option pattern parses the value; otherwise the time is placed in a
	 * default-zone Calendar and rendered by the locale formatter.
	 */
	public String getDisplayDateTimeString(String aLocalizedValue){
		
		DateTimeFormatter df = createFormatter();
		
		long milliseconds = parseOptionValueString(aLocalizedValue);
		
		String rDisplayText = null;
		
		 if(milliseconds != DateTimeFormatter.INVALID_MILLISECOND)
		 {
		 Calendar rCal = Calendar.getInstance();
		 rCal.setTimeInMillis(milliseconds);
		 
		 rDisplayText = df.getDisplayString(rCal, DateTimeFormatter.EnumDateTimeParserInputType.INPUT_DATE_TIME);
		 }
		 
		return rDisplayText;
		
	}
	
	/**
	 * A value that does not parse under the current locale's backend pattern is returned
	 * unchanged; otherwise it is re-emitted in the default locale's backend pattern with US
	 * symbols.
	 */
	public String getOutputDateTimeString(String aDisplayValue, boolean aIsDate){
		
		if(null == aDisplayValue || 0 == aDisplayValue.length())
			return aDisplayValue;
		
		// The result is unused: the call only triggers the one-time loadLocaleInfo when no
		// formatter exists yet.
		createFormatter();
		
		long milliseconds = getValueBasedOnDataFormatFromBackend(aDisplayValue, aIsDate);
		
		String rIPhoneLocaleString = aDisplayValue;
		
		 if(milliseconds != DateTimeFormatter.INVALID_MILLISECOND)
		 {
		 Date date = new Date(milliseconds);

         int  theDefaultLocaleID = LocaleFormatter.DEFAULT_LOCALE_ID;
         String sdfpatern = aIsDate ? DateTimeFormatFromBackend.getDateFormat(theDefaultLocaleID) : DateTimeFormatFromBackend.getDateTimeFormat(theDefaultLocaleID);
         SimpleDateFormat sdf = new SimpleDateFormat(sdfpatern, Locale.US);
		 
         rIPhoneLocaleString = sdf.format(date);
		 }
		 
		return rIPhoneLocaleString;
		
	}

 	
 	/**
 	 * Picks the date or date-time backend pattern for the current locale ID, parses with
 	 * default-locale symbols, and accepts the result only if formatting and re-parsing give the
 	 * same Date.
 	 */
 	private long getValueBasedOnDataFormatFromBackend(String aOptionString, boolean aIsDate){
		
		int key = getLocaleID();
		
		String sdfpatern;
		if (aIsDate){
			sdfpatern = DateTimeFormatFromBackend.getDateFormat(key);
		}else{
			sdfpatern = DateTimeFormatFromBackend.getDateTimeFormat(key);
		}

		SimpleDateFormat sdf = new SimpleDateFormat(sdfpatern);

		try {
			Date date = sdf.parse(aOptionString);

			String localizedDateString = sdf.format(date);

			Date dateAgain = sdf.parse(localizedDateString);

			// check that the string round-trips through the locale's format
			if (dateAgain.equals(date))
				return date.getTime();

		} catch (ParseException e) {
			// the string is not in the locale's date format
			e.printStackTrace();
		}

		return DateTimeFormatter.INVALID_MILLISECOND;
		
	}
 	private void fillDateTimeFormat(){
 		if(null != optionDateTimeFormatter && 0<optionDateTimeFormatter.length)
 			return;
 		
		String[] theDateFormat = new String[] {"M/d/yyyy", "M/dd/yyyy", "MM/d/yyyy", "MM/dd/yyyy"};
		String[] theTimeFormat = new String[] {" h:mm:ss a", " H:mm:ss"};
		optionDateTimeFormatter = new String[theDateFormat.length*theTimeFormat.length];
		for(int i=0; i<theDateFormat.length;i++){
			for(int j=0; j<theTimeFormat.length;j++){
				// Row-major index: date i and time j land at i*2+j, so i=1, j=1 gives index 3,
				// "M/dd/yyyy H:mm:ss".
				optionDateTimeFormatter[i*theTimeFormat.length+j] = theDateFormat[i] + theTimeFormat[j];
			}
		}
 	}
 	
 	private long parseOptionValueString(String aOptionString){
 		
 		fillDateTimeFormat();
 		
 		SimpleDateFormat sdf;
 		// Patterns are tried in order and the first that round-trips wins, so for each date form
 		// the 12-hour pattern comes before the 24-hour one.
 		for (String pattern : optionDateTimeFormatter) {
 			sdf = new SimpleDateFormat(pattern);
 			try {
				Date date = sdf.parse(aOptionString);
 				String localizedDateString = sdf.format(date);
				Date dateAgain = sdf.parse(localizedDateString);

				// check that the string round-trips through this pattern
				if(dateAgain.equals(date))
					return date.getTime();
				
 			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
 		
 		return DateTimeFormatter.INVALID_MILLISECOND;
 		
 	}
 	
 	/**
 	 * Both strings being unparseable still gives false, because the option value must be valid
 	 * before the two times are compared.
 	 */
 	public boolean dateTimeEquals(
 			String aOptionListDateTimeString, String aLocalValueString){
	   		
 		long listValueActualTime = parseOptionValueString(aOptionListDateTimeString);
 		long localeValueActualTime = getValueBasedOnDataFormatFromBackend(aLocalValueString, false);
		
 		if( listValueActualTime != DateTimeFormatter.INVALID_MILLISECOND
 				&& listValueActualTime == localeValueActualTime )
 			return true;
 		
 		return false;
	}
}
