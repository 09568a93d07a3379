package com.ralrerix.android.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Base64 with option flags: ENCODE (1) selects encoding for the stream, DONT_BREAK_LINES (8) keeps
 * the output on one line (otherwise a newline every 76 characters), URL_SAFE (16) uses '-' and '_'
 * for '+' and '/'. Decoding skips whitespace. No method throws a checked exception.
 */
public class Base64Harder {
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final int MAX_LINE_LENGTH = 76;

	private static java.util.Base64.Encoder encoder(int options) {
		return (options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
	}

	public static String encodeBytes(byte[] source, int options) {
		String encoded = encoder(options).encodeToString(source);
		return (options & DONT_BREAK_LINES) != 0 ? encoded
				: encoded.replaceAll("(.{" + MAX_LINE_LENGTH + "})(?=.)", "$1\n");
	}

	public static byte[] decode(byte[] source, int off, int len, int options) {
		String encoded = new String(source, off, len, StandardCharsets.US_ASCII).replaceAll("\\s", "");
		return ((options & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder())
				.decode(encoded);
	}

	/**
	 * Java serialization of the object, encoded with no options. Null when it cannot be serialized.
	 */
	public static String encodeObject(Serializable object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return encodeBytes(bytes.toByteArray(), NO_OPTIONS);
	}

	/**
	 * Reverses encodeObject. Null when the text does not hold a serialized object.
	 */
	public static Object decodeToObject(String encodedObject) {
		byte[] source = encodedObject.getBytes(StandardCharsets.US_ASCII);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decode(source, 0, source.length, NO_OPTIONS)))) {
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encodes what is written to it into the wrapped stream, on one line; close writes the last
	 * characters. Only encoding is supported (callers pass ENCODE).
	 */
	public static class OutputStream extends FilterOutputStream {
		public OutputStream(java.io.OutputStream out, int options) {
			super(encoder(options).wrap(out));
		}
	}
}
