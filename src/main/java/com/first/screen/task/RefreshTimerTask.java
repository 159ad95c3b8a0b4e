/*
 * Timer task that keeps the drag ball in step with two flags. mIsEnabled is read from preferences
 * at construction and updated by onSharedPreferenceChanged, and mIsHidden is set through
 * hideSmallWindow. Each run posts the window work to the main looper. There it creates the small
 * window when the ball is allowed and no window shows, and otherwise removes both windows.
 */
package com.first.screen.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.first.screen.util.FloatWindowManager;
import com.first.screen.util.StorageUtil;

import java.util.TimerTask;

/*
 * Shows the drag ball while it is enabled and not hidden, on the main thread
 */
public class RefreshTimerTask extends TimerTask implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String KEY_DRAGBALL_ENABLE = "key_dragball_enable";

	private Context mContext = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mIsEnabled = true;
	private boolean mIsHidden = false;

	public RefreshTimerTask(Context context) {
		mContext = context;
		// StorageUtil.initDB must have run first; the ball counts as enabled when the key is
		// unset.
		mIsEnabled = StorageUtil.getDB(KEY_DRAGBALL_ENABLE, true);
	}

	@Override
	public void run() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mIsEnabled && !mIsHidden) {
					if (!FloatWindowManager.isWindowShowing()) {
						FloatWindowManager.createSmallWindow(mContext);
					}
				} else {
					FloatWindowManager.removeSmallWindow(mContext);
					FloatWindowManager.removeBigWindow(mContext);
				}
			}
		});
	}

	public void hideSmallWindow(boolean hide) {
		mIsHidden = hide;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (KEY_DRAGBALL_ENABLE.equals(key)) {
			mIsEnabled = sharedPreferences.getBoolean(KEY_DRAGBALL_ENABLE, true);
		}
	}
}
