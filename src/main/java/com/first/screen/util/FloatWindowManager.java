/*
 * Manages two overlay windows held in static fields, so at most one of each exists in the process:
 * a small ImageView ball and an inflated big panel. Tapping the ball swaps it for the panel, and
 * the panel's back button swaps it back. Its hide button asks ScreenService to stay in the
 * foreground for the ball. Create and remove calls do nothing when the view already exists or is
 * already gone.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.armsescreen.privacyscreen.Fire.R;
import com.first.screen.service.ScreenService;

/*
 * The float windows: the small one is the drag ball, the big one is opened by a tap on it
 */
public class FloatWindowManager {
	private static ImageView mSmallWindow = null;
	private static View mBigWindow = null;

	public static void createSmallWindow(final Context context) {
		if (mSmallWindow == null) {
			mSmallWindow = new ImageView(context);
			mSmallWindow.setImageResource(R.drawable.dragball_normal);
			mSmallWindow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createBigWindow(context);
				}
			});
			getWindowManager(context).addView(mSmallWindow, getLayoutParams());
		}
	}

	public static void removeSmallWindow(Context context) {
		if (mSmallWindow != null) {
			getWindowManager(context).removeView(mSmallWindow);
			mSmallWindow = null;
		}
	}

	public static void createBigWindow(final Context context) {
		// The ball goes first, so the two windows never show together.
		removeSmallWindow(context);
		if (mBigWindow == null) {
			mBigWindow = LayoutInflater.from(context).inflate(R.layout.float_window_big, null);
			mBigWindow.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeBigWindow(context);
					createSmallWindow(context);
				}
			});
			mBigWindow.findViewById(R.id.hide).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The panel stays open here; the tap only starts the service with that action.
					context.startService(new Intent(context, ScreenService.class)
							.setAction(ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL));
				}
			});
			getWindowManager(context).addView(mBigWindow, getLayoutParams());
		}
	}

	public static void removeBigWindow(Context context) {
		if (mBigWindow != null) {
			getWindowManager(context).removeView(mBigWindow);
			mBigWindow = null;
		}
	}

	public static boolean isWindowShowing() {
		return mSmallWindow != null || mBigWindow != null;
	}

	private static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	private static WindowManager.LayoutParams getLayoutParams() {
		// Each view gets fresh params: the size wraps the content, TYPE_PHONE layers it above
		// other apps, and FLAG_NOT_FOCUSABLE lets key input pass to the windows below.
		return new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	}
}
