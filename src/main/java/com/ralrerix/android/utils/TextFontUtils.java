/*
 * Works out which typeface a TextView or an HTML fragment should use. Font names come from the
 * first CSS font-family list in the HTML or from a format's "Name" property. Each name is mapped
 * to a TTF file name through a table parsed once from assets/fonts/FontsMapping.xml and kept in
 * static fields, and the file is then loaded from the assets fonts folder. When no bundled font
 * loads, the code falls back to the format's name with no file, or to one of Android's built-in
 * typefaces.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.util.Xml;
import android.widget.TextView;

import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.ui.view.widget.MultimediaWidgetItemView.Typefaces;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class TextFontUtils {
    /** When on, fonts bundled in the assets folder are looked up before the built-in typefaces. */
    static boolean USING_CUSTOM_FONT = true;

    /**
     * Font name to TTF file name, filled lazily from FontsMapping.xml by the first lookup and
     * reused after that; an empty map when the XML is missing or unreadable.
     */
    static HashMap<String, String> ttfFontMapping;

    /**
     * Set only as a side effect of parsing FontsMapping.xml, so it stays null until the first
     * mapping lookup has run.
     */
    static String defaultFontFile;

    static String defaultFontName;

    /**
     * Pairs each custFontName with the custFontFile that follows it, using the text of the most
     * recent TEXT event when each closing tag is seen; the default name and file are written
     * straight into the static fields.
     */
    private static HashMap<String, String> praseFontsXML(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();

        InputStream fontSettingInputStream = null;

        try {
            // A missing asset throws here, which leaves the stream null so an empty map is
            // returned.
            fontSettingInputStream = context.getAssets().open("fonts/FontsMapping.xml");

        } catch (Exception ex) {
            // gracefully silent here, font file does not exist.
        }

        if (fontSettingInputStream != null) {
            try {
                XmlPullParser myParser = Xml.newPullParser();
                myParser.setInput(fontSettingInputStream, null);
                int event;
                String text = null;
                String custFontName = null;
                String custFontFile = null;
                event = myParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.TEXT:
                            text = myParser.getText();
                            break;

                        // Tags are matched by name only, so the XML nesting around them does not
                        // matter.
                        case XmlPullParser.END_TAG:
                            if (myParser.getName().equals("custFontName")) {
                                custFontName = text;

                            } else if (myParser.getName().equals("custFontFile")) {
                                custFontFile = text;

                            } else if (myParser.getName().equals("defaultFontName")) {
                                defaultFontName = text;

                            } else if (myParser.getName().equals("defaultFontFile")) {
                                defaultFontFile = text;
                            }

                            // An entry is stored once both halves have been seen, in either order,
                            // and then cleared so the next pair starts fresh; a later duplicate
                            // name overwrites the earlier file.
                            if (custFontName != null && custFontFile != null) {
                                map.put(custFontName, custFontFile);
                                custFontName = null;
                                custFontFile = null;
                            }
                            break;
                    }
                    event = myParser.next();
                }
            } catch (Exception ex) {
                // gracefully silent here, xml parser does not work.
            }

            // Closed whether or not parsing failed, so a partial map from a broken XML is still
            // returned.
            try {
                fontSettingInputStream.close();
            } catch (Exception ex) {

            }
        }

        return map;
    }

    /**
     * Tries the HTML's font-family names in order, then the format's font, then the default file.
     */
    public static FontInfo getFontInfoForHTML(Context context, String htmlContent, RWNodeFormat format) {
        String[] fontFamilyName = splitFontNames(htmlContent);
        return findAvailableFont(context, fontFamilyName, format);
    }

    /**
     * Returns the comma-separated names between the first "font-family:" and the next ";" (or,
     * when there is none, the next double quote or the end of the HTML), with
     * double quotes removed and each name trimmed. Returns null when the HTML is null or has no
     * font-family. Example: `font-family: "Arial", Helvetica;` gives ["Arial", "Helvetica"].
     */
    public static String[] splitFontNames(String htmlContent) {
        String findStart = "font-family:";
        String findEnd = ";";

        int findStartInt = -1;
        if (htmlContent != null) {
            findStartInt = htmlContent.indexOf(findStart);
        }

        String[] fontFamilyName = null;
        if (findStartInt > -1) {
            int findEndInt = htmlContent.indexOf(findEnd, findStartInt);
            if (findEndInt < 0) findEndInt = htmlContent.indexOf('"', findStartInt);
            if (findEndInt < 0) findEndInt = htmlContent.length();
            String fonts = htmlContent.substring(findStartInt + findStart.length(), findEndInt);
            // An empty list such as "font-family:;" splits into one empty name, which finds no
            // mapping.
            String[] fontsname = fonts.split(",");
            fontFamilyName = new String[fontsname.length];
            for (int i = 0; i < fontsname.length; i++) {
                String fontN = fontsname[i];
                fontN = fontN.replace("\"", "");
                fontN = fontN.trim();
                fontFamilyName[i] = fontN;
            }
        }

        return fontFamilyName;
    }


    /**
     * With useDefault off, an unmapped or null name returns null; with it on, it returns
     * defaultFile. Example: "Arial" mapped to "arial.ttf" returns "arial.ttf" either way.
     */
    public static String findTTFFileName(HashMap<String, String> ttfFontMapping, String fontName, boolean useDefault,
                                          String defaultFile) {

        String fontFile = null;

        if (fontName != null && ttfFontMapping != null) {
            fontFile = ttfFontMapping.get(fontName);
        }

        // return default font file if specified
        if (fontFile == null && useDefault && defaultFile != null) {
            fontFile = defaultFile;
        }

        return fontFile;
    }

    /**
     * Returns the first candidate whose file actually loads, as (name, file). The order is each
     * family name, then the format's "Name", then the default font. If none loads, or custom fonts
     * are off, it returns the format's name with a null file, or two nulls when there is no
     * format.
     */
    public static FontInfo findAvailableFont(Context context, String[] fontFamilyName, RWNodeFormat format) {
        if (USING_CUSTOM_FONT) {
            if (fontFamilyName != null && fontFamilyName.length > 0) {

                for (int i = 0; i < fontFamilyName.length; i++) {
                    Pair<String, Boolean> result = isTheTypeFaceFileSupported(context, fontFamilyName[i]);
                    if (result.second) {
                        return new FontInfo(fontFamilyName[i], result.first);
                    }
                }
            }

            if (format != null) {
                String formatFont = format.getStringProperty("Name");

                if (formatFont != null) {
                    Pair<String, Boolean> result = isTheTypeFaceFileSupported(context, formatFont);
                    if (result.second) {
                        return new FontInfo(formatFont, result.first);
                    }
                }
            }
            // The pair's first value is the default file itself, so a loaded default is reported
            // under defaultFontName.
            Pair<String, Boolean> result = isSupported(context, defaultFontFile);
            if (result.second) {
                return new FontInfo(defaultFontName, result.first);
            }
        }

        FontInfo fontInfo = null;
        if (format != null) {
            String formatFont = format.getStringProperty("Name");
            fontInfo = new FontInfo(formatFont, null);

        } else {
            fontInfo = new FontInfo(null, null);
        }
        return fontInfo;
    }

    /**
     * Prefixes "fonts/" to the file name and hands the lookup to Typefaces.get. A null context or
     * name, or any exception, gives null.
     */
    static Typeface getTypeFaceFromAsset(Context context, String ttfFileName) {
        Typeface tf = null;
        if (context != null && ttfFileName != null) {
            ttfFileName = "fonts/" + ttfFileName;
            try {
                tf = Typefaces.get(context, ttfFileName);
            } catch (Exception e) {
            }
        }
        return tf;
    }

    /**
     * Reports the file name together with whether it loaded; the loaded Typeface itself is dropped
     * and only the flag is used.
     */
    private static Pair<String, Boolean> isSupported(Context context, String ttFFile) {
        Typeface tf = getTypeFaceFromAsset(context, ttFFile);
        boolean isSupported = false;
        if (tf != null) {
            isSupported = true;
        }

        return new Pair<String, Boolean>(ttFFile, isSupported);
    }

    /**
     * Parses the mapping on first use. The default file is not substituted here, so only an
     * explicitly mapped name can count as supported.
     */
    private static Pair<String, Boolean> isTheTypeFaceFileSupported(Context context, String fontName) {
        if (ttfFontMapping == null)
            ttfFontMapping = praseFontsXML(context);
        String ttfile = findTTFFileName(ttfFontMapping, fontName, false, defaultFontFile);
        return isSupported(context, ttfile);
    }

    /**
     * Unlike findAvailableFont, an unmapped name falls back to the default TTF file. If nothing
     * loads from assets, "normal", "serif" and "monospace" pick the matching built-in typeface,
     * and any other name, null included, gets sans-serif.
     */
    public static Typeface getTypeface(Context context, String fontName) {

        Typeface typefaceFromAssets = null;

        if (USING_CUSTOM_FONT) {

            if (ttfFontMapping == null)
                ttfFontMapping = praseFontsXML(context);
            String ttfile = findTTFFileName(ttfFontMapping, fontName, true, defaultFontFile);
            typefaceFromAssets = getTypeFaceFromAsset(context, ttfile);

            if (typefaceFromAssets != null) {
                return typefaceFromAssets;
            }
        }

        // switch to a built-in font
        Typeface typeface = null;
        if ("normal".equals(fontName)) {
            typeface = Typeface.DEFAULT;
        } else if ("serif".equals(fontName)) {
            typeface = Typeface.SERIF;
        } else if ("monospace".equals(fontName)) {
            typeface = Typeface.MONOSPACE;
        } else {
            typeface = Typeface.SANS_SERIF;
        }
        return typeface;
    }

    /**
     * A null format means an empty family, which ends in the default TTF or sans-serif. Bold and
     * italic are ORed into one style, so both set gives BOLD|ITALIC, which is BOLD_ITALIC.
     */
    public static void applyTextTypeFace(TextView mTextView, RWNodeFormat format) {

        if (mTextView != null) {

            String FontFamily = format == null ? "" : format.getStringProperty("Name");

            boolean isBold = format != null && format.getBoolProperty("Bold");
            boolean isItalic = format != null && format.getBoolProperty("Italic");

            int fontStyle = Typeface.NORMAL;

            if (isBold) {
                fontStyle |= Typeface.BOLD;
            }

            if (isItalic) {
                fontStyle |= Typeface.ITALIC;
            }

            Typeface typeface = getTypeface(mTextView.getContext(), FontFamily);
            mTextView.setTypeface(typeface, fontStyle);
        }
    }

    /**
     * Same as the format-based overload, but with the family and style flags passed in directly.
     */
    public static void applyTextTypeFace(TextView textView, String fontFamily, boolean isBold, boolean isItalic) {

        if (textView != null) {

            String FontFamily = fontFamily;

            int fontStyle = Typeface.NORMAL;

            if (isBold) {
                fontStyle |= Typeface.BOLD;
            }

            if (isItalic) {
                fontStyle |= Typeface.ITALIC;
            }

            Typeface typeface = getTypeface(textView.getContext(), FontFamily);
            textView.setTypeface(typeface, fontStyle);
        }
    }


    /**
     * Finds the list text the same way splitFontNames does. It then replaces every occurrence of
     * that exact text anywhere in the HTML, not only the first. Example: for `font-family: Arial;`
     * the text " Arial" is replaced, so the space after the colon goes too. It returns null when
     * either argument is null.
     */
    public static String replaceFontNameInHTML(String htmlContent, String finalFontName) {
        String findStart = "font-family:";
        String findEnd = ";";

        if (htmlContent != null && finalFontName != null) {
            int findStartInt = htmlContent.indexOf(findStart);
            String result = htmlContent;
            if (findStartInt > -1) {
                int findEndInt = htmlContent.indexOf(findEnd, findStartInt);
                if (findEndInt < 0) findEndInt = htmlContent.indexOf('"', findStartInt);
                if (findEndInt < 0) findEndInt = htmlContent.length();
                String fonts = htmlContent.substring(findStartInt + findStart.length(), findEndInt);
                // A blank list, e.g. a quote right after "font-family:", is left alone: replacing ""
                // would insert the name between every character.
                if (fonts.trim().length() > 0) {
                    result = htmlContent.replace(fonts, finalFontName);
                }
            }
            return result;
        }

        return null;
    }

    /**
     * fontName is the family that was chosen; fontFileInfo is its asset file name, or null when no
     * bundled file loaded.
     */
    public static class FontInfo {
        FontInfo(String fontFamily, String fontFile) {
            this.fontName = fontFamily;
            this.fontFileInfo = fontFile;
        }

        public String fontName;
        public String fontFileInfo;

    }

}
