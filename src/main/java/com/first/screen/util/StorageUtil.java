/*
 * Static access to the default SharedPreferences. initDB must run before getDB, which returns
 * defValue when the key is unset.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 * Shares the default SharedPreferences with the settings screen
 */
public class StorageUtil {
	private static SharedPreferences mPreferences = null;

	public static void initDB(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getDB(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}
}
