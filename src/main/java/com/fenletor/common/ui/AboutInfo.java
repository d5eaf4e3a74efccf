/*
 * Registers broadcast receivers for the activity that constructs it and removes them again in
 * unregisterReceiver. A battery-change receiver is registered for any activity. For LaunchActivity
 * only, it also registers a Wi-Fi state receiver and writes the package version name into the
 * appVersion view. The receivers are kept in static fields, so instances share them, while the
 * instance field records what this instance actually registered. Any exception during construction
 * is logged and leaves whatever was registered up to that point.
 */
package com.fenletor.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.TextView;

import com.fenletor.common.WifiConnectionChangeReceiver;
import com.fenletor.usher.R;
import com.fenletor.usher.ui.BatteryInfoReceiver;
import com.fenletor.usher.ui.LaunchActivity;

public class AboutInfo  {
    private static final String TAG = AboutInfo.class.getSimpleName();
    public static BatteryInfoReceiver mBatteryInfoReceiver;
    public static WifiConnectionChangeReceiver mWifiConnectionChangeReceiver;

    private Activity mActivity;
    private Context mContext;
    private BatteryInfoReceiver mRegisteredBatteryReceiver;


    public AboutInfo(Context context) {
       try
       {
        mContext = context;
        // A context that is not an Activity throws ClassCastException here; the catch then leaves
        // nothing registered and mActivity null.
        mActivity = (Activity) mContext;

        // The static receiver is reused across instances until unregisterReceiver clears it.
        if(mBatteryInfoReceiver==null)
        {
            mBatteryInfoReceiver = new BatteryInfoReceiver();
        }
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mBatteryInfoReceiver,iFilter);
        // This is assigned only after registerReceiver returns, so a failed registration leaves it
        // null and unregisterReceiver skips the battery receiver.
        mRegisteredBatteryReceiver = mBatteryInfoReceiver;
           if (mActivity instanceof LaunchActivity) {
               if(mWifiConnectionChangeReceiver==null)
               {
                   mWifiConnectionChangeReceiver = new WifiConnectionChangeReceiver();
               }
               IntentFilter iFilter1 = new IntentFilter();
               iFilter1.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
               iFilter1.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
               iFilter1.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
               iFilter1.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
               iFilter1.addAction(WifiManager.RSSI_CHANGED_ACTION);
               mContext.registerReceiver(mWifiConnectionChangeReceiver, iFilter1);
               PackageManager pm = mContext.getPackageManager();
               PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
               TextView txtAppVersion = (TextView) mActivity.findViewById(R.id.appVersion);
               String version = pi.versionName;
               // Each hyphen becomes a line break, so "1.2-rc" is shown as "1.2" over "rc".
               txtAppVersion.setText(version.replaceAll("-", "\n"));
           }
       }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }

    }
    public void unregisterReceiver()
    {
       if(mRegisteredBatteryReceiver!=null)
        {
            mContext.unregisterReceiver(mRegisteredBatteryReceiver);
            mRegisteredBatteryReceiver = null;
            // Clearing the static field makes the next AboutInfo create a fresh battery receiver.
            mBatteryInfoReceiver = null;
        }
        // The LaunchActivity check limits unregistering to the activity type that registered the
        // Wi-Fi receiver, since the static field may be set by another instance.
        if(mWifiConnectionChangeReceiver!=null && mActivity instanceof LaunchActivity)
        {
            mContext.unregisterReceiver(mWifiConnectionChangeReceiver);
            mWifiConnectionChangeReceiver = null;
        }
    }
}
