/*
 * Shows one icon for the device's network state: a Wi-Fi signal level from 0 to 4, or an Ethernet
 * connected or offline image, and hides the icon when neither is present. Each constructor
 * inflates a layout holding the ImageView and creates a broadcast receiver. startMonitoring
 * registers that receiver and stopMonitoring unregisters it, so calls must come in pairs. On each
 * broadcast the receiver ignores the intent's contents and rebuilds the state from
 * ConnectivityManager.allNetworkInfo. It reaches the view only through a WeakReference and updates
 * it through the private update and show methods.
 */
package com.fenletor.usher.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.orhanobut.logger.Logger
import com.fenletor.usher.R
import java.lang.ref.WeakReference

class NetworkConnectionIcon : RelativeLayout {

    /**
     * All icons are loaded once when the view is built, and the update methods reuse them.
     */
    private val mWifiSignalLevelZeroIcon = resources.getDrawable(R.drawable.ico_wifi_0)
    private val mWifiSignalLevelOneIcon = resources.getDrawable(R.drawable.ico_wifi_1)
    private val mWifiSignalLevelTwoIcon = resources.getDrawable(R.drawable.ico_wifi_2)
    private val mWifiSignalLevelThreeIcon = resources.getDrawable(R.drawable.ico_wifi_3)
    private val mWifiSignalLevelFourIcon = resources.getDrawable(R.drawable.ico_wifi_4)

    private val mEthernetConnectedIcon = resources.getDrawable(R.drawable.ico_ethernet)
    private val mEthernetDisconnectedIcon = resources.getDrawable(R.drawable.ico_ethernet_offline)

    /**
     * Created in every constructor and registered only by startMonitoring.
     */
    private val mNetworkConnectionChangeReceiver: NetworkConnectionChangeReceiver

    constructor(context: Context) : super(context) {

        // attachToRoot is true, so the inflated ImageView becomes a child that findViewById can
        // locate later.
        LayoutInflater
                .from(context)
                .inflate(R.layout.viewgroup_network_connection_status, this, true)

        mNetworkConnectionChangeReceiver = NetworkConnectionChangeReceiver(WeakReference(this))
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {

        LayoutInflater
                .from(context)
                .inflate(R.layout.viewgroup_network_connection_status, this, true)

        mNetworkConnectionChangeReceiver = NetworkConnectionChangeReceiver(WeakReference(this))
    }

    constructor(context: Context, attrSet: AttributeSet, defStyle: Int) : super(context, attrSet, defStyle) {

        LayoutInflater
                .from(context)
                .inflate(R.layout.viewgroup_network_connection_status, this, true)

        mNetworkConnectionChangeReceiver = NetworkConnectionChangeReceiver(WeakReference(this))
    }

    /**
     * Any of these Wi-Fi or connectivity broadcasts triggers a full re-evaluation in onReceive.
     * The receiver is registered on the view's context.
     */
    fun startMonitoring() {

        IntentFilter()
                .apply {

                    addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                    addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    addAction(WifiManager.RSSI_CHANGED_ACTION)
                    addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    context.registerReceiver(mNetworkConnectionChangeReceiver, this)
                }
    }

    /**
     * Must follow startMonitoring: Android throws IllegalArgumentException when unregistering a
     * receiver that is not registered.
     */
    fun stopMonitoring() {

        context.unregisterReceiver(mNetworkConnectionChangeReceiver)
    }

    /**
     * MULTIPLY scales each pixel of the current icon by tintColor.
     */
    fun applyStyle(tintColor: Int) {

        findViewById<ImageView>(R.id.imageView_network_connection_status)
                .setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Accepts 0 to 4, the range of calculateSignalLevel with 5 levels. Any other value throws, and
     * onReceive catches the exception and hides the icon.
     */
    private fun updateWifiSignalLevel(level: Int) {

        val drawable = when (level) {

            0 -> mWifiSignalLevelZeroIcon
            1 -> mWifiSignalLevelOneIcon
            2 -> mWifiSignalLevelTwoIcon
            3 -> mWifiSignalLevelThreeIcon
            4 -> mWifiSignalLevelFourIcon

            else -> throw IllegalArgumentException()
        }

        findViewById<ImageView>(R.id.imageView_network_connection_status)
                .setImageDrawable(drawable)
    }

    private fun updateEthernetStatus(connected: Boolean) {

        val drawable = if (connected) {

            mEthernetConnectedIcon
        } else {

            mEthernetDisconnectedIcon
        }

        findViewById<ImageView>(R.id.imageView_network_connection_status)
                .setImageDrawable(drawable)
    }

    /**
     * GONE rather than INVISIBLE, so the hidden icon takes no layout space.
     */
    private fun show(visible: Boolean) {

        findViewById<ImageView>(R.id.imageView_network_connection_status)
                .apply {

                    visibility = if (visible) View.VISIBLE else View.GONE
                }
    }

    /**
     * Nested class holding the view weakly. After the view has been collected, get() returns null
     * and broadcasts do nothing.
     */
    private class NetworkConnectionChangeReceiver(

            val weakReference: WeakReference<NetworkConnectionIcon>

    ) : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            // Without a context the system services cannot be reached, so the broadcast is
            // ignored.
            context ?: return

            weakReference.get()
                    ?.apply {

                        try {

                            var visible = false

                            with(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager) {

                                // A null array leaves visible false, so the icon is hidden. A
                                // non-null array shows it unless the checks below hide it again.
                                allNetworkInfo?.apply {

                                    visible = true

                                    var connected = false
                                    var targetNetworkType = -1

                                    // Scans until the first connected Wi-Fi or Ethernet entry.
                                    // targetNetworkType remembers the last of these two types
                                    // seen, connected or not.
                                    for (network in this) {

                                        when (network.type) {

                                            ConnectivityManager.TYPE_WIFI -> {

                                                // Fetched for every Wi-Fi entry, but its RSSI is
                                                // used only when that entry is connected.
                                                val wifiInfo = (context.applicationContext
                                                        .getSystemService(Context.WIFI_SERVICE) as WifiManager)
                                                        .connectionInfo

                                                if (network.isConnected) {

                                                    // calculateSignalLevel(rssi, 5) maps the RSSI onto
                                                    // levels 0 to 4, which updateWifiSignalLevel
                                                    // expects.
                                                    updateWifiSignalLevel(WifiManager.calculateSignalLevel(wifiInfo.rssi, 5))
                                                    connected = true
                                                }

                                                targetNetworkType = ConnectivityManager.TYPE_WIFI
                                            }

                                            ConnectivityManager.TYPE_ETHERNET -> {

                                                if (network.isConnected) {

                                                    updateEthernetStatus(true)
                                                    connected = true
                                                }

                                                targetNetworkType = ConnectivityManager.TYPE_ETHERNET
                                            }
                                        }

                                        if (connected) break
                                    }

                                    // Example: [Ethernet down, Wi-Fi down] leaves WIFI as the
                                    // target, so level 0 is shown. An array with neither type, or
                                    // an empty one, hides the icon.
                                    if (!connected) {

                                        // No Wifi or Ethernet Connection

                                        when (targetNetworkType) {

                                            ConnectivityManager.TYPE_WIFI -> updateWifiSignalLevel(0)
                                            ConnectivityManager.TYPE_ETHERNET -> updateEthernetStatus(false)
                                            else -> visible = false
                                        }
                                    }
                                }
                            }

                            // Runs on the main thread, the default for receivers registered
                            // without a Handler, so view updates are allowed here.
                            show(visible)

                        } catch (e: Exception) {

                            // Any failure, such as an out-of-range level or a service error, is
                            // logged and the icon is hidden.
                            Logger.e(e, "throwable")
                            show(false)
                        }
                    }
        }
    }
}
