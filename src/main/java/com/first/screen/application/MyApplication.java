/*
 * Holds process-wide statics: a registry of handlers by name, kept through WeakReference so an
 * entry doesn't keep its handler alive, and the application context, which stays null until
 * onCreate runs.
 */
package com.first.screen.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {
	public static Map<String, WeakReference<Handler>> mHandlers = new HashMap<String, WeakReference<Handler>>();
	public static Context mContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}
}
