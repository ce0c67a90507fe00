package com.privofen.ncg2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device id that init settles on, so later runs use the same one. The id is stored
 * encrypted; storeDeviceIDWithoutEncrypt keeps it as plain text when the sealed one cannot be read.
 */
class DeviceManager extends DeviceManagerEx {
	private static final String PREFS_NAME = "ncg_device";
	private static final String KEY_SEALED_ID = "device_id_sealed";
	private static final String KEY_PLAIN_ID = "device_id";

	private SharedPreferences mPrefs;

	public DeviceManager(Context ctx) {
		super(ctx);
		mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored id; on first use the device's own id is stored and returned.
	 *
	 * @throws DeviceIdException when the stored id cannot be opened
	 */
	@Override
	public String getDeviceID() {
		String plainId = mPrefs.getString(KEY_PLAIN_ID, null);
		if (plainId != null) {
			return plainId;
		}
		String sealedId = mPrefs.getString(KEY_SEALED_ID, null);
		if (sealedId == null) {
			String newDeviceID = super.getDeviceID();
			storeDeviceID(newDeviceID);
			return newDeviceID;
		}
		try {
			return newEncrypter().decrypt(sealedId);
		} catch (Exception e) {
			throw new DeviceIdException(e);
		}
	}

	public boolean isDeviceIdStored() {
		return mPrefs.contains(KEY_PLAIN_ID) || mPrefs.contains(KEY_SEALED_ID);
	}

	public void storeDeviceID(String deviceId) {
		String sealedId;
		try {
			sealedId = newEncrypter().encrypt(deviceId);
		} catch (Exception e) {
			throw new DeviceIdException(e);
		}
		mPrefs.edit().remove(KEY_PLAIN_ID).putString(KEY_SEALED_ID, sealedId).commit();
	}

	public void storeDeviceIDWithoutEncrypt(String deviceId) {
		mPrefs.edit().remove(KEY_SEALED_ID).putString(KEY_PLAIN_ID, deviceId).commit();
	}

	private StringEncrypter newEncrypter() throws Exception {
		CryptoKeyProvider keyProvider = new CryptoKeyProvider();
		return new StringEncrypter(keyProvider.getKey(), keyProvider.getIv());
	}
}
