/*
 * Torch switch over android.hardware.Camera. A held Camera is the on state, and every toggle ends
 * by broadcasting the resulting state.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

public class FlashLight {
	private static final String TAG = FlashLight.class.getSimpleName();

	public static final String ACTION_FLASHLIHGT_ON =
			 "com.armsescreen.privacyscreen.Fire.FlashLight.ACTION_FLASHLIHGT_ON";
	public static final String ACTION_FLASHLIHGT_OFF =
			 "com.armsescreen.privacyscreen.Fire.FlashLight.ACTION_FLASHLIHGT_OFF";

	private Context mContext = null;
	private Camera mCamera = null;

	public FlashLight(Context context) {
		mContext = context;
	}

	public void toggle() {
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
				mCamera.startPreview();
			} catch (Exception e) {
				// Any camera that was opened is released and the field cleared, so the state reads
				// off and the broadcast below is the off action.
				LogUtil.d(TAG, "open camera failed: " + e);
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
			}
		} else {
			Camera.Parameters parameters = mCamera.getParameters();
			// Torch mode is switched off before the preview stops and the camera is released, and
			// the null field lets the next toggle open it again.
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parameters);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mContext.sendBroadcast(new Intent(isWorking() ? ACTION_FLASHLIHGT_ON : ACTION_FLASHLIHGT_OFF));
	}

	public boolean isWorking() {
		return mCamera != null;
	}
}
