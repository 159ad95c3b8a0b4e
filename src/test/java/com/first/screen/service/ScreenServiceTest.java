/*
 * Robolectric tests that drive ScreenService through action intents, broadcasts, preference
 * changes and its binder. They check the visible results: settings values, started activities and
 * services, broadcasts, toasts, log lines, camera and player state, overlay windows and the
 * foreground notification. setUp lets MainActivity start the service and builds it from that
 * intent. tearDown destroys it and clears the static float windows. send and broadcast idle the
 * main looper afterwards, so work posted there has run before any assertion.
 */
package com.first.screen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.armsescreen.privacyscreen.Fire.R;
import com.first.screen.Start;
import com.first.screen.activity.MainActivity;
import com.first.screen.util.FlashLight;
import com.first.screen.util.FloatWindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {
	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<MainActivity> activity;
	private Intent startedService;
	private ServiceController<ScreenService> controller;
	private ScreenService service;

	@Before
	public void setUp() {
		// Committed before the service exists, so anything it reads at creation sees the ball off.
		prefs.edit().putBoolean("key_dragball_enable", false).commit(); // the ball has a test of its own
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		startedService = shadowOf(app).getNextStartedService();
		// create runs only onCreate; actions arrive later through send.
		controller = Robolectric.buildService(ScreenService.class, startedService).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// The service is destroyed first and the looper idled so its posted work finishes. The
		// windows live in static fields and would otherwise carry over into the next test.
		controller.destroy();
		idle();
		FloatWindowManager.removeSmallWindow(app);
		FloatWindowManager.removeBigWindow(app);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String... names) throws Exception {
		for (String name : names) {
			// Every action goes in with start id 1, and the looper is idled once, after the last.
			service.onStartCommand(Start.action(name), 0, 1);
		}
		idle();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private String started() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Explicit intents are named by class and implicit ones by action, so either kind compares
		// with one string.
		return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	@Test
	public void appStartShowsSettingsAndStartsService() {
		// The three preferences come from R.xml.preference.
		assertEquals(3, activity.get().getPreferenceScreen().getPreferenceCount());
		assertEquals(ScreenService.class.getName(), startedService.getComponent().getClassName());
	}

	@Test
	public void switchesFlipBothWays() throws Exception {
		// Airplane mode and rotation are seeded because switches reads them as settings strings;
		// the ringer starts at normal.
		Settings.Global.putString(app.getContentResolver(), "airplane_mode_on", "0");
		Settings.System.putString(app.getContentResolver(), "accelerometer_rotation", "1");
		((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		String[] toggles = { "WIFI_TOGGLE", "BLUETOOTH_TOGGLE", "NODISTURB_TOGGLE", "AIRPLANE_MODE_TOGGLE", "ROTATION_TOGGLE" };
		String before = Start.switches(app);
		send(toggles);
		String[] after = Start.switches(app).split(" ");
		// The five toggles match the five switch fields in order, so one pass must change every
		// field.
		for (int i = 0; i < after.length; i++) {
			assertNotEquals(before.split(" ")[i], after[i]);
		}
		assertEquals("android.intent.action.AIRPLANE_MODE", shadowOf(app).getBroadcastIntents().get(0).getAction());
		send(toggles);
		// A second pass must restore every switch to its first value.
		assertEquals(before, Start.switches(app));
	}

	@Test
	public void shortcutsStartTheirActivities() throws Exception {
		String[] shortcuts = { "CLOCK_SETTING", AlarmClock.ACTION_SET_ALARM, "CAMERA", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
				"GPS_TOGGLE", Settings.ACTION_LOCATION_SOURCE_SETTINGS, "DIAL", Intent.ACTION_DIAL };
		// Even entries are action names, each followed by the action or class its started activity
		// must have.
		for (int i = 0; i < shortcuts.length; i += 2) {
			send(shortcuts[i]);
			assertEquals(shortcuts[i + 1], started());
		}
		// With no active network, the network toggle must open the data roaming settings.
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("NETWORK_TOGGLE");
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, started());
	}

	@Test
	public void calculatorFallsBackToSettingThenToast() throws Exception {
		// startActivity now throws when nothing resolves, so with no calculator installed the
		// service must end with the toast.
		shadowOf(app).checkActivities(true);
		send("CACULATOR");
		assertEquals(app.getString(R.string.there_is_no_caculator), ShadowToast.getTextOfLatestToast());
		ComponentName other = new ComponentName("org.example.calc", "org.example.calc.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity in another package, named by the calculator setting, becomes the
		// next target.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
		prefs.edit().putString("pref_key_system_caculator", "org.example.calc").commit();
		send("CACULATOR");
		assertEquals(other.getClassName(), started());
		// Once the com.android.calculator2 activity exists, it is started ahead of the package in
		// the setting.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator"));
		send("CACULATOR");
		assertEquals("com.android.calculator2.Calculator", started());
	}

	@Test
	public void lockScreenFollowsActionsAndSettingAndOpensOnScreenOff() throws Exception {
		// The keyguard lock is read from a private field, and it must be disabled while the
		// service runs.
		KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(service, "mKeyguardLock");
		Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
		assertFalse(shadowOf(lock).isEnabled());
		// Screen off is sent as an ordered broadcast, and MainActivity must start with key_flag 1.
		app.sendOrderedBroadcast(screenOff, null);
		idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("key_flag", 0));
		// Unregistering drops the screen-off receiver and enables the keyguard again.
		send("UNREGISTER_SCREEN_RECEIVER");
		assertFalse(shadowOf(app).hasReceiverForIntent(screenOff));
		assertTrue(shadowOf(lock).isEnabled());
		send("REGISTER_SCREEN_RECEIVER");
		assertTrue(shadowOf(app).hasReceiverForIntent(screenOff));
		// With the lock screen setting off, a register request registers nothing. Turning the
		// setting back on registers the receiver with no action sent.
		prefs.edit().putBoolean("key_lockscreen_enable", false).commit();
		send("REGISTER_SCREEN_RECEIVER");
		assertFalse(shadowOf(app).hasReceiverForIntent(screenOff));
		prefs.edit().putBoolean("key_lockscreen_enable", true).commit();
		assertTrue(shadowOf(app).hasReceiverForIntent(screenOff));
		assertFalse(shadowOf(lock).isEnabled());
		// Destroy must enable the keyguard, and a new controller is built so tearDown has a live
		// service to destroy.
		controller.destroy();
		assertTrue(shadowOf(lock).isEnabled());
		controller = Robolectric.buildService(ScreenService.class, startedService).create();
	}

	@Test
	public void wallpaperDownloadIsEnqueuedAndReadBack() throws Exception {
		send("DOWNLOAD_SCREEN_WALLPAPER");
		DownloadManager downloads = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
		long id = 0; // the first download
		assertEquals(Uri.parse("http://localhost/screen_wallpaper_0.jpg"), shadowOf(shadowOf(downloads).getRequest(id)).getUri());
		// A completion broadcast for that id must make the service log a line ending in the saved
		// file name.
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ScreenService");
		assertTrue(logs.get(logs.size() - 1).msg.endsWith("screen_wallpaper_0.jpg"));
	}

	@Test
	public void flashlightTogglesTorchAndAnswersItsState() throws Exception {
		// Each toggle is followed by a state query, which gives four broadcasts in all.
		send("FLASHLIGHT_TOGGLE", "FLASHLIGHT_STATE_QUERY");
		// The camera is kept in a local because the second toggle clears the field.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mFlashLight"), "mCamera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		send("FLASHLIGHT_TOGGLE", "FLASHLIGHT_STATE_QUERY");
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
		// A query answers with the same action as the toggle before it.
		String[] expected = { FlashLight.ACTION_FLASHLIHGT_ON, FlashLight.ACTION_FLASHLIHGT_ON,
				FlashLight.ACTION_FLASHLIHGT_OFF, FlashLight.ACTION_FLASHLIHGT_OFF };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], shadowOf(app).getBroadcastIntents().get(i).getAction());
		}
	}

	/**
	 * Content provider that returns three songs for any query. Row values follow the order of the
	 * requested columns: id, title, artist and file path.
	 */
	public static class Songs extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < 3; i++) {
				cursor.addRow(new Object[] { i, "song" + i, "artist" + i, "/music/" + i + ".mp3" });
			}
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void musicFollowsEachRequestAndTheStorage() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Each path is registered with ShadowMediaPlayer so prepare succeeds, with a 60000 ms
			// duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
		// The mount broadcast has to give the service its song list, since the steps below need
		// it.
		broadcast(mounted);
		ScreenService.ScreenLocalBinder binder = (ScreenService.ScreenLocalBinder) service.onBind(startedService);
		// each step: the action, then the playback state and the song's title that follow it
		String[] steps = { "PLAY 1 song0", "PAUSE 2 song0", "PLAY 1 song0", "NEXT 1 song1", "PREVIOUS 1 song0",
				"PREVIOUS 1 song2", "NEXT 1 song0", "STOP 0 song0", "PLAY 1 song0" };
		// For example, after PREVIOUS back to song0, another PREVIOUS wraps to the third row,
		// song2. STOP keeps the row, so the title stays song0.
		for (String step : steps) {
			String name = step.split(" ")[0];
			send(name);
			Bundle song = binder.getPlayingSongInfo();
			assertEquals(step, name + " " + binder.getPlaybackState() + " " + song.getString(MediaStore.Audio.Media.TITLE));
		}
		assertEquals("artist0", binder.getPlayingSongInfo().getString(MediaStore.Audio.Media.ARTIST));
		// After eject, a play request must leave the state stopped with empty song info; a second
		// mount makes playback work again.
		broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		send("PLAY");
		assertEquals(0, binder.getPlaybackState());
		assertTrue(binder.getPlayingSongInfo().isEmpty());
		broadcast(mounted);
		send("PLAY");
		assertEquals(1, binder.getPlaybackState());
		// The next row's file now throws IOException when loaded, so NEXT must end stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/1.mp3"), new IOException());
		send("NEXT");
		assertEquals(0, binder.getPlaybackState());
	}

	private List<View> windows() {
		// Idling first lets posted window changes land, and dropping the activity's decor view
		// leaves only the float windows.
		idle();
		ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Application.WINDOW_SERVICE));
		List<View> views = new ArrayList<View>(windowManager.getViews());
		views.remove(activity.get().getWindow().getDecorView());
		return views;
	}

	@Test
	public void dragBallOpensHidesIntoNotificationAndFollowsItsSetting() throws Exception {
		// The task is run by hand rather than by a timer, and each run's window work happens when
		// windows() idles.
		TimerTask task = ReflectionHelpers.getField(service, "mRefreshTask");
		prefs.edit().putBoolean("key_dragball_enable", true).commit();
		task.run();
		View ball = windows().get(0);
		assertTrue(ball instanceof ImageView);
		// Tapping the ball swaps in the panel, and the panel's back button swaps the ball back.
		ball.performClick();
		windows().get(0).findViewById(R.id.back).performClick();
		assertTrue(windows().get(0) instanceof ImageView);
		windows().get(0).performClick();
		View big = windows().get(0);
		// The hide button only records a service start with that action; the action is not
		// delivered until the send below.
		big.findViewById(R.id.hide).performClick();
		assertEquals(ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL, shadowOf(app).getNextStartedService().getAction());
		// A screen-off broadcast must close the open panel.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(windows().contains(big));

		// Delivering the action must hide the ball and put the service in the foreground, with a
		// notification showing the ball's icon and its two strings.
		send("STAY_FOREGROUND_FOR_DRAGBALL");
		task.run();
		assertTrue(windows().isEmpty());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.dragball_normal, notification.icon);
		assertEquals(app.getString(R.string.float_button_is_here), shadowOf(notification).getContentTitle());
		assertEquals(app.getString(R.string.click_to_return_screen), shadowOf(notification).getContentText());
		// The notification's own intent arrives with start id 2 and must bring the ball back and
		// take the service out of the foreground.
		service.onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, 2);
		task.run();
		assertEquals(1, windows().size());
		assertTrue(shadowOf(service).isForegroundStopped());

		// The setting alone, with no action sent, must hide the ball on the next run and then
		// restore it.
		prefs.edit().putBoolean("key_dragball_enable", false).commit();
		task.run();
		assertTrue(windows().isEmpty());
		prefs.edit().putBoolean("key_dragball_enable", true).commit();
		task.run();
		assertEquals(1, windows().size());
	}
}
