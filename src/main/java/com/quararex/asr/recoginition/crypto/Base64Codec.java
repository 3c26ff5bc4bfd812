/*
 * Converts bytes to and from Base64 text. encode packs each 3 input bytes into four 6-bit alphabet
 * indices and pads a final 1 or 2 bytes with '==' or '='. It also inserts a blank after every 15
 * groups. Decoding skips whitespace between groups, so encode output round-trips.
 */
package com.quararex.asr.recoginition.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64Codec {
	/**
	 * '=' maps to 0 so padded groups can be summed like full ones; any other character outside the
	 * alphabet throws RuntimeException.
	 */
	private static int decodeChar(char c) {
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 26 + 26;

		switch (c) {
		case '+':
			return 62;
		case '/':
			return 63;
		case '=':
			return 0;
		default:
			throw new RuntimeException("unexpected code: " + c);
		}
	}
	
	private static final char ALPHABET[];
	static {
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/.";
		ALPHABET = alphabet.toCharArray();
	}


	/**
	 * Encodes a byte array into Base64 format. A blank is inserted after
	 * every 15 groups of four output characters.
	 * 
	 * @param in
	 *            an array containing the data bytes to be encoded.
	 * @return A String with the Base64 encoded data.
	 */
	public static String encode(byte[] in) {
		int iLen = in.length;
		int oDataLen = (iLen * 3) / 2;// initial buffer capacity
		StringBuffer out = new StringBuffer(oDataLen);
		int ip = 0;
		int iEnd = iLen - 3;
		int i = 0;
		// Runs while at least three bytes remain: with 5 bytes there is one full group, then ip is
		// 3, which takes the two-byte branch.
		while (ip <= iEnd) {
			
			int i0 = in[ip++] & 0xff;
			int i1 = in[ip++] & 0xff;
			
			int i2 = in[ip++] & 0xff;
			
			int o0 = i0 >> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >> 6);
			int o3 = i2 & 0x3f;
			
			out.append(ALPHABET[o0 & 0x3f]);
			
			out.append(ALPHABET[o1 & 0x3f]);
			
			out.append(ALPHABET[o2 & 0x3f]);
			
			out.append(ALPHABET[o3 & 0x3f]);
			
			// i is checked before it is incremented: on the 15th group i is 14, so a blank follows
			// and i restarts at 0.
			if (i++ >= 14) {
				i = 0;
				
				out.append(" ");
			}
		}
		if (ip == iLen - 2) {
			

			int i0 = in[ip++] & 0xff;
			
			int i1 = in[ip++] & 0xff;
			
			int o0 = i0 >> 2;
			
			int o1 = ((i0 & 3) << 4) | (i1 >> 4);
			
			int o2 = ((i1 & 0xf) << 2);
			
			out.append(ALPHABET[o0 & 0x3f]);
			
			out.append(ALPHABET[o1 & 0x3f]);
			
			out.append(ALPHABET[o2 & 0x3f]);
			
			out.append("=");
		} else if (ip == iLen - 1) {
			

			int i0 = in[ip++] & 0xff;

			int o0 = i0 >> 2;
			
			int o1 = (i0 & 3) << 4;
			
			out.append(ALPHABET[o0 & 0x3f]);
			
			out.append(ALPHABET[o1 & 0x3f]);
			
			out.append("==");
		}
		return out.toString();
	}

	private static void decodeInto(String s, OutputStream out) throws IOException {
		int i = 0;
		final int len = s.length();
		while (true) {
			while (i < len && s.charAt(i) <= ' ')
				i++;
			if (i == len)
				break;
			// Expects four consecutive characters per group; blanks inside a group are not
			// skipped.
			int tri = (decodeChar(s.charAt(i)) << 18)
					+ (decodeChar(s.charAt(i + 1)) << 12)
					+ (decodeChar(s.charAt(i + 2)) << 6)
					+ (decodeChar(s.charAt(i + 3)));
			out.write((tri >> 16) & 255);

			// '=' in the third position means only one byte was encoded; '=' in the fourth means
			// two.
			if (s.charAt(i + 2) == '=')
				break;

			out.write((tri >> 8) & 255);

			if (s.charAt(i + 3) == '=')
				break;

			out.write(tri & 255);
			i += 4;
		}
	}

	public static byte[] decode(String s) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			decodeInto(s, out);
		} catch (IOException e) {
			// Wraps the IOException without keeping it as the cause.
			throw new RuntimeException();
		}

		final byte[] result = out.toByteArray();
		try {
			out.close();
		} catch (IOException e) {
			System.err.println("Error while decoding BASE64: " + e.toString());
		}
		return result;
	}
}
