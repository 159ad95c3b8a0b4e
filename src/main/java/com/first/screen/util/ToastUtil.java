/*
 * Shows a short toast from a string resource through the context MyApplication.onCreate stores.
 */
package com.first.screen.util;

import android.widget.Toast;

import com.first.screen.application.MyApplication;

public class ToastUtil {
	public static void showToastForShortDuration(int resId) {
		Toast.makeText(MyApplication.mContext, resId, Toast.LENGTH_SHORT).show();
	}
}
