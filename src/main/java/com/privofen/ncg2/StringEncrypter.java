/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one key and IV
 * fixed at construction. Text is UTF-8 and the sealed form is unwrapped Base64, so decrypt opens
 * only what encrypt made with the same key and IV.
 */
package com.privofen.ncg2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC text encryption; the sealed text is Base64.
 */
class StringEncrypter {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private SecretKeySpec keySpec;
	private IvParameterSpec ivSpec;

	public StringEncrypter(byte[] key, byte[] iv) {
		keySpec = new SecretKeySpec(key, "AES");
		ivSpec = new IvParameterSpec(iv);
	}

	public String encrypt(String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(sealed, Base64.NO_WRAP);
	}

	public String decrypt(String sealedText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		// A different key or altered text usually fails here in doFinal with a padding error.
		byte[] plain = cipher.doFinal(Base64.decode(sealedText, Base64.NO_WRAP));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
