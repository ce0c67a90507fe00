package com.privofen.ncg2;

import java.security.SecureRandom;

/**
 * AES key and IV for StringEncrypter. They are made at random once per process and held by no
 * one else, so text sealed by an earlier process no longer opens (DeviceManager then reports a
 * DeviceIdException and init keeps the plain id).
 */
class CryptoKeyProvider {
	private static byte[] sKey;
	private static byte[] sIv;

	public CryptoKeyProvider() {
		synchronized (CryptoKeyProvider.class) {
			if (sKey == null) {
				SecureRandom random = new SecureRandom();
				sKey = new byte[16];
				sIv = new byte[16];
				random.nextBytes(sKey);
				random.nextBytes(sIv);
			}
		}
	}

	public byte[] getKey() {
		return sKey.clone();
	}

	public byte[] getIv() {
		return sIv.clone();
	}
}
