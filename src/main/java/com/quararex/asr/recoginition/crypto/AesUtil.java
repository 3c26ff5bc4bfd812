/*
 * Encrypts and decrypts strings with AES-128 in CBC mode; the ciphertext is Base64-encoded and
 * then URL-encoded. Both directions derive the same key from the MD5 hex of the key string and use
 * the same fixed IV, so decrypt accepts what encrypt produces. On failure, decrypt returns the
 * URL-decoded input instead of throwing, while encrypt lets most cipher exceptions propagate.
 */
package com.quararex.asr.recoginition.crypto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 * 
 */
public final class AesUtil {

	/**
	 * Formats the raw bytes from the digest as uppercase hex.
	 * 
	 * @param bytes
	 *            the raw bytes from the digest.
	 * @return the formatted bytes.
	 */
	private static String getFormattedText(byte[] bytes) {
		int len = bytes.length;
		StringBuilder buf = new StringBuilder(len * 2);
		for (int j = 0; j < len; j++) {
			// Masking with 0x0f undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 &
			// 0x0f is 10, giving 'A'.
			buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
			buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
		}
		return buf.toString();
	}

	/** 用来将字节转换成 16 进制表示的字符 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	
	/**
	 * 获得md5加密
	 * 
	 * @param message 要加密的字符串
	 * @return 加密后的字符串
	 * @throws NoSuchAlgorithmException
	 */
	private static String md5Hex(String message) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset, so a non-ASCII key can hash differently on
		// different devices.
		md.update(message.getBytes());
		return getFormattedText(md.digest());
	}

	/**
	 * 解密
	 * 
	 * @param key 用多加密的key
	 * @param cx 要解密的内容
	 * @return 解密后的内容
	 * @throws UnsupportedEncodingException
	 */
	public static String decrypt(String key, String cx)
			throws UnsupportedEncodingException {
		String decResult = null;
		try {
			String md5 = AesUtil.md5Hex(key);
			// The MD5 hex is 32 characters; its second half gives 16 ASCII bytes, which is an
			// AES-128 key.
			String tkey = md5.substring(md5.length() / 2);
			String mykey = tkey;
			// Reverses encrypt's steps: URL-decode first, then Base64-decode.
			byte[] enc = Base64Codec.decode(URLDecoder.decode(cx, "utf-8"));

			byte[] bkey = mykey.getBytes();
			SecretKeySpec skey = new SecretKeySpec(bkey, "AES");

			byte[] biv = "2011121211143000".getBytes();
			IvParameterSpec iv = new IvParameterSpec(biv);
			Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cp.init(Cipher.DECRYPT_MODE, skey, iv);
			byte[] dec_byte = cp.doFinal(enc);
			String dec = new String(dec_byte);
			decResult = dec;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Any failure, including a wrong key or bad padding, returns the URL-decoded input
			// rather than plaintext.
			decResult = URLDecoder.decode(cx, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			decResult = URLDecoder.decode(cx, "utf-8");
		}
		return decResult;
	}

	/**
	 * 加密
	 * 
	 * @param key 用于加密的key
	 * @param cx 要加密的内容
	 * @return 加密后的内容
	 * @throws UnsupportedEncodingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String encrypt(String key, String cx)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Stays equal to the input if MD5 is unavailable.
		String encResult = cx;
		try {
			String md5 = AesUtil.md5Hex(key);
			String tkey = md5.substring(md5.length() / 2);
			String mykey = tkey;

			byte[] bt = mykey.getBytes();
			SecretKeySpec skey = new SecretKeySpec(bt, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			String iv = "2011121211143000";
			byte[] biv = iv.getBytes();
			IvParameterSpec ivspec = new IvParameterSpec(biv);

			cipher.init(Cipher.ENCRYPT_MODE, skey, ivspec);
			byte[] encrypted = cipher.doFinal(cx.getBytes());
			String aes_enc = Base64Codec.encode(encrypted);
			// URL-encoding turns Base64 '+' and '/' into escapes and turns the encoder's inserted
			// blanks into '+'. Decrypt's URLDecoder turns those back into blanks, which Base64
			// decoding skips.
			cx = URLEncoder.encode(new String(aes_enc), "utf-8");
			encResult = cx;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return encResult;
	}

}
