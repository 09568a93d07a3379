/*
 * Static string helpers: character and substring replacement, tokenizing and joining, escaping
 * with a chosen escape char, null-tolerant equality and emptiness checks, reading a server name
 * out of a session ID, and ordering of dotted four-part version strings. Each version comparator
 * builds a private VersionInfo per argument. VersionInfo splits the text on dots and exposes each
 * part as an int, and the comparators then check the parts in a fixed priority that differs
 * between them. The public escape methods share a two-stage scan: processEscape copies nothing
 * until the first char to escape is met, then hands the rest to processEscapeChanged.
 */
package com.ralrerix.android.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class StringUtils {
    /**
     * Read once, when the class loads, from the platform line separator property.
     */
    public static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Returns true when pFrom occurs anywhere in pTo. A null or empty string on either side counts
     * as absent, which is what makes replaceString return its source unchanged for an empty search
     * string.
     */
    private static boolean isPatternPresent(String pFrom, String pTo)  {
        if (pFrom == null || pFrom.equals("") || pTo == null || pTo.equals(""))
            return false;

        int intIndex = pTo.indexOf(pFrom);
        return (intIndex > -1) ? true : false;
    }

    /**
     * Replaces, in place, each char of str found in search with the String at the same index of
     * replacement; if search holds duplicates, the first matching entry wins. The array lengths
     * are checked before the null check, so a null str with mismatched arrays still throws.
     */
    public static void replace(StringBuilder str, char[] search, String[] replacement) {
    	if (search.length != replacement.length)
    		throw new IllegalArgumentException("chars and replaces are at different size.");
        if (str == null || search.length == 0)
            return;

        int sLen = str.length();
        // Walking from the end means a replacement of a different length only moves text already
        // visited, so indices still ahead stay valid and inserted text is never rescanned: with
        // '&' mapped to "&amp;", "a&b" becomes "a&amp;b" once.
        for (int i = sLen - 1; i >= 0; --i) {
            char ch = str.charAt(i);
            for (int j = 0; j < search.length; ++j)
                if (ch == search[j]) {
                	str.replace(i, i+1, replacement[j]);
                	break;
                }
        }
    }

    /**
     * Same mapping as the CharSequence replace below, turned into a String.
     */
    public static String replaceCharsWithStrings(String pSource, char[] pFrom, String[] pTo) {
        CharSequence replacedString = replace(pSource, pFrom, pTo);
        return replacedString.toString();
    }

	/**
	 * Copy-on-write variant: the source String itself is returned when no char matches, and a
	 * StringBuilder holding the replaced text otherwise, so callers must not assume the result
	 * type. A null source or an empty pCharsToReplace returns null, but only after the length
	 * check passes.
	 */
	public static CharSequence replace(String pCh, char[] pCharsToReplace, String[] pReplacingStrings) {
		
		if (pCharsToReplace.length != pReplacingStrings.length)
			throw new IllegalArgumentException("chars and replaces are at different size.");
		
		if (pCh == null || pCharsToReplace.length == 0)
			return null;

		CharSequence replacedString = pCh;
		StringBuilder sb = null;
		boolean isCharsReplaced = false;

		int len = pCh.length();
		// Scanning backwards keeps index i valid in sb even after replacements at higher indices
		// changed its length, because sb still equals pCh at every position below i.
		for (int i=len-1; i >= 0; i--) {
			char ch = pCh.charAt(i);
			boolean isCharReplaced = false;
			for (int j = 0; j < pCharsToReplace.length; j++) {
				if (ch == pCharsToReplace[j]) {
					// if found a char, that needs to be replace,
					// than enforce loop to return StringBuilder
					// comparing to a input String
					if (sb == null) {
						sb = new StringBuilder(pCh);
					}
					sb.replace(i, i + 1, pReplacingStrings[j]);
					isCharReplaced = true;
					break;
				}
			}

			// Sticky flag: once any char has been replaced it stays true for the rest of the scan.
			isCharsReplaced = isCharReplaced || isCharsReplaced;
		}

		// if has been replaced any symbol - return the StringBuilder
		// otherwise the input String ( improving performance )
		replacedString = isCharsReplaced ? sb : replacedString;
		
		return replacedString;
	}

    /**
     * Replaces each non-overlapping occurrence of pFrom from left to right, so ("aaa", "aa", "b")
     * gives "ba". A null pSource or pFrom returns null.
     */
    public static String replaceString(String pSource, String pFrom, String pTo) {
        int intTOStr;

        if (pSource == null || pFrom == null)
            return null;

        // Also returns early for an empty pFrom; without this, indexOf("") would keep matching at
        // startIndx and the index would never advance.
        if (!isPatternPresent(pFrom, pSource))
            return pSource;

        int startIndx = 0;

        // Capacity starts at the source length; the builder grows if the replacements are longer.
        StringBuilder strBuilder = new StringBuilder(pSource.length());

        while ((intTOStr = pSource.indexOf(pFrom, startIndx)) >= 0) {
            strBuilder.append(pSource.substring(startIndx, intTOStr));
            strBuilder.append(pTo);
            // Resume after the match so that replaced text and overlapping matches are not
            // reconsidered.
            startIndx = intTOStr + pFrom.length();
        }

        // Append the tail after the last match.
        strBuilder.append(pSource.substring(startIndx));
        return strBuilder.toString();
    }

    /**
     * Takes the text between index 32 and the last ':' and upper-cases it in the default locale: a
     * 32-character prefix followed by "node1:abc" gives "NODE1". The ID must be longer than 32
     * chars and contain a ':'. A last ':' that sits before index 32 makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String getServerNameFromSessionID(String sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException("Null session ID passed in");
        }

        int pos = sessionId.lastIndexOf(':');
        if ((sessionId.length() <= 32) || (pos == -1)) {
            throw new IllegalArgumentException("Invalid session ID(" + sessionId + "), less than 32 characters or without \":\".");
        }

        String name = sessionId.substring(32, pos);
        return name.toUpperCase(Locale.getDefault());
    }

    /**
     * Uses StringTokenizer, so each char of delimiter is a separate separator and empty tokens are
     * dropped: ("a,,b;c", ",;") gives ["a", "b", "c"]. Counting the tokens first lets the array be
     * sized exactly.
     */
    public static String[] split(String str, String delimiter) {
        StringTokenizer st = new StringTokenizer(str, delimiter);
        int count = st.countTokens();
        String retValue[] = new String[count];

        int i = 0;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            retValue[i++] = s;
        }

        return retValue;
    }

    /**
     * compare two server version, return 1 if v1 > v2, 0 if v1 == v2, -1 if v1 < v2
     */
    public static int compareServerVersion(String v1, String v2) {
        if (v1 == null) {
            return v2 == null ? 0 : -1;
        } else {
            if (v2 == null) {
                return 1;
            } else {
                // A string without exactly four dotted parts yields zero for every part, and a
                // non-numeric part makes its getter throw NumberFormatException.
                VersionInfo vi1 = new VersionInfo(v1);
                VersionInfo vi2 = new VersionInfo(v2);

                if (vi1.getMajorVersion() != vi2.getMajorVersion()) {
                    return vi1.getMajorVersion() > vi2.getMajorVersion() ? 1 : -1;
                } else {
                    if (vi1.getMinorVersion() != vi2.getMinorVersion()) {
                        return vi1.getMinorVersion() > vi2.getMinorVersion() ? 1 : -1;
                    } else {
                        return vi1.getRevision2() == vi2.getRevision2() ? 0 : vi1.getRevision2() > vi2.getRevision2() ? 1 : -1;
                    }
                }
            }
        }
    }

    /**
     * Compare server full version number. Compare major version, minor version, rev2 and rev1 in order.
     * return 1 if v1 > v2, 0 if v1 == v2, -1 if v1 < v2
     */
    public static int compareFullServerVersion(String v1, String v2) {
        if (v1 == null) {
            return v2 == null ? 0 : -1;
        } else {
            if (v2 == null) {
                return 1;
            } else {
                VersionInfo vi1 = new VersionInfo(v1);
                VersionInfo vi2 = new VersionInfo(v2);

                if (vi1.getMajorVersion() != vi2.getMajorVersion()) {
                    return vi1.getMajorVersion() > vi2.getMajorVersion() ? 1 : -1;
                } else if (vi1.getMinorVersion() != vi2.getMinorVersion()) {
                    return vi1.getMinorVersion() > vi2.getMinorVersion() ? 1 : -1;
                } else if (vi1.getRevision2() != vi2.getRevision2()) {
                    return vi1.getRevision2() > vi2.getRevision2() ? 1 : -1;
                } else {
                    // compare the revision1 at last. because revision1 is ranked lower then other 3 orders
                    return vi1.getRevision1() == vi2.getRevision1() ? 0 : vi1.getRevision1() > vi2.getRevision1() ? 1 : -1;
                }
            }

        }
    }

    /**
     * merge tokens into a single string
     */
    public static String mergeTokens(StringTokenizer strTok, String separator) {
        // Joins the remaining tokens with separator only between them, never at either end, and
        // uses up the tokenizer. With no tokens left the result is "".
        StringBuffer buf = new StringBuffer();
        boolean nextTokenExists = strTok.hasMoreTokens();

        while (nextTokenExists) {
            buf.append(strTok.nextToken());

            nextTokenExists = strTok.hasMoreTokens();
            if (nextTokenExists) buf.append(separator);
        }

        return buf.toString();
    }

    /**
     * Puts esc before each char of str that occurs in charsToEscape: ("a.b", ".", '\') gives
     * "a\.b". When nothing needs escaping, the original str is returned and no copy is made.
     */
    public static String escape(String str, String charsToEscape, char esc) {
        if (str == null)
            return null;

        StringBuilder sb = processEscape(str, charsToEscape, esc);
        return (sb != null) ? sb.toString() : str;
    }

    /**
     * Appends the escaped form of all of str to the caller's sb, copying every char even when none
     * needs escaping. Nothing happens if str or sb is null.
     */
    public static void escape(String str, String charsToEscape, char esc, StringBuilder sb) {
        if (str == null || sb == null)
            return;
        processEscapeChanged(str, charsToEscape, esc, 0, sb);
    }

    /**
     * Returns null when no char needs escaping, so the caller can keep the original string.
     * Otherwise the unchanged prefix is copied in one step and the rest is handled char by char.
     */
    private static StringBuilder processEscape(String str, String charsToEscape, char esc) {
        // search for character to be escaped only until first found
        for (int i = 0; i < str.length(); i++) {
            boolean charWasFound = false;
            for (int iToEscape = 0; iToEscape < charsToEscape.length(); iToEscape++) {
                if (str.charAt(i) == charsToEscape.charAt(iToEscape)) {
                    charWasFound = true;
                    break;
                }
            }

            if (charWasFound) {
                // Four extra chars of capacity cover a few escapes before the builder has to grow.
                StringBuilder sb = new StringBuilder(str.length() + 4);
                sb.append(str.substring(0, i));
                sb.append(esc).append(str.charAt(i));
                // Skip the char just escaped so that processEscapeChanged does not escape it a
                // second time.
                i++;
                return processEscapeChanged(str, charsToEscape, esc, i, sb);
            }
        }
        return null;
    }

    /**
     * Copies str from start onward into sb, putting esc before each char listed in charsToEscape;
     * esc itself is escaped only if it is in that list.
     */
    private static StringBuilder processEscapeChanged(String str, String charsToEscape, char esc, int start, StringBuilder sb) {
        for (int i = start; i < str.length(); i++) {

            boolean charWasFound = false;
            for (int iToEscape = 0; iToEscape < charsToEscape.length(); iToEscape++) {
                if (str.charAt(i) == charsToEscape.charAt(iToEscape)) {
                    charWasFound = true;
                    break;
                }
            }

            if (charWasFound) {
                sb.append(esc).append(str.charAt(i));
            } else {
                sb.append(str.charAt(i));
            }
        }

        return sb;
    }

    /**
     * Splits on commas and collects each non-empty token as a String: "1,2,,3" gives ["1", "2",
     * "3"]. Null input gives an empty list.
     */
    public static ArrayList stringToIntArrayList(String input) {
        ArrayList ret = new ArrayList();
        if (input != null) {
            StringTokenizer strTok = new StringTokenizer(input, ",");
            while (strTok.hasMoreTokens()) {
                ret.add(strTok.nextToken());
            }
        }
        return ret;
    }

    /**
     * Joins the values with commas and no spaces: {1, 22, 3} gives "1,22,3", and an empty array
     * gives "". Three chars per value is only a starting capacity.
     */
    public static String intArrayToString(int[] input) {
        StringBuffer ret = new StringBuffer(input.length * 3);

        for (int i = 0; i < input.length; i++) {
            ret.append(String.valueOf(input[i]));

            if (i + 1 < input.length) {
                ret.append(",");
            }
        }

        return ret.toString();
    }

    /**
     * Null-safe equality in which two nulls are equal.
     */
    public static boolean isEqual(String str1, String str2) {
        return (str1 == null) ? (str2 == null) : str1.equals(str2);
    }

    /**
     * Null, "" and whitespace-only strings all count as equal to one another. Other strings are
     * compared exactly, so " a" and "a" differ.
     */
    public static boolean isEqualWithEmpty(String str1, String str2) {
        return (isEmpty(str1)) ? (isEmpty(str2)) : (str1.equals(str2));
    }

    public static boolean isNotEqual(String str1, String str2) {
        return (str1 == null) ? (str2 != null) : !str1.equals(str2);
    }

    public static boolean isEqual(Object str1, Object str2) {
        return (str1 == null) ? (str2 == null) : str1.equals(str2);
    }

    public static boolean isEmpty(String str) {
        return (str == null || str.trim().length() == 0);
    }

    /**
     * A non-null object counts as empty only when it is a String that is blank after trim. Any
     * other type, even an empty collection, is not empty.
     */
    public static boolean isEmpty(Object obj) {
        return obj == null
                || (obj.getClass() == String.class && isEmpty((String) obj));
    }

    /**
     * Checks if a String is not empty (""), not null and not whitespace only.
     *
     * <pre>
     * StringUtils.isNotEmpty(null) = false
     * StringUtils.isNotEmpty(&quot;&quot;) = false
     * StringUtils.isNotEmpty(&quot; &quot;) = false
     * StringUtils.isNotEmpty(&quot;bob&quot;) = true
     * StringUtils.isNotEmpty(&quot;  bob  &quot;) = true
     * </pre>
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is
     * not empty and not null and not whitespace
     */
    public static boolean isNotEmpty(String str) {
        return (str != null && str.trim().length() > 0);
    }

    public static boolean isEqualIgnoreCase(String str1, String str2) {
        return (str1 == null) ? (str2 == null) : str1.equalsIgnoreCase(str2);
    }

    /**
     * Holds the four dotted parts of a version string as text; each part defaults to "", which its
     * getter reads as 0.
     */
    static private class VersionInfo {
        String _majorVer = "";
        String _minorVer = "";
        String _rev1 = "";
        String _rev2 = "";

        /**
         * Only a version with exactly four dot-separated parts is stored. Any other shape leaves
         * all four parts empty, so "7.5.2" reads as 0.0.0.0. The last part is cut at its first
         * 'J', so "17J" becomes "17". Exceptions here are swallowed and the defaults are kept.
         */
        private VersionInfo(String ver) {
            if (ver != null) {
                try {
                    String strs[] = StringUtils.split(ver, ".");
                    if (strs != null && strs.length == 4) {
                        _majorVer = strs[0];
                        _minorVer = strs[1];
                        _rev1 = strs[2];
                        _rev2 = strs[3];
                        // All major, minor, rev1 and rev2 should be numbers, for example, 7.5.2.17
                        // We should be able to get rid of below code which is to deal with some special revision number like 2.2.1.4395J
                        if (_rev2.indexOf("J") > -1)
                            _rev2 = _rev2.substring(0, _rev2.indexOf("J"));
                    }
                } catch (Exception e) {

                }
            }
        }

        /**
         * True only when all four parts are non-empty, which needs a four-part parse whose last
         * part does not begin with 'J'.
         */
        public boolean isVersionInfoValid() {
            if (_majorVer == null || _majorVer.length() <= 0)
                return false;

            if (_minorVer == null || _minorVer.length() <= 0)
                return false;

            if (_rev1 == null || _rev1.length() <= 0)
                return false;

            if (_rev2 == null || _rev2.length() <= 0)
                return false;

            return true;
        }

        /**
         * Parses on every call. An empty part gives 0, and a non-numeric one throws
         * NumberFormatException; the three getters below behave the same way.
         */
        public int getMajorVersion() {
            return (_majorVer == null || _majorVer.length() == 0) ? 0 : Integer.parseInt(_majorVer);
        }

        public int getMinorVersion() {
            return (_minorVer == null || _minorVer.length() == 0) ? 0 : Integer.parseInt(_minorVer);
        }

        public int getRevision1() {
            return (_rev1 == null || _rev1.length() == 0) ? 0 : Integer.parseInt(_rev1);
        }

        public int getRevision2() {
            return (_rev2 == null || _rev2.length() == 0) ? 0 : Integer.parseInt(_rev2);
        }
    }

    /**
     * compare two server version, return 1 if v1 > v2, 0 if v1 == v2, -1 if v1 < v2
     */
    public static int compareFullServerVersionInOrder(String v1, String v2) {
        if (v1 == null) {
            return v2 == null ? 0 : -1;
        } else {
            if (v2 == null) {
                return 1;
            } else {
                VersionInfo vi1 = new VersionInfo(v1);
                VersionInfo vi2 = new VersionInfo(v2);

                if (vi1.getMajorVersion() != vi2.getMajorVersion()) {
                    return vi1.getMajorVersion() > vi2.getMajorVersion() ? 1 : -1;
                } else {
                    if (vi1.getMinorVersion() != vi2.getMinorVersion()) {
                        return vi1.getMinorVersion() > vi2.getMinorVersion() ? 1 : -1;
                    } else if (vi1.getRevision1() != vi2.getRevision1()) {
                        return vi1.getRevision1() > vi2.getRevision1() ? 1 : -1;

                    } else {
                        return vi1.getRevision2() == vi2.getRevision2() ? 0 : vi1.getRevision2() > vi2.getRevision2() ? 1 : -1;
                    }

                }
            }
        }
    }
    
	/**
	 * Returns true only when every UTF-8 byte of str is printable ASCII (0x20 to 0x7E) or a tab,
	 * line feed or carriage return. Any non-ASCII char encodes to bytes of 0x80 or more and makes
	 * the result false, and an empty string gives true. The flag can only move from true to false,
	 * so scanning on after a failure changes nothing.
	 */
	public static boolean hasAsciiChars(String str) {
    	boolean hasAsciiChars = true;
	    try {
	        byte[] utf8 = str.getBytes("UTF-8");
			for (int i = 0; i < utf8.length; i++) {
				int chr = ((int)utf8[i]) & 0xff;   // convert from signed 8-bit to 0-255
				if (chr >= 127) hasAsciiChars = false;  // check for ASCII control code or > DEL character
				if (chr < 0x20 && chr != 0x0d && chr != 0x0a && chr != 0x09) hasAsciiChars = false;    // Strip ASCII control codes
			}
		} catch (UnsupportedEncodingException ex) {
			// Should not get here
		}
		return hasAsciiChars;
	}
}
