/*
 * Maps an integer locale id to a date pattern and a time pattern through two separate switch
 * tables, and joins the two with a space to make a combined pattern. Ids that are not listed get a
 * month-first date and a 12-hour time as the default. Every method is static and keeps no state,
 * so calls can come in any order.
 */
package com.ralrerix.android.utils;

/**
 * The date switch and the time switch are kept apart, so a new id must be added to both to get a
 * matching date and time. An id left out of one switch silently gets that switch's default.
 */
public class DateTimeFormatFromBackend {
	
	/**
	 * Returns a time pattern for the id and never returns null, because every case and the default
	 * assign one. By SimpleDateFormat conventions, H is a 0–23 hour and h is a 1–12 hour. A
	 * doubled letter pads to two digits, and a is the AM/PM marker. So 1036 gives HH:mm:ss and
	 * 1033 gives h:mm:ss a.
	 */
	public static String getTimeFormat(int iLocaleId) {
		
		String lTimeString;
		// Java forbids duplicate case labels, so each id can appear only once in this switch.
		// Adding an id that is already listed, even one inside a stacked group below, fails to
		// compile.
		switch (iLocaleId) {
			case 1078:
				// This pattern uses hh with no marker, so 1078 shows a 1–12 hour with no AM/PM
				// text. Ids 10249, 11273 and 7177 get the same pattern.
				lTimeString = "hh:mm:ss";
				break;
			case 1025:
				lTimeString = "hh:mm:ss a";
				break;
			case 1042:
				// The marker comes first here, so for 1042 the AM/PM text comes before an unpadded
				// hour.
				lTimeString = "a h:mm:ss";
				break;
			case 14337:
				// Ids 14337, 2049, 3073 and 4097 repeat the pattern of 1025 as separate cases. Ids
				// that share one body can instead be stacked as labels, as is done near the end of
				// the switch.
				lTimeString = "hh:mm:ss a";
				break;
			case 2049:
				lTimeString = "hh:mm:ss a";
				break;
			case 3073:
				lTimeString = "hh:mm:ss a";
				break;
			case 4097:
				lTimeString = "hh:mm:ss a";
				break;
			case 5121:
				lTimeString = "H:mm:ss";
				break;
			case 6145:
				lTimeString = "H:mm:ss";
				break;
			case 7169:
				lTimeString = "H:mm:ss";
				break;
			case 1067:
				lTimeString = "H:mm:ss";
				break;
			case 1068:
				lTimeString = "H:mm:ss";
				break;
			case 1069:
				lTimeString = "HH:mm:ss";
				break;
			case 1059:
				lTimeString = "H:mm:ss";
				break;
			case 1027:
				lTimeString = "HH:mm:ss";
				break;
			case 3076:
				lTimeString = "H:mm:ss";
				break;
			case 5124:
				lTimeString = "H:mm:ss";
				break;
			case 4100:
				lTimeString = "a h:mm:ss";
				break;
			case 1028:
				// The marker comes first again, but the hour here is padded to two digits, unlike
				// 1042 and 4100.
				lTimeString = "a hh:mm:ss";
				break;
			case 1030:
				lTimeString = "HH:mm:ss";
				break;
			case 2067:
				lTimeString = "H:mm:ss";
				break;
			case 1043:
				lTimeString = "H:mm:ss";
				break;
			case 3081:
				lTimeString = "h:mm:ss a";
				break;
			case 10249:
				lTimeString = "hh:mm:ss";
				break;
			case 4105:
				lTimeString = "h:mm:ss a";
				break;
			case 9225:
				lTimeString = "h:mm:ss a";
				break;
			case 9226:
				lTimeString = "hh:mm:ss a";
				break;
			case 6156:
				lTimeString = "HH:mm:ss";
				break;
			case 15370:
				lTimeString = "hh:mm:ss a";
				break;
			case 6153:
				lTimeString = "HH:mm:ss";
				break;
			case 18441:
				lTimeString = "h:mm:ss tt";
				break;
			case 20490:
				lTimeString = "hh:mm:ss a";
				break;
			case 6170:
				lTimeString = "H:mm:ss";
				break;
			case 7194:
				lTimeString = "H:mm:ss";
				break;
			case 2060:
				lTimeString = "H:mm:ss";
				break;
			case 12298:
				lTimeString = "H:mm:ss";
				break;
			// The fallback default gives the same result as this entry in both switches, so 1033
			// resolves to M/d/yyyy and h:mm:ss a either way.
			case 1033:
				lTimeString = "h:mm:ss a";
				break;
			case 2057:
				lTimeString = "HH:mm:ss";
				break;
			case 7178:
				lTimeString = "hh:mm:ss a";
				break;
			case 11273:
				lTimeString = "hh:mm:ss";
				break;
			case 1035:
				lTimeString = "H:mm:ss";
				break;
			case 2115:
				lTimeString = "HH:mm:ss";
				break;
			case 5132:
				lTimeString = "HH:mm:ss";
				break;
			case 4108:
				lTimeString = "HH:mm:ss";
				break;
			case 1036:
				lTimeString = "HH:mm:ss";
				break;
			case 3084:
				lTimeString = "HH:mm:ss";
				break;
			case 3079:
				lTimeString = "HH:mm:ss";
				break;
			case 2055:
				lTimeString = "HH:mm:ss";
				break;
			case 1031:
				lTimeString = "HH:mm:ss";
				break;
			case 1081:
				lTimeString = "HH:mm:ss";
				break;
			case 1037:
				lTimeString = "HH:mm:ss";
				break;
			case 1052:
				// Dots separate every field, including the field before the marker.
				lTimeString = "h.mm.ss.a";
				break;
			case 1038:
				lTimeString = "H:mm:ss";
				break;
			case 1039:
				lTimeString = "HH:mm:ss";
				break;
			case 2110:
				lTimeString = "H:mm:ss";
				break;
			case 1040:
				lTimeString = "H:mm:ss";
				break;
			case 2064:
				lTimeString = "HH:mm:ss";
				break;
			case 1041:
				lTimeString = "H:mm:ss";
				break;
			case 1111:
				lTimeString = "HH:mm:ss";
				break;
			case 1094:
				lTimeString = "tt hh:mm:ss";
				break;
			case 1079:
				lTimeString = "H:mm:ss";
				break;
			case 1044:
				lTimeString = "HH:mm:ss";
				break;
			case 2068:
				lTimeString = "HH:mm:ss";
				break;
			case 2070:
				lTimeString = "H:mm:ss";
				break;
			case 1046:
				lTimeString = "HH:mm:ss";
				break;
			case 1087:
				lTimeString = "H:mm:ss";
				break;
			case 1048:
				lTimeString = "HH:mm:ss";
				break;
			case 1049:
				lTimeString = "H:mm:ss";
				break;
			case 2092:
				lTimeString = "H:mm:ss";
				break;
			case 3098:
				lTimeString = "H:mm:ss";
				break;
			case 1051:
				lTimeString = "H:mm:ss";
				break;
			case 1060:
				lTimeString = "H:mm:ss";
				break;
			case 11274:
				lTimeString = "hh:mm:ss a";
				break;
			case 16394:
				lTimeString = "hh:mm:ss a";
				break;
			case 8202:
				lTimeString = "hh:mm:ss a";
				break;
			case 5130:
				lTimeString = "hh:mm:ss a";
				break;
			case 12289:
				lTimeString = "hh:mm:ss a";
				break;
			case 17418:
				lTimeString = "hh:mm:ss a";
				break;
			case 4106:
				lTimeString = "hh:mm:ss a";
				break;
			case 3082:
				lTimeString = "H:mm:ss";
				break;
			case 13322:
				lTimeString = "H:mm:ss";
				break;
			case 8201:
				lTimeString = "hh:mm:ss a";
				break;
			case 18442:
				lTimeString = "hh:mm:ss a";
				break;
			case 2058:
				lTimeString = "hh:mm:ss a";
				break;
			case 19466:
				lTimeString = "hh:mm:ss a";
				break;
			case 6154:
				lTimeString = "hh:mm:ss a";
				break;
			case 15361:
				lTimeString = "hh:mm:ss a";
				break;
			case 13313:
				lTimeString = "hh:mm:ss a";
				break;
			case 14346:
				lTimeString = "hh:mm:ss a";
				break;
			case 7177:
				lTimeString = "hh:mm:ss";
				break;
			case 10250:
				lTimeString = "hh:mm:ss a";
				break;
			case 1029:
				lTimeString = "H:mm:ss";
				break;
			case 1026:
				lTimeString = "HH:mm:ss";
				break;
			case 1086:
				lTimeString = "H:mm:ss";
				break;
			case 1050:
				lTimeString = "H:mm:ss";
				break;
			case 1097:
				lTimeString = "HH:mm:ss";
				break;
			case 1092:
				lTimeString = "H:mm:ss";
				break;
			case 1054:
				lTimeString = "H:mm:ss";
				break;
			case 2074:
				lTimeString = "H:mm:ss";
				break;
			case 1055:
				lTimeString = "HH:mm:ss";
				break;
			case 1058:
				lTimeString = "H:mm:ss";
				break;
			case 1056:
				lTimeString = "h:mm:ss a";
				break;
			case 8193:
				lTimeString = "hh:mm:ss a";
				break;
			case 1066:
				lTimeString = "h:mm:ss a";
				break;
			case 1032:
				lTimeString = "h:mm:ss a";
				break;
			case 1089:
				lTimeString = "h:mm:ss a";
				break;
			case 12297:
				lTimeString = "h:mm:ss a";
				break;
			case 13321:
				lTimeString = "h:mm:ss a";
				break;
			case 1053:
				lTimeString = "HH:mm:ss";
				break;
			// These stacked labels fall through to one assignment, so all eight ids, -1 among
			// them, get H:mm:ss.
			case -1:
			case 1034:
			case 1057:
			case 1061:
			case 1062:
			case 2052:
			case 11290:
			case 12314:
				lTimeString = "H:mm:ss";
				break;
			// Five ids share a padded 12-hour pattern with the marker at the end.
			case 1065:
			case 9217:
			case 10241:
			case 11265:
			case 16385:
				lTimeString = "hh:mm:ss a";
				break;
			// Thirteen stacked ids share the padded 24-hour pattern.
			case 1045:
			case 1047:
			case 1063:
			case 1071:
			case 1080:
			case 1082:
			case 1091:
			case 1102:
			case 1103:
			case 1106:
			case 2077:
			case 4103:
			case 5127:
				lTimeString = "HH:mm:ss";
				break;
			case 5129:
				lTimeString = "h:mm:ss a";
				break;
			case 2080:
				lTimeString = "h:mm:ss tt";
				break;
			// Any id that is not listed, such as 0, gets the 12-hour pattern with a trailing
			// marker.
			default:
				lTimeString = "h:mm:ss a";
				break;
		}
		return lTimeString;
	}
	
	/**
	 * Returns a date pattern for the id and, as in getTimeFormat, never returns null. The field
	 * order changes by id: day first, month first or year first. For day 5 and month 3, dd/MM
	 * gives 05/03, while d/M gives 5/3.
	 */
	public static String getDateFormat(int iLocaleId) {
		String lDateString;

		// The grouping in this switch differs from the time switch. For example, 1034 shares a
		// case with -1 there but is grouped with 9217 and others here, so each switch must be
		// checked on its own when an entry changes.
		switch (iLocaleId) {
			case 1078:
				lDateString = "yyyy/MM/dd";
				break;
			case 1025:
				lDateString = "dd/MM/yyyy";
				break;
			case 1042:
				lDateString = "yyyy-MM-dd";
				break;
			case 14337:
				lDateString = "dd/MM/yyyy";
				break;
			case 2049:
				lDateString = "dd/MM/yyyy";
				break;
			case 3073:
				lDateString = "dd/MM/yyyy";
				break;
			case 4097:
				lDateString = "dd/MM/yyyy";
				break;
			case 5121:
				lDateString = "dd-MM-yyyy";
				break;
			case 6145:
				lDateString = "dd-MM-yyyy";
				break;
			case 7169:
				lDateString = "dd-MM-yyyy";
				break;
			case 1067:
				lDateString = "dd.MM.yyyy";
				break;
			case 1068:
				lDateString = "dd.MM.yyyy";
				break;
			case 1069:
				lDateString = "yyyy/MM/dd";
				break;
			case 1059:
				lDateString = "dd.MM.yyyy";
				break;
			case 1027:
				lDateString = "dd/MM/yyyy";
				break;
			case 3076:
				lDateString = "d/M/yyyy";
				break;
			case 5124:
				lDateString = "d/M/yyyy";
				break;
			case 4100:
				lDateString = "d/M/yyyy";
				break;
			case 1028:
				// Year comes first, with the month and day unpadded.
				lDateString = "yyyy/M/d";
				break;
			case 1030:
				lDateString = "dd-MM-yyyy";
				break;
			case 2067:
				lDateString = "d/MM/yyyy";
				break;
			case 1043:
				lDateString = "d-M-yyyy";
				break;
			case 3081:
				lDateString = "d/MM/yyyy";
				break;
			case 10249:
				lDateString = "dd/MM/yyyy";
				break;
			case 4105:
				lDateString = "dd/MM/yyyy";
				break;
			case 9225:
				lDateString = "MM/dd/yyyy";
				break;
			case 9226:
				lDateString = "dd/MM/yyyy";
				break;
			case 6156:
				lDateString = "dd/MM/yyyy";
				break;
			case 15370:
				lDateString = "dd/MM/yyyy";
				break;
			case 6153:
				lDateString = "dd/MM/yyyy";
				break;
			case 18441:
				lDateString = "d/M/yyyy";
				break;
			case 20490:
				lDateString = "dd/MM/yyyy";
				break;
			case 6170:
				lDateString = "dd.MM.yyyy";
				break;
			case 7194:
				lDateString = "dd.MM.yyyy";
				break;
			case 2060:
				lDateString = "d/MM/yyyy";
				break;
			case 12298:
				lDateString = "dd/MM/yyyy";
				break;
			case 1033:
				lDateString = "M/d/yyyy";
				break;
			case 2057:
				lDateString = "dd/MM/yyyy";
				break;
			case 7178:
				lDateString = "dd/MM/yyyy";
				break;
			case 11273:
				lDateString = "dd/MM/yyyy";
				break;
			case 1035:
				lDateString = "d.M.yyyy";
				break;
			case 2115:
				lDateString = "dd.MM.yyyy";
				break;
			case 5132:
				lDateString = "dd/MM/yyyy";
				break;
			case 4108:
				lDateString = "dd.MM.yyyy";
				break;
			case 1036:
				lDateString = "dd/MM/yyyy";
				break;
			case 3084:
				lDateString = "yyyy-MM-dd";
				break;
			case 3079:
				lDateString = "dd.MM.yyyy";
				break;
			case 2055:
				lDateString = "dd.MM.yyyy";
				break;
			case 1031:
				lDateString = "dd.MM.yyyy";
				break;
			case 1081:
				lDateString = "dd-MM-yyyy";
				break;
			case 1037:
				lDateString = "dd/MM/yyyy";
				break;
			case 1052:
				lDateString = "yyyy-MM-dd";
				break;
			case 1038:
				// The dots and spaces, including the trailing dot, are literal text, so they
				// appear in the formatted output.
				lDateString = "yyyy. MM. dd.";
				break;
			case 1039:
				lDateString = "d.M.yyyy";
				break;
			case 2110:
				lDateString = "dd/MM/yyyy";
				break;
			case 1040:
				lDateString = "dd/MM/yyyy";
				break;
			case 2064:
				lDateString = "dd.MM.yyyy";
				break;
			case 1041:
				lDateString = "yyyy/MM/dd";
				break;
			case 1111:
				lDateString = "dd-MM-yyyy";
				break;
			case 1079:
				lDateString = "dd.MM.yyyy";
				break;
			case 1044:
				lDateString = "dd.MM.yyyy";
				break;
			case 2068:
				lDateString = "dd.MM.yyyy";
				break;
			case 2070:
				lDateString = "dd-MM-yyyy";
				break;
			case 1046:
				lDateString = "d/M/yyyy";
				break;
			case 1087:
				lDateString = "dd.MM.yyyy";
				break;
			case 1048:
				lDateString = "dd.MM.yyyy";
				break;
			case 1049:
				lDateString = "dd.MM.yyyy";
				break;
			case 2092:
				lDateString = "dd.MM.yyyy";
				break;
			case 3098:
				lDateString = "d.M.yyyy";
				break;
			case 1051:
				// A space follows each dot here, while 1029 and 1050 use d.M.yyyy with no spaces.
				lDateString = "d. M. yyyy";
				break;
			case 1060:
				lDateString = "d.M.yyyy";
				break;
			case 11274:
				lDateString = "dd/MM/yyyy";
				break;
			case 16394:
				lDateString = "dd/MM/yyyy";
				break;
			case 8202:
				lDateString = "dd/MM/yyyy";
				break;
			case 5130:
				lDateString = "dd/MM/yyyy";
				break;
			case 12289:
				lDateString = "dd/MM/yyyy";
				break;
			case 17418:
				lDateString = "dd/MM/yyyy";
				break;
			case 4106:
				lDateString = "dd/MM/yyyy";
				break;
			case 3082:
				lDateString = "dd/MM/yyyy";
				break;
			case 13322:
				lDateString = "dd-MM-yyyy";
				break;
			case 8201:
				lDateString = "dd/MM/yyyy";
				break;
			case 18442:
				lDateString = "dd/MM/yyyy";
				break;
			case 2058:
				lDateString = "dd/MM/yyyy";
				break;
			case 19466:
				lDateString = "dd/MM/yyyy";
				break;
			case 6154:
				lDateString = "MM/dd/yyyy";
				break;
			case 15361:
				lDateString = "dd/MM/yyyy";
				break;
			case 13313:
				lDateString = "dd/MM/yyyy";
				break;
			case 14346:
				lDateString = "dd/MM/yyyy";
				break;
			case 7177:
				lDateString = "yyyy/MM/dd";
				break;
			case 10250:
				lDateString = "dd/MM/yyyy";
				break;
			case 1029:
				lDateString = "d.M.yyyy";
				break;
			case 1026:
				lDateString = "dd.M.yyyy";
				break;
			case 1086:
				lDateString = "dd/MM/yyyy";
				break;
			case 1050:
				lDateString = "d.M.yyyy";
				break;
			case 1097:
				lDateString = "dd-MM-yyyy";
				break;
			case 1092:
				lDateString = "dd.MM.yyyy";
				break;
			case 1054:
				lDateString = "d/M/yyyy";
				break;
			case 2074:
				lDateString = "d.M.yyyy";
				break;
			case 1055:
				lDateString = "dd.MM.yyyy";
				break;
			case 1058:
				lDateString = "dd.MM.yyyy";
				break;
			case 1056:
				lDateString = "dd/MM/yyyy";
				break;
			case 8193:
				lDateString = "dd/MM/yyyy";
				break;
			case 1066:
				lDateString = "dd/MM/yyyy";
				break;
			case 1032:
				lDateString = "d/M/yyyy";
				break;
			case 1089:
				lDateString = "M/d/yyyy";
				break;
			case 12297:
				lDateString = "M/d/yyyy";
				break;
			case 13321:
				lDateString = "M/d/yyyy";
				break;
			case 1053:
				lDateString = "yyyy-MM-dd";
				break;
			// Id -1 gets a day-first dotted date here, while ids that are not listed get the
			// month-first default below.
			case -1:
			case 1061:
			case 1071:
			case 4103:
			case 5127:
				lDateString = "dd.MM.yyyy";
				break;
			case 1034:
			case 1047:
			case 1057:
			case 1082:
			case 1106:
			case 2080:
			case 9217:
			case 10241:
			case 11265:
			case 16385:
				lDateString = "dd/MM/yyyy";
				break;
			case 1062:
			case 1063:
				// Year comes first and a trailing dot follows the day, with no spaces, unlike the
				// spaced pattern used for 1038.
				lDateString = "yyyy.MM.dd.";
				break;
			case 1065:
				lDateString = "yyyy/MM/dd";
				break;
			case 1045:
				lDateString = "yyyy-MM-dd";
				break;
			case 2077:
			case 11290:
			case 12314:
				lDateString = "d.M.yyyy";
				break;
			case 1080:
			case 1102:
			case 1103:
				lDateString = "dd-MM-yyyy";
				break;
			case 1091:
				// A slash goes between the day and the month, but a space comes before the year.
				lDateString = "dd/MM yyyy";
				break;
			case 2052:
				// Year comes first with an unpadded month and day, so day 5 of month 3 prints as
				// -3-5 after the year.
				lDateString = "yyyy-M-d";
				break;
			case 5129:
				lDateString = "d/MM/yyyy";
				break;
			// Ids that are not listed get M/d/yyyy, which pairs with the time default to give
			// M/d/yyyy h:mm:ss a.
			default:
				lDateString = "M/d/yyyy";
				break;
		}

		return lDateString;
	}

	/**
	 * Joins the two lookups with one space, date first. So 1036 gives dd/MM/yyyy HH:mm:ss and -1
	 * gives dd.MM.yyyy H:mm:ss.
	 */
	public static String getDateTimeFormat(int iLocaleId) {
		return getDateFormat(iLocaleId) + " " + getTimeFormat(iLocaleId);
	}
}
