/*
 * Thin front end over Base64Harder that maps each alphabet to its option flags and uses URL-safe
 * by default in both directions. The alphabet decode overload turns the string into UTF-8 bytes,
 * while the offset overload uses the platform charset.
 */
package com.ralrerix.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Base64 {

	public static enum BASE64_ALPHABET {
		STANDARD(Base64Harder.DONT_BREAK_LINES),
		URLSAFE(24);
		
		private int mOptions;
		
		private BASE64_ALPHABET(int options) {
			mOptions = options;
		}
		
		public int getOptions() {
			return mOptions;
		}
	};
		
	public static String encode(byte[] data)
	{
		return encode(data, BASE64_ALPHABET.URLSAFE);
	}

	public static String encode(byte[] data, BASE64_ALPHABET alphabet)
	{
		return Base64Harder.encodeBytes(data, alphabet.getOptions());
	}
	
	public static String encode(byte[] data, String prefix) throws IOException
	{
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		// The prefix goes straight into the byte buffer before os writes anything, so it stays
		// unencoded at the start of the result.
		OutputStream os = new Base64Harder.OutputStream(encoded, BASE64_ALPHABET.URLSAFE.getOptions() | 1);
		
		encoded.write(getBytes(prefix));
		os.write(data);
		os.close();
		
		return encoded.toString();
	}
	
	public static byte[] decode(String base64Str, int offset)
	{
		// Skips offset leading characters, such as a prefix written by encode(data, prefix).
		// Returns null for null input. Offset and length count characters, so they match byte
		// positions only for single-byte text.
		return base64Str != null ? Base64Harder.decode(base64Str.getBytes(), offset, base64Str.length() - offset, BASE64_ALPHABET.URLSAFE.getOptions()) : null;
	}

	/**
	 * Decode the Base64-encoded data in input and return the data in a new byte
	 * array.
	 * 
	 * @param base64Str
	 *            the data to decode
	 * @param alphabet
	 *            standard or url safe
	 * @return the decoded data
	 */
	public static byte[] decode(String base64Str, BASE64_ALPHABET alphabet)
	{
		byte[] enc = getBytes(base64Str);
		return Base64Harder.decode(enc, 0, enc.length, alphabet.getOptions());
	}

	public static byte[] decode(String base64Str)
	{
		return decode(base64Str, BASE64_ALPHABET.URLSAFE);
	}

	private static byte[] getBytes(String s)
	{
		byte[] bytes;
		try
		{
			// getBytes(String) declares a checked exception, so this catch is required; the
			// fallback uses the platform charset.
			bytes = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = s.getBytes();
		}
		return bytes;
	}
}
