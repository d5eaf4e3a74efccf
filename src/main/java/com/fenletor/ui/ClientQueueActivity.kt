/*
 * Hosts the client queue screen: on create it goes full screen, locks orientation to whatever the
 * device started in, starts today's log, loads the queue fragment and binds the Sunmi printer.
 * onResume registers this activity with the shared IdleTimerFacade and starts its timer, but only
 * when no other listener is registered; it also binds MQTT. onPause undoes both steps, so each
 * resume must be paired with a pause. While registered, every user interaction is passed to the
 * facade. When the idle timeout fires, the activity closes and opens LockedActivity.
 */
package com.fenletor.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import android.view.KeyEvent
import com.stericson.RootTools.RootTools
import com.fenletor.common.Utils
import com.fenletor.common.mqtt.MQTTManager
import com.fenletor.common.timer.ActiveActivityUserInteractionCallbackListener
import com.fenletor.common.timer.IdleTimerCallbackListener
import com.fenletor.common.timer.IdleTimerFacade
import com.fenletor.usher.R
import com.fenletor.usher.common.CommonUtils
import com.fenletor.usher.common.LogWriter
import com.fenletor.usher.common.LogoUpdater
import com.fenletor.usher.printer.sunmi.SunmiPrinterInstance
import com.fenletor.usher.ui.LockedActivity

class ClientQueueActivity: FragmentActivity(), IdleTimerCallbackListener {

    private var activeActivityUserInteractionCallbackListener: ActiveActivityUserInteractionCallbackListener? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Without root access only this window's decor view goes sticky full screen; with root the
        // Utils bar visibility call is used instead.
        if(!RootTools.isAccessGiven())
        {
            val decorView = window.decorView
            Utils.setStickFullScreen(decorView)
        } else {
            Utils.setCombinedBarVisibility(false)
        }

        // Setting requestedOrientation to the current orientation locks it, so a device created in
        // landscape stays landscape even if rotated later.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        else
        {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        this.setContentView(R.layout.activity_main_client)

        LogWriter.getInstance().createTodaysLog()

        CommonUtils.switchFragmentClientQueue(this)

        // Bind the Sunmi printer on v1 / v1s builds
        if ("v1s" matches "v1".toRegex() || "v1s" matches "v1s".toRegex())
            SunmiPrinterInstance.shared.binding(this)
    }

    override fun onStart() {
        super.onStart();

        // The flag is shared by both queue activities, so the logo downloads only on the first
        // onStart that sees it set; clearing it stops later starts from downloading again.
        if( LogoUpdater.firstLaunchUpdateChecking )
        {
            LogoUpdater.getInstance(this).downloadLogo()
            LogoUpdater.firstLaunchUpdateChecking = false
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean)
    {
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onResume() {
        super.onResume()

        // If another listener already holds the facade, this activity does not take it over or
        // start the timer, and its interaction listener stays null.
        if(IdleTimerFacade.getInstance(this).idleTimerCallbackListener == null)
        {
            IdleTimerFacade.getInstance(this).idleTimerCallbackListener = this
            activeActivityUserInteractionCallbackListener = IdleTimerFacade.getInstance(this)
            IdleTimerFacade.getInstance(this).startIdleTimer()
        }

        MQTTManager.shared.doBind(this)
    }

    override fun onPause()
    {
        super.onPause()

        // Clearing the registration means a paused activity gets no timeout callback, and the next
        // onResume finds the listener slot empty and registers again.
        IdleTimerFacade.getInstance(this).idleTimerCallbackListener = null
        IdleTimerFacade.getInstance(this).stopIdleTimer()
        activeActivityUserInteractionCallbackListener = null

        MQTTManager.shared.doUnbind(this)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            // The dialog opens, and the event still goes on to super.
            CommonUtils.openAIAPreferenceDialog(this)
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun idleTimeoutOccurred()
    {
        // A finished activity leaves the back stack, so pressing back from LockedActivity does not
        // return to this queue screen.
        finish()

        val intent = Intent(this, LockedActivity::class.java)
        startActivity(intent)
    }


    override fun onUserInteraction() {
        super.onUserInteraction()

        // This is non-null only between a registering onResume and the next onPause, so
        // interactions outside that window are dropped.
        if (activeActivityUserInteractionCallbackListener != null) {
            activeActivityUserInteractionCallbackListener!!.activeActivityUserInteractionOccurred()
        }
    }
}
