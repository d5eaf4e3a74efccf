/*
 * Start-up screen: it derives the server, MQTT broker and printer addresses from the device's own
 * IP, optionally prepares Wi-Fi on a background thread, then loads remote customization and
 * configuration before moving to the main screen. onCreate writes the address preferences and
 * wires the buttons, and onResume calls initPart1 for an update check. initPart2 starts the
 * customization and configuration web service tasks. initPart3 reads QueueConfig's load result and
 * either switches to the main activity or shows the retry and offline buttons, scheduling a
 * one-minute automatic retry on the shared handler that onPause and the retry button cancel.
 */
package com.fenletor.goqueue_usher.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenletor.common.Utils;
import com.fenletor.common.network.NetworkHelper;
import com.fenletor.common.ui.AboutInfo;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.booking.BookingListInstance;
import com.fenletor.goqueue_usher.common.CommonUtils;
import com.fenletor.goqueue_usher.common.ConfigManager;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.common.WebService;
import com.fenletor.goqueue_usher.mqtt.MQTTService;
import com.fenletor.goqueue_usher.queue.QueueListInstance;
import com.fenletor.goqueue_usher.quota.QuotaListInstance;

import java.io.File;

public class LaunchActivity extends FragmentActivity {

	private final static String TAG = LaunchActivity.class.getSimpleName();

	/**
	 * Created in onResume and unregistered and nulled in onPause, so it exists only while the
	 * activity is in the foreground.
	 */
	private AboutInfo mAboutInfo = null;
	/**
	 * Created on the main thread with the activity, so posted runnables such as the automatic
	 * retry run on the UI thread and may touch views.
	 */
	Handler handler = new Handler();
	ConfigManager configManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setCombinedBarVisibility(false);

		// Locks the orientation the device has at launch, so the screen does not rotate while
		// starting up.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_launch);

		// configManager must be set before resetWifi, which reads its preferences.
		configManager = ConfigManager.getInstance(this);
		configManager.initProjectFolders();

		resetWifi();

		String ip = NetworkHelper.getLocalIpAddress();

		SharedPreferences pref = configManager.getConfigPref();
		SharedPreferences.Editor editor = pref.edit();

		// Addresses are derived only when the device has an IP and the local-settings flag is
		// false; once the flag is true the stored addresses are left untouched.
		if(!TextUtils.isEmpty(ip) && !pref.getBoolean(getString(R.string.pref_local_settings), getResources().getBoolean(R.bool.def_local_settings))) {
			// The backup path runs once: it clears use_backup_ip and sets local_settings to true,
			// so the next launch skips this whole block.
			if(pref.getBoolean(getString(R.string.pref_use_backup_ip), getResources().getBoolean(R.bool.def_use_backup_ip))) {

				String backupIp;
				try {
					backupIp = QueueConfig.getInstance().getBackupIp();
				} catch (Exception e) {
					backupIp = ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.backupIp));
				}
				String tempUrl = "http://" + backupIp;
				editor.putString(getString(R.string.pref_server_ip), tempUrl);

				// The broker uses the same host with the tcp scheme on port 1883.
				String tempMQTTBrokerUrl = "tcp://" + backupIp + ":1883";
				editor.putString(getString(R.string.pref_mqtt_ip), tempMQTTBrokerUrl);
				editor.putBoolean(getString(R.string.pref_use_backup_ip), false);
				editor.putBoolean(getString(R.string.pref_local_settings), true);
			} else {
				String tempUrl = "http://" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.serverIp));
				editor.putString(getString(R.string.pref_server_ip), tempUrl);

				// Here ":1883" is appended to the replacement text, giving the same tcp
				// host-and-port shape as the backup branch.
				String tempMQTTBrokerUrl = "tcp://" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.serverIp) + ":1883");
				editor.putString(getString(R.string.pref_mqtt_ip), tempMQTTBrokerUrl);
			}
			// The printer address is a bare host with no scheme, built the same way from the
			// printerIp resource.
			String tempPrinterIP = "" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.printerIp));
			editor.putString(getString(R.string.pref_printer_ip), tempPrinterIP);

			// commit writes synchronously, so the new addresses are stored before anything after
			// this reads them.
			editor.commit();
		}

		// Discards the queue, booking and quota list instances before configuration is loaded
		// again.
		QueueListInstance.destroyInstance();
		BookingListInstance.destroyInstance();
		QuotaListInstance.destroyInstance();

		initButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mAboutInfo != null) {
			mAboutInfo.unregisterReceiver();
			mAboutInfo = null;
		}

		// Cancels a pending automatic retry so it cannot click the retry button while the activity
		// is paused.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAboutInfo = new AboutInfo(this);
		// Only the update check runs here; onResume does not call initPart2, which loads
		// configuration.
		initPart1();
	}

	private void initButtons() {
		/* Load the logo image if it exists. */
		File imageDirFile = new File(ConfigManager.IMAGE_MAIN_DIR);
		// The logo is decoded only when the path exists; otherwise the layout's own image stays.
		if(imageDirFile.exists()) {
			ImageView logo = (ImageView) findViewById(R.id.launch_logo);
			Bitmap bmp = BitmapFactory.decodeFile(ConfigManager.IMAGE_MAIN_DIR);
			logo.setImageBitmap(bmp);
		}

		findViewById(R.id.connectWifi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {             

				resetWifi();

			}
		});

		findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any scheduled retry first so a manual click and the scheduled one don't
				// both run.
				handler.removeCallbacksAndMessages(null);

				String ip = NetworkHelper.getLocalIpAddress();

				SharedPreferences pref = configManager.getConfigPref();
				SharedPreferences.Editor editor = pref.edit();

				// Same derivation as onCreate but without the backup-IP branch, behind the same
				// local-settings flag.
				if(!TextUtils.isEmpty(ip) && !pref.getBoolean(getString(R.string.pref_local_settings), getResources().getBoolean(R.bool.def_local_settings))) {
					String tempUrl = "http://" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.serverIp));
					editor.putString(getString(R.string.pref_server_ip), tempUrl);

					String tempMQTTBrokerUrl = "tcp://" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.serverIp) + ":1883");
					editor.putString(getString(R.string.pref_mqtt_ip), tempMQTTBrokerUrl);

					String tempPrinterIP = "" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.printerIp));
					editor.putString(getString(R.string.pref_printer_ip), tempPrinterIP);

					editor.commit();

					// The MQTT service is stopped and started again after the broker preference is
					// rewritten; this happens only when addresses were recomputed.
					stopService(new Intent(getApplicationContext(), MQTTService.class));
					startService(new Intent(getApplicationContext(), MQTTService.class));
				}

				// Configuration loading is retried in every case, even when the addresses were
				// kept.
				initPart2();
			}
		});

		findViewById(R.id.workOfflineButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// finish removes this screen from the back stack, so back from the offline screen
				// does not return here.
				finish();
				startActivity(new Intent(LaunchActivity.this, OfflineActivity.class));
			}
		});

		findViewById(R.id.preferenceButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {         
				CommonUtils.openPreferenceDialog( LaunchActivity.this);
			}
		});
	}



	private void initPart1() {
		CommonUtils.checkApplicationUpdate(this);
	}

	/**
	 * Shows the progress bar and starts the customization and configuration tasks; initPart3 reads
	 * load results from QueueConfig and QueueCustomization, so it belongs after these tasks
	 * finish.
	 */
	public void initPart2() {
		((ProgressBar) findViewById(R.id.splashProgressBar)).setAlpha(1.0f);
		TextView splashTextView = (TextView) findViewById(R.id.splashTextView);
		splashTextView.setText(getResources().getText(R.string.apps_starting_up));
		WebService.getInstance(this).new GetGlobalAppsCustomizationWebServiceTask().execute(this);
		WebService.getInstance(this).new GetGlobalAppsConfigWebServiceTask().execute(this);
	}

	public void initPart3() {
		initPart3(null);
	}

	/**
	 * Moves on only when QueueConfig reports a successful load; otherwise shows retry and offline
	 * buttons, hides the progress bar via alpha, and shows the given message or the failure text
	 * followed by the global config URL.
	 */
	public void initPart3(String message) {
		if (QueueConfig.getInstance().isConfigLoadSuccess()) {
			CommonUtils.switchMainActivity(this);
		}else {

			Button retryButton = (Button) findViewById(R.id.retryButton);
			retryButton.setVisibility(Button.VISIBLE);
			Button workOfflineButton = (Button) findViewById(R.id.workOfflineButton);
			workOfflineButton.setVisibility(Button.VISIBLE);
			((ProgressBar) findViewById(R.id.splashProgressBar)).setAlpha(0f);

			TextView splashTextView = (TextView) findViewById(R.id.splashTextView);
			if(message != null) {
				splashTextView.setText(message);
			}else {
				splashTextView.setText(getResources().getText(R.string.apps_start_failed) + "\n" + WebService.getInstance(this).getGlobalConfigURL());
			}

			// Downloaded background and font colours are applied only when customization loaded.
			if(QueueCustomization.getInstance().isConfigLoadSuccess()) {
				findViewById(R.id.startup_main).setBackgroundColor(Color.parseColor(QueueCustomization.getInstance().getBackground()));
				retryButton.setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
				workOfflineButton.setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
				splashTextView.setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
				((Button) findViewById(R.id.connectWifi)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
				((Button) findViewById(R.id.preferenceButton)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
			}

			// After 60000 ms the retry button is clicked programmatically, running the same path
			// as a manual retry; onPause or a manual click removes it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.retryButton).performClick();
				}
			}, 60000);
		}
	}

	/**
	 * With the network preference off, Wi-Fi is switched off and nothing else runs; otherwise the
	 * work goes to a new thread because it sleeps and polls.
	 */
	private void resetWifi() {

		SharedPreferences pref = configManager.getConfigPref();
		if(!pref.getBoolean(getString(R.string.pref_network), getResources().getBoolean(R.bool.def_network))) {
			NetworkHelper.setWifiEnabled(LaunchActivity.this, false);
			return;
		}else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The looper is quit just before loop() at the end, so loop() returns and this
					// thread ends.
					Looper.prepare();
					// Every file in the local APK folder is deleted on each call.
					File[] apks = new File(ConfigManager.LOCAL_APK_DIR).listFiles();
					for(File apk: apks) {
						apk.setExecutable(true);
						apk.delete();
					}

					// find wificonfig file
					File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// Matches "wificonfig", optionally followed by digits and dashes, with a json
					// or xml extension, in the public Downloads folder.
					File[] wificonfigfiles = Utils.listFilesMatching(downloadFolder, "wificonfig([0-9-]+|).(json|xml)");

					if(wificonfigfiles.length > 0) {
						Log.d(TAG, "wificonfig found!");
						for(File configFile: wificonfigfiles) {
							Log.d(TAG, configFile.getAbsolutePath());
						}

						// The last entry of the returned array is moved into the project folder
						// under the fixed Wi-Fi config name, so after a successful rename it is no
						// longer in Downloads.
						File latestConfigFile = wificonfigfiles[wificonfigfiles.length-1];
						File targetFile = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
						latestConfigFile.renameTo(targetFile);
					}

					NetworkHelper.setWifiNetwork();
					NetworkHelper.setChannelMapping(getResources());

					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

					// Wi-Fi configurations are added only when no network is available, followed
					// by a 500 ms pause.
					if(!Utils.isNetworkAvailable(getApplicationContext())) {
						NetworkHelper.addWifiConfigures(wifiManager);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					boolean wifiEnabled = false;
					ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					if(networkInfo != null) {
						try {
							wifiEnabled = (networkInfo.getType()==ConnectivityManager.TYPE_WIFI);
						} catch (Exception e) {
							Log.e(TAG, "check wifi", e);
							// If reading the type throws, the device is treated as on Wi-Fi and
							// nothing is switched on.
							wifiEnabled = true;
						}
					}
					// Wi-Fi is turned on and polled every 100 ms until enabled; the wait for a
					// connection runs only when another network was active, i.e. networkInfo was
					// non-null.
					if(!wifiEnabled) {
						Log.d(TAG, "turn on wifi");
						wifiManager.setWifiEnabled(true);
						while(!wifiManager.isWifiEnabled()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if(networkInfo != null) {
							Log.d(TAG, "connecting to wifi");
							while(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null || !cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					Looper.myLooper().quit();
					Looper.loop();
				}

			}).start();

		}
	}
}
