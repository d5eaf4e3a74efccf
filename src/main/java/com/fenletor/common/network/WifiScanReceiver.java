/*
 * Periodically checks the Wi-Fi supplicant using a chain of one-shot alarms, where each alarm's
 * broadcast decides whether to arm the next. The constructor registers this receiver for its own
 * alarm action, reads the check interval from shared preferences and arms the first alarm.
 * onReceive pings the supplicant and, if that fails, asks Wi-Fi to reassociate. Every other
 * outcome, including a missing connection info or a thrown exception, re-arms the alarm with the
 * same interval.
 */
package com.fenletor.common.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenletor.usher.common.ConfigManager;

import java.util.Calendar;

/**
 * Registers itself for WIFI_SCAN_ACTION on construction and arms the first alarm. Each broadcast
 * re-arms the next one, so the chain ends if reassociate() returns false.
 */
public class WifiScanReceiver extends BroadcastReceiver {
	private static final String TAG = WifiScanReceiver.class.getSimpleName();
	public static final String WIFI_SCAN_ACTION = "com.fenletor.gomenu.SCAN";
	/**
	 * Default delay in milliseconds, used only by the no-argument scheduleNextScan; the alarm
	 * chain started by the constructor uses the preference-based interval instead.
	 */
	private static long SCAN_INTERVAL = 1000L * ConfigManager.DEF_SCHEDULE_PING_INTERVAL;

	WifiManager wifiManager;
	AlarmManager am;
	PendingIntent pi;
	long interval;
	Context mContext;

	public WifiScanReceiver(Context context) {
		mContext = context;
		wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mContext.registerReceiver(this, new IntentFilter(WIFI_SCAN_ACTION));
		// The preference holds seconds, so a stored 60 becomes a 60000 ms delay between checks.
		interval = 1000 * mContext.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE).getLong(ConfigManager.PREF_SCHEDULE_PING_INTERVAL,  ConfigManager.DEF_SCHEDULE_PING_INTERVAL);
		Log.d(TAG, "interval " + interval);
		scheduleNextScan(interval);
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		try {
			// With no connection info there is nothing to ping, so the check is skipped and the
			// next alarm is still armed.
			if (wifiManager.getConnectionInfo() != null) {
				if(wifiManager.pingSupplicant() == true) {
					scheduleNextScan(interval);
				}
				else {
					Log.d(TAG, "ping fail");
					if(wifiManager.reassociate() == true) {
						scheduleNextScan(interval);
					}
				}
			}
			else {
				scheduleNextScan(interval);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "wifi check failed", e);
			scheduleNextScan(interval);
		}
	}

	public void scheduleNextScan() {
		scheduleNextScan(SCAN_INTERVAL);
	}

	public void scheduleNextScan(long delay) {
		Calendar c = Calendar.getInstance();
		// The request code is the current time truncated to int, so successive calls usually
		// create distinct PendingIntents.
		pi = PendingIntent.getBroadcast(mContext,
				(int) c.getTimeInMillis(), new Intent(WIFI_SCAN_ACTION), 0);
		// RTC_WAKEUP fires at wall-clock time now plus delay and wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + delay, pi);
	}
}
