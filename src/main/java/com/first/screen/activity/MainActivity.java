/*
 * Settings screen that loads its preferences from XML, starts ScreenService, and registers its
 * Handler in MyApplication.mHandlers under its class name for as long as the activity lives,
 * removing it in onDestroy. The handler turns a message whose what is 8 into a DownloadManager
 * request.
 */
package com.first.screen.activity;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;

import com.armsescreen.privacyscreen.Fire.R;
import com.first.screen.application.MyApplication;
import com.first.screen.service.ScreenService;

import java.lang.ref.WeakReference;

public class MainActivity extends PreferenceActivity {
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 8) {
				// downloads screen wallpaper number msg.obj
				String url = String.format(getString(R.string.screen_wallpaper_url), msg.obj);
				// msg.obj fills the URL format's slot and also names the file, so an obj of 3 is
				// saved as screen_wallpaper_3.jpg in the app's external Pictures directory.
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
						.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_PICTURES,
								"screen_wallpaper_" + msg.obj + ".jpg");
				((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		MyApplication.mHandlers.put(MainActivity.class.getName(), new WeakReference<Handler>(mHandler));
		startService(new Intent(this, ScreenService.class));
	}

	@Override
	protected void onDestroy() {
		MyApplication.mHandlers.remove(MainActivity.class.getName());
		super.onDestroy();
	}
}
