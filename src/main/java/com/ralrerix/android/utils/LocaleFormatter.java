/*
 * Holds integer, number, date and time format patterns for one locale at a time, read from XML in
 * either a raw Android resource or a string. The single shared instance from getInstance owns this
 * state. loadLocaleInfo or parseLocaleXML feed an XmlPullParser to parseXml, which hands each
 * data-type element to a DataFormatter and stores the results in integerPattern, numberPattern and
 * dateTimeFormatter. The load method then records currentLocale, so a later load for the same
 * locale ID is skipped.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocaleFormatter {

	public static final String LOCALE_FORMAT_XML = "lcl_format_xml";

	 /**
	  * Plain holder of the input, output and display pattern strings for one data type; any field
	  * may be null.
	  */
	 static public class SimpleFormatPattern
	 {
	     public SimpleFormatPattern(String in, String out, String display)
	     {
	        inputPattern = in;
	        outputPattern = out;
	        displayPattern = display;
	     }
	     public String inputPattern;
	     public String outputPattern;
	     public String displayPattern;
	 }

     /**
      * Maps integer locale IDs to lowercase language_country names. These names also build the raw
      * resource file names and are split at the underscore into Locale arguments.
      */
     public static HashMap<Integer, String> localeDictionary = new HashMap<Integer, String>()
     {
		private static final long serialVersionUID = 1L;
		{
        	put(1042, "ko_kr");
        	put(1033, "en_us");
        	put(1036, "fr_fr");
        	put(1049, "ru_ru");
        	put(1041, "ja_jp");
        	put(1031, "de_de");
        	put(1045, "pl_pl");
        	put(1030, "da_dk");
        	put(1040, "it_it");
        	put(1043, "nl_nl");
        	put(1046, "pt_br");
        	put(1053, "sv_se");
        	put(3082, "es_es");
        	put(21514, "es_us");
        	put(1028, "zh_tw");
        	put(2052, "zh_cn");

        	put(2060, "fr_be");
        	put(4108, "fr_ch");
        	put(2064, "it_ch");
        	put(2067, "nl_bl");
        	put(2055, "de_ch");
        	put(2057, "en_gb");
        }
     };

     public static int INVALID_LOCALE_ID = -1;
     public static int DEFAULT_LOCALE_ID = 1033;

     private static String LOCALE_INFO_JSON_TXT_PREFIX = "format_config_";
     private static String RESOURCE_IDENTIFIER_DEF_TYPE = "raw";

     /**
      * Created on the first getInstance call; with the private constructor, all callers share this
      * instance and its loaded patterns.
      */
     private static LocaleFormatter singleton = null;

     /**
      * Both start with all-null fields and are replaced only when the XML has an integer or number
      * data-type, so a locale whose XML lacks one keeps the pattern from an earlier load.
      */
     private SimpleFormatPattern integerPattern = new SimpleFormatPattern(null, null, null);
     private SimpleFormatPattern numberPattern = new SimpleFormatPattern(null, null, null);
     /**
      * Set after any load whose input was present, even if parsing failed; isInLocaleFormat
      * compares against it.
      */
     private Locale currentLocale = null;

     public final static char NON_BREAK_SPACE = (char) 0xa0;
     private DateTimeFormatter dateTimeFormatter = new DateTimeFormatter();

     public static LocaleFormatter getInstance()
     {
         if(singleton == null)
         {
        	 singleton = new LocaleFormatter();
         }
         return singleton;
     }

     private LocaleFormatter()
     {}

     public String localeId2LocaleName(int localeId)
     {
    	 if (localeDictionary.containsKey(localeId))
    	 {
    		 return localeDictionary.get(localeId);
    	 }
    	 else
    	 {
    		return null;
    	 }
     }

     //check if the locale formats still need to be loaded.
     public boolean needLoadLocaleFormats()
     {
         Locale lCurrentLocale = Locale.getDefault();
         String localeString = lCurrentLocale.getLanguage() + "_" + lCurrentLocale.getCountry();

         // True only when the device default locale, lowercased as language_country, is not among
         // localeDictionary's values and is not the locale already loaded. For example, a device
         // set to en_US gives en_us, which is a value, so the result is false.
         return !localeDictionary.containsValue(localeString.toLowerCase()) && !(currentLocale != null && lCurrentLocale.equals(currentLocale));
     }

     /**
      * Does nothing if this ID is already loaded or unknown (null stream). Otherwise it parses the
      * raw resource and closes the stream in finally. Parse errors are only printed and
      * currentLocale is still updated, so a failed load is not retried for the same ID.
      */
     public void loadLocaleInfo(int localeId, Context context)
     {
         if (!isInLocaleFormat(localeId))
         {
             InputStream xmlStream = getLocaleStream(localeId,context);
             if (xmlStream != null)
             {
                 XmlPullParser lParser = Xml.newPullParser();

                 try {
         			lParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
         			lParser.setInput(xmlStream, null);
         			
         			parseXml(lParser);

         		} catch (XmlPullParserException e) {
         			e.printStackTrace();
         		} catch (IOException e) {
         			e.printStackTrace();
         		} finally {
         			try {
         				xmlStream.close();
         			} catch (IOException e) {
         				e.printStackTrace();
         			}
         		}

         		currentLocale = getLocaleById(localeId);
             }
         }
     }

     /**
      * Same flow as loadLocaleInfo but reads the XML from a string. Null or empty input leaves all
      * state, including currentLocale, untouched.
      */
     public void parseLocaleXML(int localeId, String lXmlFormat)
     {
         if (!isInLocaleFormat(localeId))
         {
             if (lXmlFormat != null && !lXmlFormat.isEmpty())
             {
            	 ByteArrayInputStream strInputStream = new ByteArrayInputStream(lXmlFormat.getBytes());

                 try
                 {
         			XmlPullParser xmlParser = Xml.newPullParser();

         			xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
         			xmlParser.setInput(strInputStream, null);
         			parseXml(xmlParser);

         		} catch (XmlPullParserException e) {
         			e.printStackTrace();
         		} catch (IOException e) {
         			e.printStackTrace();
         		}
                 
                 currentLocale = getLocaleById(localeId);
             }
         }
     }

     public DateTimeFormatter getDateTimeFormatter()
     {
         return dateTimeFormatter;
     }

     public SimpleFormatPattern getIntegerPattern()
     {
         return integerPattern;
     }

     public SimpleFormatPattern getNumberPattern()
     {
        return numberPattern;
     }

     /**
      * An unknown ID resolves through getLocaleById to FormatUtils.getCurrentLocale(), so it
      * counts as loaded whenever that locale is the current one.
      */
     public boolean isInLocaleFormat(int localeId)
     {
    	 Locale lLocale = getLocaleById(localeId);
    	 return (currentLocale != null && currentLocale.equals(lLocale));
     }

     /**
      * For a dictionary ID, splits the name at the first underscore, so 2052 gives language zh and
      * country cn; other IDs fall back to FormatUtils.getCurrentLocale().
      */
     public static Locale getLocaleById(int localeId)
     {
         Locale locale = null;

         if (localeDictionary.containsKey(localeId))
         {
         	String localeInfo = localeDictionary.get(localeId);
         	int seperatorIndex = localeInfo.indexOf("_");
         	locale = new Locale(localeInfo.substring(0, seperatorIndex), localeInfo.substring(seperatorIndex + 1));
         }
         else
         {
         	locale = FormatUtils.getCurrentLocale();
         }

         return locale;
     }

    /**
     * Replaces each ordinary space with U+00A0, so "# ##0" keeps its length but holds a
     * non-breaking space; null and empty strings are returned unchanged.
     */
    public static String replaceSpaceWithNonBreakSpace(String pattern) {
 		String result = pattern;
 		if (pattern != null && pattern.length() > 0) {
 			char[] replacedChars = new char[pattern.length()];
 			for (int i = 0; i < pattern.length(); i++) {
 				char item = pattern.charAt(i);
 				if (item == ' ') {
 					item = NON_BREAK_SPACE;
 				}
 				replacedChars[i] = item;
 			}
 			result = String.valueOf(replacedChars);
 		}
 		return result;
 	}

     /**
      * Resolves format_config_ plus the dictionary name, for example format_config_fr_fr for 1036,
      * as a raw resource in the app's own package.
      */
     private InputStream getLocaleStream(int localeId, Context context)
     {
         String localeName = localeId2LocaleName(localeId);
         if (localeName == null)
         {
             return null;
         }

         String fileName = LOCALE_INFO_JSON_TXT_PREFIX + localeName;
         int resourseId = context.getResources().getIdentifier(fileName, RESOURCE_IDENTIFIER_DEF_TYPE, context.getPackageName());

     	 return context.getResources().openRawResource(resourseId);
     }

     /**
      * At each data-type start tag, reads the first attribute's value as the type and lets
      * DataFormatter.populate consume the element. populate stops on the matching end tag, so the
      * next() at the bottom resumes after that element. Other tags and types are passed over.
      */
     private void parseXml(XmlPullParser lParser) throws XmlPullParserException, IOException
     {
         int lEventType = lParser.getEventType();

         while (lEventType != XmlPullParser.END_DOCUMENT)
         {
         	if (lEventType == XmlPullParser.START_TAG)
         	{
         		String lTag = lParser.getName();
         		if (lTag.equals("data-type"))
         		{
                     lParser.getAttributeName(0);
         			String lType = lParser.getAttributeValue(0);

         			if (lType.equals("date"))
         			{
                         // Date and time patterns keep ordinary spaces; only integer and number
                         // patterns get non-breaking ones.
                         DataFormatter dateFormat = new DataFormatter();
                         dateFormat.populate(lParser, lTag, lParser.getDepth() ,false);
                         dateTimeFormatter.setDateFormat(dateFormat);
         			}else if (lType.equals("time"))
         			{
                         DataFormatter timeFormat = new DataFormatter();
                         timeFormat.populate(lParser, lTag, lParser.getDepth() ,false);
                         dateTimeFormatter.setTimeFormat(timeFormat);
         			}else if (lType.equals("integer"))
         			{
                         DataFormatter formatter = new DataFormatter();
                         formatter.populate(lParser, lTag, lParser.getDepth(), true);

                         // Only the first in pattern is kept. At least one non-blank in element is
                         // required, since get(0) on an empty list throws
                         // IndexOutOfBoundsException, which the load methods do not catch.
                         integerPattern = new SimpleFormatPattern(formatter.getInputPattern().get(0), 
                        		 formatter.getOutputPattern(), formatter.getDisplayPattern());
         			}
         			else if (lType.equals("number"))
                     {
         				DataFormatter formatter = new DataFormatter();
                         formatter.populate(lParser, lTag, lParser.getDepth(), true);
                         
                         numberPattern = new SimpleFormatPattern(formatter.getInputPattern().get(0), 
                        		 formatter.getOutputPattern(), formatter.getDisplayPattern());
                     }
         		}
         	}
         	lEventType = lParser.next();
         }
     }

     /**
      * Collects the out, in and display text of one data-type element; in may repeat and is
      * gathered into a list, while out and display keep the last value seen.
      */
     public static class DataFormatter
     {
         /**
          * Expects the parser on the startTag start event at depth lStartDepth. For
          * <data-type><in>x</in></data-type> at depth d, currentDepth goes d, then d+1 at <in>,
          * back to d at </in>, then d-1 at </data-type>. There the name matches, and the loop
          * stops with the parser on that end tag.
          */
         public void populate(XmlPullParser lParser, String startTag, int lStartDepth, boolean replaceSpace) throws XmlPullParserException, IOException
         {
             int lEventType = lParser.getEventType();
             String lCurrentTag = null;
             int currentDepth = lStartDepth;

             while (lEventType != XmlPullParser.END_DOCUMENT)
             {
                 if (lEventType == XmlPullParser.START_TAG)
                 {
                     if (!lParser.getName().equals(startTag))
                     {
                         currentDepth++;
                     }

                     lCurrentTag = lParser.getName();
                 }
                 else if (lEventType == XmlPullParser.TEXT && lCurrentTag != null && !lParser.isWhitespace())
                 {
                     String lValue = null;
                     if (lCurrentTag != null)
                     {
                         if (lCurrentTag.equals(LocaleFormatter.DataFormatter.OUTPUT_PATTERN_TAG))
                         {
                             lValue = lParser.getText();
                             if (replaceSpace) {
                            	 lValue = replaceSpaceWithNonBreakSpace(lValue);
                             }
                             setOutputPattern(lValue);
                         }
                         else if (lCurrentTag.equals(LocaleFormatter.DataFormatter.INPUT_PATTERN_TAG))
                         {
                             lValue = lParser.getText();
                             if (replaceSpace) {
                            	 lValue = replaceSpaceWithNonBreakSpace(lValue);
                             }
                             addInputPattern(lValue);
                         }
                         else if (lCurrentTag.equals(LocaleFormatter.DataFormatter.DISPLAY_PATTERN_TAG))
                         {
                             lValue = lParser.getText();
                             if (replaceSpace) {
                            	 lValue = replaceSpaceWithNonBreakSpace(lValue);
                             }
                             setDisplayPattern(lValue);
                         }
                     }
                 }
                 else if(lEventType == XmlPullParser.END_TAG)
                 {
                     currentDepth--;

                     if (currentDepth <= lStartDepth && lParser.getName().equals(startTag))
                     {
                         break;
                     }
                 }

                 lEventType = lParser.next();
             }
         }

         public static String OUTPUT_PATTERN_TAG = "out";
         public static String INPUT_PATTERN_TAG = "in";
         public static String DISPLAY_PATTERN_TAG = "display";

         public String getOutputPattern() {
			return outputPattern;
		}

		public List<String> getInputPattern() {
			return inputPattern;
		}

		public String getDisplayPattern() {
			return displayPattern;
		}

		private String outputPattern;
		private List<String> inputPattern = new ArrayList<String>();
		private String displayPattern;

		public void setOutputPattern(String pattern)
         {
             outputPattern = pattern;
         }

         /**
          * Null is skipped, so the list holds only non-null patterns in document order.
          */
         public void addInputPattern(String pattern)
         {
             if (pattern != null)
             {
                 inputPattern.add(pattern);
             }
         }

         public void setDisplayPattern(String pattern)
         {
             displayPattern = pattern;
         }
     }
}
