/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one key string for
 * both the key bytes and the IV. The constructor derives both once, and each encrypt or decrypt
 * call builds a fresh Cipher from them, converting between UTF-8 text and Base64 text.
 */
package com.melnetix.nakedking_orcVer;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private SecretKeySpec key;
	private byte[] iv;

	public AesCipher(String key) {
		byte[] keyData = key.getBytes(StandardCharsets.UTF_8);
		// The IV is the UTF-8 bytes of the key's first 16 characters. substring throws if the key
		// is shorter than 16 characters, and CBC needs exactly 16 IV bytes, so each of those
		// characters must encode to one byte.
		iv = (key.substring(0, 16)).getBytes(StandardCharsets.UTF_8);
		// Every UTF-8 byte of the key becomes the AES key, so Cipher.init only accepts keys that
		// encode to 16, 24 or 32 bytes.
		this.key = new SecretKeySpec(keyData, "AES");
	}

	// 암호화
	public String encrypt(String text) throws java.io.UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		Cipher cipher = null;
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		// The ciphertext becomes Base64 without trailing '=' padding, and then every '+' is
		// replaced by '@'.
		String encodeResult = new String(Base64.encode(encrypted, Base64.NO_PADDING));
		encodeResult = encodeResult.replace("+","@");
		
		return encodeResult;
	}

	// 복호화
	public String decrypt(String text) throws java.io.UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		Cipher cipher = null;
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		// A wrong key or corrupted input fails in doFinal with BadPaddingException or
		// IllegalBlockSizeException.
		byte[] decodedBytes = Base64.decode(text.getBytes(), Base64.DEFAULT);
		byte[] decrypted = cipher.doFinal(decodedBytes);
		String decodeResult = new String(decrypted, "UTF-8");
		return decodeResult;
	}
}
