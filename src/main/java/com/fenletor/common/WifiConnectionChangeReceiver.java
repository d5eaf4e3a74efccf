/*
 * Refreshes an activity's network status views (icon, IP tail, SSID, channel) each time a
 * broadcast arrives. The receiving Context must be the Activity that holds these view ids;
 * otherwise the cast fails and the exception is only logged. It walks every network info, and the
 * first Wi-Fi entry that is connected or connecting, or a connected Ethernet entry, fills the
 * views. The connected flag stops later entries from overwriting them, and if no entry qualifies,
 * every view is cleared and hidden.
 */
package com.fenletor.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.common.network.NetworkHelper;
import com.fenletor.usher.R;

import java.util.List;

public class WifiConnectionChangeReceiver extends BroadcastReceiver {

	private static final String TAG = WifiConnectionChangeReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context con, Intent its) {
		try {
			Activity act = (Activity) con;
			ImageView wifiIcon = (ImageView) act.findViewById(R.id.wifiConnected);
			TextView ipText = (TextView)act.findViewById(R.id.ipAddress);
			TextView ssidText = (TextView)act.findViewById(R.id.ssid);
			TextView channelText = (TextView)act.findViewById(R.id.channel);
			
			WifiManager wifiMgr = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr == null) {
				wifiIcon.setVisibility(View.GONE);
			} else {
				ConnectivityManager conMan = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
				
				NetworkInfo[] netInfos = conMan.getAllNetworkInfo();
				WifiInfo wifiInfo;
				boolean connected = false;
				List<ScanResult> scanResults = wifiMgr.getScanResults();
				
				for (NetworkInfo info : netInfos) {
					String ip = "";
					// Even a Wi-Fi entry that is not connected reaches this branch and sets the
					// icon image, but visibility only changes in the two state branches below.
					if ((info.getType() == ConnectivityManager.TYPE_WIFI) && !connected) {
						String ssid ="";
						wifiInfo = wifiMgr.getConnectionInfo();
						// Get Wi-Fi Signal
						int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
						// calculateSignalLevel maps the RSSI into levels 0 to 4, and the drawable
						// is looked up by name; for example, level 3 resolves
						// "stat_sys_wifi_signal_3" in this package.
						wifiIcon.setImageResource(con.getResources().getIdentifier(String.format("stat_sys_wifi_signal_%1$d", level),
									"drawable", con.getPackageName()));
						
						Log.d(TAG, ""+ wifiInfo.getRssi());
						
						if (info.isConnected()) {
							wifiIcon.setVisibility(View.VISIBLE);
							
							ip = NetworkHelper.getLocalIpAddress();
							if (ip != null) { ip = ip.substring(ip.lastIndexOf(".") + 1); }
							
							ipText.setVisibility(View.VISIBLE);
							ipText.setText(ip);
							
							ssid = wifiInfo.getSSID();
							ssidText.setVisibility(View.VISIBLE);
							ssidText.setText(ssid);
							
							// The connected access point's BSSID is matched against the scan
							// results to get its frequency. If no result matches, the channel view
							// keeps its previous text and visibility.
							for (ScanResult result : scanResults) {
								if (wifiInfo.getBSSID().equals(result.BSSID)){
									channelText.setText(con.getResources().getString(R.string.channel_label)+" "+ NetworkHelper.convertFrequency2Channel(result.frequency));
									channelText.setVisibility(View.VISIBLE);
								}
							}
							connected = true;
						} else if (info.isConnectedOrConnecting()) {
							wifiIcon.setVisibility(View.VISIBLE);
							ssid = wifiInfo.getSSID();
							ssidText.setText(ssid);
							connected = true;
						}
					}

					// Ethernet counts only when connected, and it hides the SSID and channel views
					// because they apply only to Wi-Fi.
					if ((info.getType() == ConnectivityManager.TYPE_ETHERNET)  && !connected) {
						
						wifiIcon.setImageResource(R.drawable.stat_sys_eithernet);
						if (info.isConnected()) {
							wifiIcon.setVisibility(View.VISIBLE);
							
							ip = NetworkHelper.getLocalIpAddress();
							if (ip != null) { ip = ip.substring(ip.lastIndexOf(".") + 1); }
							
							ipText.setVisibility(View.VISIBLE);
							ipText.setText(ip);
							ssidText.setText("");
							ssidText.setVisibility(View.GONE);
							channelText.setText("");
							channelText.setVisibility(View.GONE);
							connected = true;
						}
					}

				}

				// Reached when no Wi-Fi or Ethernet entry qualified, so any stale values are
				// cleared.
				if (!connected) {
					wifiIcon.setVisibility(View.GONE);
					ssidText.setText("");
					ssidText.setVisibility(View.GONE);
					ipText.setText("");
					ipText.setVisibility(View.GONE);
					channelText.setText("");
					channelText.setVisibility(View.GONE);
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "wifi connection", e);
		}

	}
}
