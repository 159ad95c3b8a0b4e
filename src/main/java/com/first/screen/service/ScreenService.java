/*
 * Runs in the background to carry out quick-panel commands and to stand in front of the system
 * lock screen. Each command arrives as an intent action in onStartCommand and is handled in one
 * branch: it flips a device setting, opens a system screen or forwards a playback request to
 * MusicPlayController, whose state bound clients read through ScreenLocalBinder. onCreate builds
 * the managers, the receivers and a RefreshTimerTask that runs every 500 ms, and onDestroy takes
 * them down. While the lock-screen option is on, a screen receiver is registered and the keyguard
 * is disabled. mIsScreenReceiverRegistered keeps each register paired with one unregister and one
 * keyguard re-enable.
 */
package com.first.screen.service;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.armsescreen.privacyscreen.Fire.R;
import com.first.screen.activity.MainActivity;
import com.first.screen.application.MyApplication;
import com.first.screen.task.RefreshTimerTask;
import com.first.screen.util.FlashLight;
import com.first.screen.util.FloatWindowManager;
import com.first.screen.util.LogUtil;
import com.first.screen.util.MusicPlayController;
import com.first.screen.util.StorageUtil;
import com.first.screen.util.ToastUtil;

import java.lang.reflect.Method;
import java.util.Timer;

public class ScreenService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = ScreenService.class.getSimpleName();
	
	/**
	 * Each action string selects exactly one branch of onStartCommand, matched by full string
	 * equality, so a sender must use these constants unchanged.
	 */
	public static final String ACTION_FLASHLIGHT_TOGGLE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_FLASHLIGHT_TOGGLE";
	public static final String ACTION_FLASHLIGHT_STATE_QUERY = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_FLASHLIGHT_STATE_QUERY";
	public static final String ACTION_CLOCK_SETTING = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_CLOCK_SETTING";
	public static final String ACTION_CACULATOR = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_CACULATOR";
	public static final String ACTION_CAMERA = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_CAMERA";
	public static final String ACTION_AIRPLANE_MODE_TOGGLE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_AIRPLANE_MODE_TOGGLE";
	public static final String ACTION_GPS_TOGGLE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_GPS_TOGGLE";
	public static final String ACTION_WIFI_TOGGLE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_WIFI_TOGGLE";
	public static final String ACTION_NETWORK_TOGGLE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_NETWORK_TOGGLE";
	public static final String ACTION_BLUETOOTH_TOGGLE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_BLUETOOTH_TOGGLE";
	public static final String ACTION_NODISTURB_TOGGLE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_NODISTURB_TOGGLE";
	public static final String ACTION_ROTATION_TOGGLE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_ROTATION_TOGGLE";
	public static final String ACTION_PLAY = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_PLAY";
	public static final String ACTION_PAUSE = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_PAUSE";
	public static final String ACTION_STOP = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_STOP";
	public static final String ACTION_PREVIOUS = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_PREVIOUS";
	public static final String ACTION_NEXT = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_NEXT"; 
	public static final String ACTION_REGISTER_SCREEN_RECEIVER = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_REGISTER_SCREEN_RECEIVER";
	public static final String ACTION_UNREGISTER_SCREEN_RECEIVER = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_UNREGISTER_SCREEN_RECEIVER";
	public static final String ACTION_DOWNLOAD_SCREEN_WALLPAPER = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_DOWNLOAD_SCREEN_WALLPAPER";
	public static final String ACTION_STAY_FOREGROUND_FOR_DRAGBALL = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL";
	public static final String ACTION_SHOW_DRAGBALL = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_SHOW_DRAGBALL";
	public static final String ACTION_DIAL = 
			 "com.armsescreen.privacyscreen.Fire.ScreenService.ACTION_DIAL";
	
	private FlashLight mFlashLight = null;
	private MusicPlayController mMusicPlayController = null;
	/**
	 * Handed to every client from onBind; it holds no state of its own.
	 */
	private ScreenLocalBinder mBinder = new ScreenLocalBinder();
	private Timer mTimer = new Timer();
	/**
	 * Serves as the periodic timer job and as a preference listener, and it is the target of the
	 * drag-ball show/hide commands.
	 */
	private RefreshTimerTask mRefreshTask = null;
	private AudioManager mAudioManager = null;
	private WifiManager mWifiManager = null;
	private ConnectivityManager mConnectivityManager = null;
	/**
	 * disableKeyguard and reenableKeyguard on this lock are only ever called in pairs, guarded by
	 * mIsScreenReceiverRegistered.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private SharedPreferences mDefaultPreferences = null;
	/**
	 * True between a successful registerScreenReceiver and the next unregister, so repeated
	 * requests in either direction do nothing.
	 */
	private boolean mIsScreenReceiverRegistered = false;
	private Context context = null;
	
	/**
	 * Exposes playback state to bound clients by delegating to mMusicPlayController, which is set
	 * in onCreate and cleared in onDestroy.
	 */
	public class ScreenLocalBinder extends Binder {
	 public int getPlaybackState() {
		return mMusicPlayController.getPlaybackState();
	 }
	  
	 public Bundle getPlayingSongInfo() {
	 	return mMusicPlayController.getPlayingSongInfo();
	 }
	}
	
	@Override
	public void onCreate() {
		LogUtil.i(TAG, "onCreate");
		
		context = getApplicationContext();
		
		// Must run before registerScreenReceiver below, which reads the lock-screen flag through
		// StorageUtil.getDB.
		StorageUtil.initDB(this);
		
		super.onCreate();
		
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		mConnectivityManager  = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// Created before registerScreenReceiver, because that call disables the keyguard through
		// this lock.
		mKeyguardLock = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
		
		mMusicPlayController = new MusicPlayController(this);
		
		mFlashLight = new FlashLight(this);
		
		startWatchingExternalStorage();
		
		mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Registers only if the stored lock-screen flag is on (default true).
		registerScreenReceiver();
		mDefaultPreferences.registerOnSharedPreferenceChangeListener(this);
		
		//先实例化任务，再把任务对象注册为监听者
		mRefreshTask = new RefreshTimerTask(this);
		mDefaultPreferences.registerOnSharedPreferenceChangeListener(mRefreshTask);
		// Delay 0 means the first refresh runs at once, then every 500 ms on the Timer's own
		// thread rather than the main thread.
		mTimer.scheduleAtFixedRate(mRefreshTask, 0, 500);
		
		// Registered unconditionally here, so onDestroy unregisters it unconditionally.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(mDownloadReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any exception from a branch ends up in the outer catch and is only printed, and the
		// service still returns START_STICKY.
		try {
			// A sticky service restarted by the system receives a null intent, which skips all
			// branches.
			if (intent != null && intent.getAction() != null) {
				LogUtil.i(TAG, "onStartCommand" + intent.getAction());
				LogUtil.i(TAG, "onStartCommand : " +intent.getAction());
				if (intent.getAction().equals(ACTION_FLASHLIGHT_TOGGLE)) {
					mFlashLight.toggle();
				} else if (intent.getAction().equals(ACTION_FLASHLIGHT_STATE_QUERY)) {
					if (mFlashLight.isWorking()) {
						sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_ON));
					} else {
						sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_OFF));
					}
				} else if (intent.getAction().equals(ACTION_CLOCK_SETTING)) {
				    try {
						startActivity(new Intent(AlarmClock.ACTION_SET_ALARM)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
				} else if (intent.getAction().equals(ACTION_CACULATOR)) {
					try {
						Log.e("tag", "screenservice caculator");
						// Tries a fixed calculator component first. On failure it uses the package
						// name saved under pref_key_system_caculator. Any error there, including a
						// package with no launch intent (a null intent, then setFlags), shows the
						// no-calculator toast.
						startActivity(new Intent().setClassName("com.android.calculator2", "com.android.calculator2.Calculator")
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (Exception e) {
						e.printStackTrace();
						try {
							String systemCaculator = mDefaultPreferences.getString("pref_key_system_caculator", null);
							LogUtil.i(TAG, "System Caculator package name:" + systemCaculator);
							
							startActivity(getPackageManager().getLaunchIntentForPackage(systemCaculator)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} catch (Exception ex) {
							ex.printStackTrace();
							ToastUtil.showToastForShortDuration(R.string.there_is_no_caculator);
						}
					}
				} else if (intent.getAction().equals(ACTION_CAMERA)) {
					startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} else if (intent.getAction().equals(ACTION_AIRPLANE_MODE_TOGGLE)) {
					Log.e("tag", "飞行模式的service类触发了吗");
					// Every value other than "0" counts as on. A null setting makes equals throw
					// NullPointerException, which the inner catch (SecurityException only) passes
					// to the outer one, so nothing changes.
					String status = Settings.Global.getString(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON);
					try {
						if(status.equals("0")) {
							Log.e("tag", "飞行模式的service类未启动状态");
							Settings.Global.putInt(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 1);
						}else {
							Log.e("tag", "飞行模式的service类启动状态");
							Settings.Global.putInt(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0);
						}
						Intent changeIntent= new Intent("android.intent.action.AIRPLANE_MODE");
						sendBroadcast(changeIntent);
					} catch (SecurityException e) {
						// only the system may write this setting and send this broadcast: the user switches it there
						startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				} else if (intent.getAction().equals(ACTION_GPS_TOGGLE)) {
					Toast.makeText(this, "", Toast.LENGTH_LONG).show();
					
					// Location cannot be switched directly here, so the user is sent to the
					// location settings screen.
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} else if (intent.getAction().equals(ACTION_WIFI_TOGGLE)) {
					// Only the settled states flip. During ENABLING, DISABLING or UNKNOWN a tap
					// does nothing.
					if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
						mWifiManager.setWifiEnabled(true);
					} else if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						mWifiManager.setWifiEnabled(false);
					}
				} else if (intent.getAction().equals(ACTION_NETWORK_TOGGLE)) {
					boolean enableBeforeClick = false;
					try {
						NetworkInfo networkinfo = mConnectivityManager.getActiveNetworkInfo();
						if (networkinfo != null && networkinfo.isConnected()) {
							enableBeforeClick = true;
						}
						// getMobileDataEnabled and setMobileDataEnabled are looked up by name at
						// run time on ConnectivityManager. A missing method throws and goes to the
						// catch below.
						Class<?> cmClass = mConnectivityManager.getClass();
						Method methodGetMobileDataEnabled = cmClass.getMethod("getMobileDataEnabled");
						enableBeforeClick = (Boolean) methodGetMobileDataEnabled.invoke(mConnectivityManager);
						
						Method methodSetMobileDataEnabled = cmClass.getMethod("setMobileDataEnabled", boolean.class);
						methodSetMobileDataEnabled.invoke(mConnectivityManager, !enableBeforeClick);
						
						// In-app listeners get the new mobile-data state through a local
						// broadcast, which stays inside this process.
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								          new Intent("com.first.screen.ACTION_MOBILE_NETWORK_STATE_CHANGE").putExtra("extra_key_mobile_network_enable",
								        		  !enableBeforeClick));
						
						LogUtil.d(TAG, "setMobileDataEnabled" + !enableBeforeClick);
					} catch (Exception e) {
						LogUtil.d(TAG, "reflect to MobileDataEnabled failed");
						e.printStackTrace();
						// Sends the user to the data settings screen only when data was judged off
						// before the tap.
						if (!enableBeforeClick) {
							try {
								startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} 
					
					
				} else if (intent.getAction().equals(ACTION_BLUETOOTH_TOGGLE)) {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
					// A null default adapter means the device has no Bluetooth.
					if (bluetoothAdapter == null) {
						ToastUtil.showToastForShortDuration(R.string.there_is_no_bluetooth);
					} else if (bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.disable();
					} else {
						bluetoothAdapter.enable();
					}
					
				} else if (intent.getAction().equals(ACTION_NODISTURB_TOGGLE)) {
					// Cycles silent or vibrate to normal, and normal to vibrate. This toggle never
					// sets silent.
					switch (mAudioManager.getRingerMode()) {
					case AudioManager.RINGER_MODE_SILENT:
					case AudioManager.RINGER_MODE_VIBRATE:
						mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						break;
					case AudioManager.RINGER_MODE_NORMAL:
						mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						break;
					}
				} else if (intent.getAction().equals(ACTION_ROTATION_TOGGLE)) {
					 
						 // "0" means auto-rotation off. Any other value, including "1", is written
						 // back as "0". A null value throws into the outer catch.
						 String value = Settings.System.getString(getContentResolver(), "accelerometer_rotation");
						 if(value.equals("0")){
						 
						 Settings.System.putString(getContentResolver(), "accelerometer_rotation", "1");
						 }else{
						 
						 Settings.System.putString(getContentResolver(), "accelerometer_rotation", "0");
						 }
						 				
				 
				} else if (intent.getAction().equals(ACTION_PLAY)) {					
					mMusicPlayController.processPlayRequest();					
				} else if (intent.getAction().equals(ACTION_PAUSE)) {					
					mMusicPlayController.processPauseRequest();				
				} else if (intent.getAction().equals(ACTION_STOP)) {					
					mMusicPlayController.processStopRequest();				
				} else if (intent.getAction().equals(ACTION_PREVIOUS)) {					
					mMusicPlayController.processPreviousRequest();					
				} else if (intent.getAction().equals(ACTION_NEXT)) {					
					mMusicPlayController.processNextRequest();				
				} else if(intent.getAction().equals(ACTION_REGISTER_SCREEN_RECEIVER)) {
					// Still subject to the stored flag and mIsScreenReceiverRegistered, so a
					// register while already registered or while disabled is ignored.
					registerScreenReceiver();
				} else if(intent.getAction().equals(ACTION_UNREGISTER_SCREEN_RECEIVER)) {
					unregisterScreenReceiver();
				} else if (intent.getAction().equals(ACTION_DOWNLOAD_SCREEN_WALLPAPER)) {
					// Posts message 8 with arg1 and arg2 of -1 and obj 0 to MainActivity's
					// handler. The chained get() can yield null, which is checked. A missing map
					// entry throws instead, and the outer catch absorbs it.
					Handler handler = MyApplication.mHandlers.get(MainActivity.class.getName()).get();
					if (handler != null){
						handler.sendMessage(handler.obtainMessage(8, -1,-1, 
								0));
					}
				} else if (intent.getAction().equals(ACTION_STAY_FOREGROUND_FOR_DRAGBALL)) {
					// Hides the small floating window and posts an ongoing notification whose tap
					// sends ACTION_SHOW_DRAGBALL back here.
					mRefreshTask.hideSmallWindow(true);
					setUpAsForeground();
				} else if (intent.getAction().equals(ACTION_SHOW_DRAGBALL)) {
					LogUtil.d(TAG, "ACTION_SHOW_DRAGBALL");
					// Reverses the foreground state: the window returns, and stopForeground(true)
					// also removes the notification.
					mRefreshTask.hideSmallWindow(false);
					stopForeground(true);
				} else if (intent.getAction().equals(ACTION_DIAL)) {
					startActivity(new Intent(Intent.ACTION_DIAL)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Asks the system to recreate the service after it is killed; see the null-intent check
		// above.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		
		// Stops the refresh task first, so it cannot run while the listeners and fields below are
		// torn down.
		mTimer.cancel();
		mTimer.purge();
		
		mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(mRefreshTask);
		mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(this);
		
		
		// These two were registered unconditionally in onCreate. The screen receiver may not be
		// registered, so it is guarded by the flag, and the keyguard is restored with it.
		unregisterReceiver(mExternalStorageReceiver);
		unregisterReceiver(mDownloadReceiver);
		if(mIsScreenReceiverRegistered) {
			unregisterReceiver(mScreenReceiver);
			mKeyguardLock.reenableKeyguard();
		}
		
		// Releases the player before the reference is dropped. Binder calls after this point have
		// no controller.
		mMusicPlayController.release();
		mMusicPlayController = null;
		
		mFlashLight = null;
		mTimer = null;
		mWifiManager = null;
		mAudioManager = null;
		mConnectivityManager = null;
		mKeyguardLock = null;
		mRefreshTask = null;
		mExternalStorageReceiver = null;
		mDownloadReceiver = null;
		mScreenReceiver = null;
		
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.i(TAG, "onBind");
		return mBinder;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The preference default (true) matches registerScreenReceiver's. That method checks
		// StorageUtil's copy of the flag, not this preferences object, so turning the preference
		// on registers only if that copy is also true.
		if ("key_lockscreen_enable".equals(key)) {
			if (sharedPreferences.getBoolean("key_lockscreen_enable", true)) {
				registerScreenReceiver();
			} else {
				unregisterScreenReceiver();
			}
		}
	}
	
	private void setUpAsForeground() {
		// The tap intent carries only an action and request code 0. FLAG_UPDATE_CURRENT keeps one
		// pending intent across repeated calls.
		Intent intent = new Intent(ACTION_SHOW_DRAGBALL);
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		
		Notification n = new NotificationCompat.Builder(getApplicationContext())
		        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dragball_normal))
				.setSmallIcon(R.drawable.dragball_normal)
				.setOngoing(true)
				.setTicker(getString(R.string.float_button_is_here))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.float_button_is_here))
				.setContentText(getString(R.string.click_to_return_screen))
				.setContentIntent(pi)
				.build();
		// Always id 1, so a repeated call replaces the same notification instead of adding one.
		startForeground(1, n);
	}
	
	private void registerScreenReceiver() {
		// Both the stored flag and the not-yet-registered check must pass. The flag is set before
		// registering, so a second call cannot register twice.
		if(StorageUtil.getDB("key_lockscreen_enable", true) && !mIsScreenReceiverRegistered) {
			LogUtil.d(TAG, "registerScreenReceiver");
			mIsScreenReceiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			// Highest priority places this receiver ahead of others when the broadcast is
			// delivered in order, which abortBroadcast below relies on.
			filter.setPriority(Integer.MAX_VALUE);
			registerReceiver(mScreenReceiver, filter);
			
			// Turns off the system keyguard while the app's own screen takes its place.
			// unregisterScreenReceiver and onDestroy turn it back on.
			mKeyguardLock.disableKeyguard();
		}
	}
	
	private void unregisterScreenReceiver() {
		if(mIsScreenReceiverRegistered) {
			LogUtil.d(TAG, "unregisterScreenReceiver");
			mIsScreenReceiverRegistered = false;
			unregisterReceiver(mScreenReceiver);
			
			mKeyguardLock.reenableKeyguard();
		}
	}
    
	/*
	 * 下载完成时记录下载文件的本地路径
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				LogUtil.d(TAG, "ACTION_DOWNLOAD_COMPLETE");
				// -1 is the fallback when the extra is missing, and it skips the lookup.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadId != -1) {
	                DownloadManager downManager = (DownloadManager) context
	                        .getSystemService(Context.DOWNLOAD_SERVICE);

	                // The query filters on one id, so the cursor holds at most that download's
	                // row. It is closed on both the non-empty and the empty path.
	                Cursor cursor = downManager
	                        .query(new DownloadManager.Query().setFilterById(downloadId));
	                if (cursor != null && cursor.getCount() > 0) {
	                    cursor.moveToFirst();
	                    // The local path is only logged; nothing stores it.
	                    String fileUri = cursor.getString(cursor.getColumnIndex("local_uri"));
	                    LogUtil.d(TAG, "" + fileUri);
	                    cursor.close();
	                } else if (cursor != null) {
	                    cursor.close();
	                }
	            }
			}
		}
	};
	
	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		private static final String SYSTEM_REASON = "reason";
		private static final String SYSTEM_HOME_KEY = "homekey";
		private static final String SYSTEM_RECENT_APPS = "recentapps";
		 
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_OFF");
				// Removes the large floating window first, so it does not cover the activity
				// started next.
				if(FloatWindowManager.isWindowShowing()) {
					FloatWindowManager.removeBigWindow(getApplicationContext());
				}
				// Starts MainActivity with key_flag 1 while the screen is off, so it is in front
				// when the screen comes back. NEW_TASK is required to start an activity from a
				// service context.
				startActivity(new Intent(ScreenService.this, MainActivity.class).
		                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		                .putExtra("key_flag", 
		                		1));
				// Stops lower-priority receivers from getting the ordered broadcast.
				abortBroadcast();
			} else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_ON");
				abortBroadcast();
			} else if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
					} else if (reason.equals(SYSTEM_RECENT_APPS)) {
						
					}
				}
			}
		}
	};
	
	private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// When storage goes away, playback stops and the music cursor is dropped so nothing
			// reads from removed media. On mount, the controller is initialised again.
			if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)
					|| intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)
					|| intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
				LogUtil.i(TAG, "");
				mMusicPlayController.processStopRequest();
				mMusicPlayController.swapCursor(null);
			} else if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				LogUtil.i(TAG, "");
				mMusicPlayController.init();
			}
		}
	};
	
	private void startWatchingExternalStorage() {
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);  
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);  
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);  
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);  
        intentFilter.setPriority(Integer.MAX_VALUE);  
        // Media broadcasts carry a file: data URI, so without this scheme the filter would match
        // none of them.
        intentFilter.addDataScheme("file");  
        registerReceiver(mExternalStorageReceiver, intentFilter);
	}
	
	private AlertDialog showSystemDialog() {
		View v = View.inflate(getApplicationContext(), R.xml.preference, null);
		AlertDialog.Builder b = new AlertDialog.Builder(getApplicationContext());
		b.setView(v);
		b.setTitle("");
		return b.create();
	}
}
