/*
 * Hosts the client web view fragment full screen, locked to the orientation it starts in, and
 * opens the preferences dialog when five or more fingers rest on the screen for five seconds.
 * dispatchTouchEvent starts a DelayedAction thread on the first such touch and interrupts it as
 * soon as fewer fingers are down; the thread posts the dialog to the UI thread after its sleep.
 * The MQTT binding follows the resumed state, and the logo download runs while
 * LogoUpdater.firstLaunchUpdateChecking is set, which then clears it.
 */
package com.fenletor.usher.ui

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent

import androidx.fragment.app.FragmentActivity

import com.kevincheng.deviceextensions.Device
import com.fenletor.common.Utils
import com.fenletor.common.mqtt.MQTTManager
import com.fenletor.usher.R
import com.fenletor.usher.common.CommonUtils
import com.fenletor.usher.common.LogoUpdater

class ClientActivity : FragmentActivity() {

    /**
     * Non-null only while a five-finger hold is being timed.
     */
    var settingTouchSensor : Thread? = null

    inner class DelayedAction : Runnable{
        val delayMs : Long = 5000
        override fun run() {
            // sleep delayMs and open the setting dialog
            try {
                // An interrupt during the sleep ends the thread without opening the dialog; once
                // the sleep is over, an interrupt has no effect.
                Thread.sleep(delayMs)
                runOnUiThread {
                    CommonUtils.openPreferenceDialog(this@ClientActivity)
                }
            } catch (e: InterruptedException) {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Device.isRooted()) {
            Utils.setStickFullScreen(window.decorView)
        }
        // set activity orientation according to configuration
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Pins the activity to its starting orientation, so turning the device does not change
            // it.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_client)

        CommonUtils.switchFragmentClientWebview(this)
    }

    override fun onStart() {
        super.onStart()
        if (LogoUpdater.firstLaunchUpdateChecking) {
            LogoUpdater.getInstance(this).downloadLogo()
            LogoUpdater.firstLaunchUpdateChecking = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with doUnbind in onPause, so the binding exists only while the activity is
        // resumed.
        MQTTManager.shared.doBind(this)
    }

    override fun onPause() {
        super.onPause()
        MQTTManager.shared.doUnbind(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!Device.isRooted()) {
            Utils.setStickFullScreen(window.decorView)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        var processed = false
        // Only the event that starts the timer is consumed here; later events, with five fingers
        // or fewer, still reach super.
        if (ev.pointerCount >= 5){
            if(settingTouchSensor == null){
                settingTouchSensor = Thread(DelayedAction())
                settingTouchSensor!!.start()
                processed = true
            }
        } else {
            settingTouchSensor?.interrupt()
            settingTouchSensor = null
        }
        return if(processed) { processed } else { super.dispatchTouchEvent(ev) }
    }
}
