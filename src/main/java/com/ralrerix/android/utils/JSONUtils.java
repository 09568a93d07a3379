/*
 * Compares org.json trees for structural equality and converts JSON-like text and objects into
 * other forms. equalJSONArrays and equalJSONObjects call each other to descend through nested
 * values. There are also a quote swapper, a backslash escaper, and a recursive conversion of a
 * JSONObject into nested HashMaps and Object arrays. Every method is static and keeps no state,
 * and exceptions thrown during comparison are caught and reported as inequality rather than
 * rethrown.
 */
package com.ralrerix.android.utils;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * Picks the comparison strategy from the element at index 0 alone: all-object, all-array, or
	 * otherwise a comparison of the two arrays' toString output. If a later element is not the
	 * same kind as the first, its cast throws and the result is false. Identical references,
	 * including two nulls, are equal, and so are two empty arrays.
	 */
	public static boolean equalJSONArrays(JSONArray ja1, JSONArray ja2) {
		boolean ret = true;

		if (ja1 == ja2)
			ret = true;
		else if ((ja1 == null) || (ja2 == null))
			ret = false;
		else if (ja1.length() != ja2.length())
			ret = false;
		else if (ja1.length() == 0)
			ret = true;
		else {
			boolean exception = false;
			try {
				Object o1 = ja1.get(0);
				Object o2 = ja2.get(0);
				if (o1 instanceof JSONObject && o2 instanceof JSONObject) {
					for (int i = 0; i < ja1.length(); i++) {
						JSONObject jo1 = (JSONObject) ja1.get(i);
						JSONObject jo2 = (JSONObject) ja2.get(i);
						if (equalJSONObjects(jo1, jo2) == false) {
							ret = false;
							break;
						}
					}
				} else if (o1 instanceof JSONArray && o2 instanceof JSONArray) {
					for (int i = 0; i < ja1.length(); i++) {
						JSONArray jac1 = (JSONArray) ja1.get(i);
						JSONArray jac2 = (JSONArray) ja2.get(i);
						if (equalJSONArrays(jac1, jac2) == false) {
							ret = false;
							break;
						}
					}
				} else {
					// Scalar or mixed arrays match only when they serialize to identical text, so
					// element order and formatting of each value both matter.
					if (ja1.toString().equals(ja2.toString()))
						ret = true;
					else
						ret = false;
				}
			} catch (Exception e) {
				ret = false;
				exception = true;
			}
			if (exception)
				ret = false;
		}
		return ret;
	}

	/**
	 * Requires equal key counts, then walks jo1's keys and looks each one up in jo2. A key missing
	 * from jo2 makes get throw, which is caught and yields false. Nested objects recurse here and
	 * nested arrays go through equalJSONArrays.
	 */
	public static boolean equalJSONObjects(JSONObject jo1, JSONObject jo2) {
		boolean ret = true;
		if (jo1 == jo2)
			ret = true;
		else if ((jo1 == null) || (jo2 == null))
			ret = false;
		else if (jo1.length() != jo2.length())
			ret = false;
		else {
			boolean exception = false;
			Iterator<String> it = jo1.keys();
			if (!it.hasNext())
				ret = true;
			else {
				while (it.hasNext()) {
					String key = it.next();
					try {
						Object child1 = jo1.get(key);
						Object child2 = jo2.get(key);
						if (child1 instanceof JSONObject
								&& child2 instanceof JSONObject) {
							if (equalJSONObjects((JSONObject) child1,
									(JSONObject) child2) == false) {
								ret = false;
								break;
							}
						} else if (child1 instanceof JSONArray
								&& child2 instanceof JSONArray) {
							JSONArray ja1 = (JSONArray) child1;
							JSONArray ja2 = (JSONArray) child2;
							if (equalJSONArrays(ja1, ja2) == false) {
								ret = false;
								break;
							}
						} else {
							// Leaf values match by equals or by identical string form, so Integer
							// 1 and Long 1 compare equal because both print as 1.
							if (child1.equals(child2))
								ret = true;
							else if (child1.toString().equals(child2.toString()))
								ret = true;
							else {
								ret = false;
								break;
							}
						}
					} catch (Exception e) {
						ret = false;
						exception = true;
						break;

					}
				}
			}
			if (exception)
				ret = false;
		}

		return ret;
	}

	/**
	 * Turns single quotes into double quotes, so {'a':1} becomes {"a":1}. A double quote directly
	 * followed by a single quote is written as a single quote, and that following single quote
	 * then becomes a double quote, so the pair "' comes out as '". Every other double quote is
	 * copied unchanged.
	 */
	public static String convertQuotes(String s) {
		StringBuilder sb = new StringBuilder();
		StringCharacterIterator iter = new StringCharacterIterator(s);
		char c = iter.current();
		final int endIdx = iter.getEndIndex();

		while (c != CharacterIterator.DONE) {
			if (c == '\'') {
				sb.append('"');
			} else if (c == '"') {
				int curIdx = iter.getIndex();
				// The bound check keeps the one-character look-ahead inside s when the double
				// quote is the last character.
				if (curIdx + 1 < endIdx && s.charAt(curIdx + 1) == '\'') {
					sb.append('\'');
				} else {
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
			c = iter.next();
		}
		return sb.toString();
	}

	/**
	 * Backslash-escapes single quotes, backslashes, forward slashes and the control characters
	 * backspace, form feed, newline, carriage return and tab, so a/b becomes a\/b and a newline
	 * becomes a backslash and n. Double quotes and all other characters are copied as they are.
	 */
	public static String encode(String s) {
		StringBuilder sb = new StringBuilder();
		StringCharacterIterator iter = new StringCharacterIterator(s);
		char c = iter.current();
		while (c != CharacterIterator.DONE) {
			if (c == '\'') {
				sb.append("\\'");
			} else if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '/') {
				sb.append("\\/");
			} else if (c == '\b') {
				sb.append("\\b");
			} else if (c == '\f') {
				sb.append("\\f");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else {
				sb.append(c);
			}
			c = iter.next();
		}
		return sb.toString();
	}

	/**
	 * Builds a HashMap with one entry per key. Nested JSONObjects become nested maps, and
	 * JSONArrays become Object[] whose JSONObject items are converted too. Arrays inside arrays
	 * and scalar values are stored as org.json returned them.
	 */
	@SuppressWarnings("unchecked")
	private static Object json2Object(JSONObject jsonObject) {
		Map<String, Object> map = new HashMap<String, Object>(1);
		try {
			for (Iterator it = jsonObject.keys(); it.hasNext();) {
				String key = it.next().toString();
				Object object = jsonObject.get(key);
				if (object instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray) object;
					Object[] arrays = new Object[jsonArray.length()];
					for (int i = 0; i < arrays.length; i++) {
						Object itemObj = jsonArray.get(i);
						if (itemObj instanceof JSONObject) {
							arrays[i] = json2Object((JSONObject) itemObj);
						} else {
							arrays[i] = itemObj;
						}
					}
					map.put(key, arrays);
				} else if (object instanceof JSONObject) {
					map.put(key, json2Object((JSONObject) object));
				} else {
					map.put(key, object);
				}
			}
		} catch (JSONException e) {
			// return whatever was collected so far
		}
		return map;
	}

	/**
	 * The cast holds because json2Object always returns the HashMap it builds, even when a
	 * JSONException cuts the loop short.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> json2Map(JSONObject jsonObject) {
		return (Map<String, Object>) json2Object(jsonObject);
	}

}
