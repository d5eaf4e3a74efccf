/*
 * Hosts a two-tab pager (print jobs and logs) and feeds the log tab through a shared view model.
 * On creation it sets up fullscreen mode, locks the orientation and builds the tabs. Off the main
 * thread it reads today's CSV log files into a newest-first list and hands that list to the view
 * model. Only after that does it register a local broadcast receiver, which appends each new log
 * message as it arrives. The MQTT binding and the option menu follow the resume/pause cycle.
 */
package com.fenletor.waiter.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.nshmura.recyclertablayout.RecyclerTabLayout
import com.orhanobut.logger.Logger
import com.orhanobut.logger.Logger.ASSERT
import com.orhanobut.logger.Logger.DEBUG
import com.orhanobut.logger.Logger.ERROR
import com.orhanobut.logger.Logger.INFO
import com.orhanobut.logger.Logger.VERBOSE
import com.orhanobut.logger.Logger.WARN
import com.stericson.RootTools.RootTools
import com.fenletor.common.Utils
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.BROADCAST_EVENT_NAME
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.BROADCAST_LOG_LEVEL_KEY
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.BROADCAST_MESSAGE_KEY
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.LOGGER_ASSERT_STRING
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.LOGGER_DEBUG_STRING
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.LOGGER_ERROR_STRING
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.LOGGER_INFO_STRING
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.LOGGER_VERBOSE_STRING
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.LOGGER_WARN_STRING
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.NEW_LINE
import com.fenletor.common.log.CustomCsvFormatStrategy.Companion.NEW_LINE_REPLACEMENT
import com.fenletor.common.log.MessageLog
import com.fenletor.common.log.WaiterViewModel
import com.fenletor.common.mqtt.MQTTManager
import com.fenletor.usher.R
import com.fenletor.usher.common.CommonUtils
import com.fenletor.usher.common.ConfigManager
import com.fenletor.usher.common.LogoUpdater
import com.fenletor.usher.printer.sunmi.SunmiPrinterInstance
import com.fenletor.usher.ui.OptionMenu
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WaiterActivity: FragmentActivity() {

    companion object {
        /**
         * Must equal the number of WaiterModeFragment objects, because the adapter throws for any
         * other position.
         */
        private val NUMBER_OF_PAGE = 2
    }

    var optionMenu: OptionMenu? = null
    private lateinit var viewModel: WaiterViewModel

    /**
     * Each object pairs a fixed pager position with a tab title and a factory for its fragment.
     * The private constructor limits the set of tabs to the nested objects.
     */
    abstract class WaiterModeFragment private constructor(val position: Int) {

        abstract fun create(): Fragment
        abstract fun getTabName(): String

        object PrintJobsFragment: WaiterModeFragment(0) {
            override fun create(): Fragment {
                return com.fenletor.waiter.ui.PrintJobsFragment()
            }

            override fun getTabName(): String {
                return "Print Jobs"
            }
        }

        object LoggingFragment: WaiterModeFragment(1) {
            override fun create(): Fragment {
                return com.fenletor.waiter.ui.LoggingFragment()
            }

            override fun getTabName(): String {
                return "Logs"
            }
        }
    }

    // implements 1. an anonymous object 2. an inner single instance of receiver
    private val _messageReceiver = object : BroadcastReceiver() {

        // The activity's view model is reached through this weak reference. If the reference has
        // been cleared, the message is dropped.
        private val weakFragment = WeakReference<WaiterActivity>(this@WaiterActivity)

        override fun onReceive(context: Context?, intent: Intent?) {

            // Turns a broadcast into a MessageLog. The placeholder for newlines is turned back
            // into real newlines. A missing level extra becomes 0.
            intent ?: return
            val rawMessage = intent.getStringExtra(BROADCAST_MESSAGE_KEY)
            val parsedMessage = rawMessage
                    .replace(NEW_LINE_REPLACEMENT, NEW_LINE)
            val messageLog = MessageLog(
                    intent.getIntExtra(BROADCAST_LOG_LEVEL_KEY, 0),
                    parsedMessage
            )

            weakFragment.get()?.viewModel?.addMessageLog(messageLog)
        }
    }

    /**
     * The pager asks for positions 0 up to getCount()-1. The when blocks match those against each
     * WaiterModeFragment position.
     */
    private val _viewPagerAdapter = object: FragmentPagerAdapter(supportFragmentManager) {

        override fun getItem(position: Int): Fragment {
            return getFragment(position)
        }

        override fun getCount(): Int {
            return NUMBER_OF_PAGE
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                WaiterModeFragment.PrintJobsFragment.position -> {
                    WaiterModeFragment.PrintJobsFragment.getTabName()
                }

                WaiterModeFragment.LoggingFragment.position -> {
                    WaiterModeFragment.LoggingFragment.getTabName()
                }
                else -> throw IllegalArgumentException()
            }
        }

        // Builds a new fragment instance each time the pager asks for an item at that position.
        fun getFragment(position: Int): Fragment {
            return when (position) {
                WaiterModeFragment.PrintJobsFragment.position -> {
                    WaiterModeFragment.PrintJobsFragment.create()
                }

                WaiterModeFragment.LoggingFragment.position -> {
                    WaiterModeFragment.LoggingFragment.create()
                }
                else -> throw IllegalArgumentException()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without root, sticky fullscreen is applied to the decor view. With root, the combined
        // system bar is hidden through Utils instead.
        if (!RootTools.isAccessGiven()) {
            Utils.setStickFullScreen(window.decorView)
        }
        else {
            Utils.setCombinedBarVisibility(false)
        }

        // Locks the screen to the orientation it had at creation, so later rotation does not
        // change it.
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // activity layout
        setContentView(R.layout.activity_waiter)

        // setup option menu
        val iconView = findViewById<ImageView>(R.id.imageview_setting_icon)
        iconView.setOnClickListener {
            // A new OptionMenu is built on every click. The field keeps the last one so onPause
            // can destroy it.
            optionMenu = OptionMenu(this, it)
            runOnUiThread {
                optionMenu!!.show()
            }
        }

        // setup tab
        val viewPager = findViewById<ViewPager>(R.id.viewPager_main)
        viewPager.adapter = _viewPagerAdapter

        val recyclerTabLayout = findViewById<RecyclerTabLayout>(R.id.recyclerTabLayout)
        val main_viewPager = findViewById<ViewPager>(R.id.viewPager_main)
        recyclerTabLayout.setUpWithViewPager(main_viewPager)
        recyclerTabLayout.setIndicatorColor(Color.WHITE)

        // load today's previous logs in reverse order, then listen for new ones
        viewModel = WaiterViewModel.create(this)

        // Shows the progress bar, reads the log files on the Default dispatcher and resumes on
        // Main. The receiver is registered only after reinitialize, so live messages come after
        // the loaded history. It is skipped if the activity was destroyed while loading.
        GlobalScope.launch (Dispatchers.Main) {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar_main)
            progressBar.visibility = View.VISIBLE

            val globalLogs = async (Dispatchers.Default) {
                loadPreviousLogsAsync()
            }.await()

            viewModel.reinitialize(globalLogs)
            if (!isDestroyed) registerLocalBroadcastReceiver()

            val progressBar2 = findViewById<ProgressBar>(R.id.progressBar_main)
            progressBar2.visibility = View.GONE
        }

        if (Regex("v1").matches("v1s") || Regex("v1s").matches("v1s"))
            SunmiPrinterInstance.shared.binding(this)
    }

    override fun onResume() {
        super.onResume()
        // Binds on every resume and unbinds in onPause, so the two calls stay paired.
        MQTTManager.shared.doBind(this)
    }

    override fun onStart() {
        super.onStart()
        // The flag is cleared after the first download, so later onStart calls skip the logo
        // check.
        if (LogoUpdater.firstLaunchUpdateChecking) {
            LogoUpdater.getInstance(this).downloadLogo()
            LogoUpdater.firstLaunchUpdateChecking = false
        }
    }

    override fun onPause() {
        super.onPause()

        MQTTManager.shared.doUnbind(this)

        if (optionMenu != null)
            // Destroys the menu from the most recent click, if one was ever opened.
            optionMenu!!.destroy()
    }

    override fun onDestroy() {
        // Removes the receiver that registerLocalBroadcastReceiver adds once loading has finished.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver)
        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU)
            // The menu key opens preferences without a password. The event is still passed on to
            // super.
            CommonUtils.openPreferenceWithoutPassword(this)

        return super.onKeyUp(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies sticky fullscreen on every focus change when root access is not given,
        // matching the branch in onCreate.
        if (!RootTools.isAccessGiven()) {
            Utils.setStickFullScreen(window.decorView)
        }
    }

    /**
     * Runs on a background dispatcher from onCreate and touches no views. It reads today's files
     * numbered 0, 1, 2 and so on, stopping at the first missing number. Every line is put at index
     * 0, so the result is in reverse order. Example: file 0 holds lines A and B, file 1 holds C;
     * the result is C, B, A.
     */
    fun loadPreviousLogsAsync(): ArrayList<MessageLog> {
        val globalLogs = arrayListOf<MessageLog>()
        val todayDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val todayLogsFolder = File(ConfigManager.LOCAL_LOGS_DIR + File.separator + todayDate)
        // If there is no folder for today, the list comes back empty.
        if (!todayLogsFolder.exists()) return globalLogs
        val fileNamePrefix = ConfigManager.getLogFileNamePrefix()

        var fileCounter = 0
        var file = getLogFile(todayLogsFolder, fileNamePrefix, todayDate, fileCounter)
        while (file.exists()) {
            var bufferedReader: BufferedReader? = null
            try {

                bufferedReader = BufferedReader(FileReader(file))
                var line: String?

                while (bufferedReader!!.readLine().apply { line = this} != null) {
                    val parsedMessage = line!!
                            .replace(NEW_LINE_REPLACEMENT, NEW_LINE)

                    // Only the third comma-separated field is read, as the level. The whole line,
                    // including any further commas, becomes the message text.
                    val lineSplitted = parsedMessage.split(",")
                    // Lines with fewer than three fields carry no level and are skipped.
                    if (lineSplitted.size < 3)
                        continue

                    val level = when (lineSplitted[2]) {
                        LOGGER_VERBOSE_STRING -> VERBOSE
                        LOGGER_DEBUG_STRING -> DEBUG
                        LOGGER_INFO_STRING -> INFO
                        LOGGER_WARN_STRING -> WARN
                        LOGGER_ERROR_STRING -> ERROR
                        LOGGER_ASSERT_STRING -> ASSERT
                        else -> -1
                    }
                    // Lines whose level text matches none of the Logger strings are dropped.
                    if (level == -1) continue

                    val messageLog = MessageLog(level, parsedMessage)
                    globalLogs.add(0, messageLog) // descending date
                }
            } catch (throwable: IOException) {
                // A read error stops only the current file. The finally block still moves on to
                // the next number.
                Logger.e(throwable, "throwable")
            } finally {
                bufferedReader?.close()
                // The counter moves forward even after an exception, so one unreadable file cannot
                // stall the outer loop.
                fileCounter++
                file = getLogFile(todayLogsFolder, fileNamePrefix, todayDate, fileCounter)
            }
        }

        return globalLogs
    }

    private fun getLogFile(folder: File, fileNamePrefix: String, date: String, fileCounter: Int): File {
        // Names files as prefix_date_counter.csv. The date is the yyyyMMdd folder name and the
        // counter starts at 0.
        return File(folder, String.format("%s_%s_%d.csv", fileNamePrefix, date, fileCounter))
    }

    fun registerLocalBroadcastReceiver() {
        // Listens only for BROADCAST_EVENT_NAME on the local broadcast manager. This is called
        // once, after the previous logs have been loaded.
        LocalBroadcastManager.getInstance(this).registerReceiver(_messageReceiver,
                IntentFilter(BROADCAST_EVENT_NAME))
    }
}
