/*
 * Runs the app on Robolectric and delivers each action named in the comma-separated actions
 * property to ScreenService. For every action it prints what resulted: started activities and
 * services, new broadcasts, the newest new toast and a summary of the device switches.
 */
package com.first.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.first.screen.activity.MainActivity;
import com.first.screen.service.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/*
 * The app's start, with Robolectric as the phone: mvn -q test -Dtest=Start -Dactions=WIFI_TOGGLE,CAMERA
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static Intent action(String name) throws Exception {
		// Reads ScreenService's static ACTION_ field of that name, so WIFI_TOGGLE yields the value
		// of ACTION_WIFI_TOGGLE; an unknown name throws NoSuchFieldException.
		return new Intent((String) ScreenService.class.getField("ACTION_" + name).get(null));
	}

	public static String switches(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// Space-separated key=value pairs in a fixed order, which ScreenServiceTest splits on
		// spaces to compare switch by switch; the two settings read as null if never written.
		return "wifi=" + ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()
				+ " bluetooth=" + BluetoothAdapter.getDefaultAdapter().isEnabled()
				+ " ringer_mode=" + ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()
				+ " airplane_mode_on=" + Settings.Global.getString(resolver, "airplane_mode_on")
				+ " accelerometer_rotation=" + Settings.System.getString(resolver, "accelerometer_rotation");
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// the device's settings, as a phone has them
		Settings.Global.putString(app.getContentResolver(), "airplane_mode_on", "0");
		Settings.System.putString(app.getContentResolver(), "accelerometer_rotation", "1");
		// setup runs onCreate, which starts ScreenService; the service is then built from that
		// recorded intent and created, without onStartCommand.
		Robolectric.buildActivity(MainActivity.class).setup();
		ScreenService service = Robolectric.buildService(ScreenService.class,
				shadowOf(app).getNextStartedService()).create().get();
		int broadcasts = 0;
		int toasts = 0;
		for (String name : System.getProperty("actions", "").split(",")) {
			System.out.println("> " + name);
			service.onStartCommand(action(name), 0, 1);
			// Idling the main looper runs the work the action posted there before any result is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("started: " + started);
			}
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
				System.out.println("started: " + started);
			}
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// The broadcast list grows across actions, so the counter prints only entries added
			// since the previous action.
			for (; broadcasts < sent.size(); broadcasts++) {
				System.out.println("broadcast: " + sent.get(broadcasts));
			}
			// Only the newest toast text is printed, so of several toasts from one action just the
			// last one shows.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			System.out.println(switches(app));
		}
	}
}
