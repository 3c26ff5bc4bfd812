/*
 * Encrypts UTF-8 text with single DES in ECB mode with PKCS5 padding, using the fixed key in the
 * class constant, and returns the ciphertext as lowercase hex.
 */
package com.lenovo.lsf.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encoding of a request value (the device id sent to the third-party sign-in page), written
 * as hex so it can go into a url.
 */
public class DES {
	private static final String KEY = "lsfdevid";

	/**
	 * Any crypto or encoding failure is thrown to the caller, and a null text throws
	 * NullPointerException.
	 */
	public static String encryptDES(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))));
		byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		// Each byte is masked to 0..255 and becomes two hex digits. For example, 8 bytes of input
		// are padded to 16 bytes and give 32 characters.
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
