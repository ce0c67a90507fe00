/*
 * Thin wrapper over a private SharedPreferences file, named "LocalStorage" unless another name is
 * given. One editor is created up front and reused for every write.
 */
package com.privofen.ncg2.util;

import android.content.Context;
import android.content.SharedPreferences;

class LocalStorage{
	private SharedPreferences mPrefs = null;
	private SharedPreferences.Editor mEditor = null;
	
	public LocalStorage(Context ctx){
		this(ctx, "LocalStorage");
	}
	
	public LocalStorage(Context ctx, String prefsName){
		mPrefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		mEditor = mPrefs.edit();
	}

	public void commit(){
		// commit writes synchronously, so each put blocks until the value is saved.
		mEditor.commit();
	}
	
	public void setString(String key, String value){
		putString(key, value, false);
	}
	
	// commits right away whatever the flag says
	public void putString(String key, String value, boolean automaticCommit){
		mEditor.putString(key, value);
		commit();
	}
	
	public String getString(String key, String defaultValue){
		return mPrefs.getString(key, defaultValue);
	}

}
