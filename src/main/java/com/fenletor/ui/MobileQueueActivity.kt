/*
 * Hosts the mobile queue screen. On create it locks orientation, publishes itself through the
 * static updateButton reference, starts today's log, wires the toolbar settings icon to a fresh
 * OptionMenu, loads the queue fragment and binds the Sunmi printer. MQTT is bound in onResume and
 * unbound in onPause, and onPause also destroys any open option menu. The menu key reuses the
 * settings icon's click path. The idle timeout and web service callbacks do nothing here.
 */
package com.fenletor.ui

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import android.view.KeyEvent
import android.widget.ImageView
import com.fenletor.common.mqtt.MQTTManager
import com.fenletor.common.timer.IdleTimerCallbackListener
import com.fenletor.ui.aiaQueue.listener.UpdateButtonListener
import com.fenletor.usher.R
import com.fenletor.usher.common.CommonUtils
import com.fenletor.usher.common.LogWriter
import com.fenletor.usher.common.LogoUpdater
import com.fenletor.usher.model.PostWebServiceListener
import com.fenletor.usher.printer.sunmi.SunmiPrinterInstance
import com.fenletor.usher.ui.OptionMenu

class MobileQueueActivity: FragmentActivity(), IdleTimerCallbackListener, PostWebServiceListener, UpdateButtonListener {

    /**
     * A new menu is built on each click of the settings icon; onPause destroys it and resets this
     * to null.
     */
    private var optionMenu: OptionMenu? = null

    /**
     * Other code can reach the settings button through this static reference. It holds the most
     * recently created instance until that instance is destroyed.
     */
    companion object {
        var updateButton: UpdateButtonListener? = null
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        MobileQueueActivity.updateButton = this

        this.setContentView(R.layout.activity_main_mobile)

        LogWriter.getInstance().createTodaysLog()

        findViewById<ImageView>(R.id.imageview_main_toolbar_setting).setOnClickListener { view ->
            optionMenu = OptionMenu(this, view)
            optionMenu!!.show()
        }

        CommonUtils.switchFragmentMobileQueue(this)

        // Bind the Sunmi printer on v1 / v1s builds
        if ("v1s" matches "v1".toRegex() || "v1s" matches "v1s".toRegex())
            SunmiPrinterInstance.shared.binding(this)
    }

    override fun onStart() {
        super.onStart()

        if( LogoUpdater.firstLaunchUpdateChecking )
        {
            LogoUpdater.getInstance(this).downloadLogo()
            LogoUpdater.firstLaunchUpdateChecking = false
        }
    }

    override fun onResume() {
        super.onResume()

        MQTTManager.shared.doBind(this)
    }

    override fun onPause() {
        super.onPause()

        MQTTManager.shared.doUnbind(this)
        // Clearing the reference after destroy means the next click starts from a new menu instead
        // of a destroyed one.
        if(optionMenu != null)
        {
            optionMenu!!.destroy()
            optionMenu = null
        }

    }

    override fun onDestroy() {
        // The identity check stops an older instance from clearing a newer one's reference: if A
        // is created, then B (reference is B), then A is destroyed, the reference stays B.
        if (MobileQueueActivity.updateButton === this) {
            MobileQueueActivity.updateButton = null
        }
        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            // performClick runs the same listener as a tap, so the menu key opens the OptionMenu
            // too.
            findViewById<ImageView>(R.id.imageview_main_toolbar_setting).performClick()
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean)
    {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * These empty bodies only satisfy IdleTimerCallbackListener and PostWebServiceListener; no
     * timeout or web result changes this screen.
     */
    override fun idleTimeoutOccurred() {}


    //PostWebServiceListener
    override fun onSuccess(result: Int) {}

    override fun onFail() {}

    /**
     * The fragment's lock and unlock toggle the settings button.
     */
    override fun updateButton(status: Boolean) {
        // With status false the icon ignores taps, so touch cannot open the option menu until
        // status is true again.
        val button = findViewById<ImageView>(R.id.imageview_main_toolbar_setting)
        button.isEnabled = status
    }

}
