/*
 * Connects the app to an MQTT broker through MQTTCentralizedManagementServiceAdapter, subscribing
 * to topics built from stored config. It turns incoming broker messages, which arrive as EventBus
 * events on the main thread, into actions keyed by their "action" field: panel refreshes, reboot,
 * connection-status events and ticket reprints. Reprints run on a private background
 * HandlerThread, and this class registers itself as the print job listener. Printer outcomes go to
 * the web service. mPreviousPrintJobId links a job's paper-near-end report to its later success so
 * that the success is not reported.
 */
package com.fenletor.common.mqtt

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.WindowManager
import com.kevincheng.appextensions.App
import com.kevincheng.deviceextensions.Device
import com.orhanobut.logger.Logger
import com.fenletor.common.GoQueueApplication
import com.fenletor.common.network.NetworkHelper
import com.fenletor.common.printer.PrinterAdapter
import com.fenletor.common.printer.PrinterInstance
import com.fenletor.usher.R
import com.fenletor.usher.booking.BookingListInstance
import com.fenletor.usher.common.ConfigManager
import com.fenletor.usher.common.WebService
import com.fenletor.usher.queue.QueueListInstance
import com.fenletor.usher.queue.Ticket
import com.fenletor.usher.quota.QuotaListInstance
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MQTTManager : PrinterInstance.PrintJobListener {

    private var mBindingActivityList = ArrayList<Activity>()
    private val mPreviousPrintJobId : HashMap<String, Boolean> = hashMapOf()

    /**
     * Reprint jobs are posted here, so printing stays off the main thread that EventBus uses for
     * onMessageEvent.
     */
    private var mBackgroundThread = HandlerThread("MQTTManagerBackgroundThread", Process.THREAD_PRIORITY_BACKGROUND)
    private var mBackgroundThreadHandler : Handler

    companion object {

        @JvmStatic
        var topicPrefix = "wo/gq/"
            private set

        @JvmStatic
        val shared: MQTTManager by lazy {
            MQTTManager()
        }
    }

    /**
     * Each value is the text matched against the incoming "action" field, and it can differ from
     * the constant name, e.g. UpdateBookingPanel matches "getBookingList".
     */
    enum class MQTTIncomingAction(val value: String) {
            Reboot("reboot"),
            UpdateTicketPanel("updateTicketPanel"),
            UpdateBookingPanel("getBookingList"),
            UpdateQuotaPanel("getBookingQuotaList"),
            Reprint("reprint"),
            UpdateIvrs("updateIvrs"),
            UpdateMQTTStatus("connectionStatus"),
    }

    /**
     * The thread must be started before its looper can back the Handler, so these two lines must
     * stay in this order.
     */
    init {
        EventBus.getDefault().register(this)

        mBackgroundThread.start()
        mBackgroundThreadHandler = Handler(mBackgroundThread.looper)
    }

    fun startService() {

        // Get arguments
        val configManager = ConfigManager.getInstance(GoQueueApplication.appContext)
        val brokerUrl = configManager.configPref.getString(GoQueueApplication.appContext.getString(R.string.pref_mqtt_ip), GoQueueApplication.appContext.getString(R.string.def_mqtt_ip) )
        // If no device name is stored, the local IP is used, and if that is null too, the literal
        // text "null" is used.
        val deviceName = configManager.configPref.getString(GoQueueApplication.appContext.getString(R.string.pref_device_name), NetworkHelper.getLocalIpAddress() ?: "null")
        // For example, device name "kiosk1" in usher mode gives "wo/gq/all", "wo/gq/kiosk1/" and
        // "wo/gq/usherpanel". Usher mode is checked first, so client mode adds its topic only when
        // usher mode is off.
        val topics = arrayListOf(topicPrefix + "all", topicPrefix + deviceName + "/")
        if (configManager.isUsherMode) { topics += arrayOf(topicPrefix + "usherpanel") }
        else if (configManager.isClientMode) { topics += arrayOf(topicPrefix + "client")  }
        val subscriptionTopic = topics.toTypedArray()
        // One QoS entry per topic, each set to 1, so the two arrays always match in length.
        val qosArray = IntArray(subscriptionTopic.size) { 1 }

        // Start service
        MQTTCentralizedManagementServiceAdapter.startService(
            GoQueueApplication.appContext,
            brokerUrl,
            topicPrefix,
            subscriptionTopic,
            qosArray,
            true,
            true,
            30
        )
    }

    fun endService() {
        MQTTCentralizedManagementServiceAdapter.endService(GoQueueApplication.appContext)
    }
    /**
     * A duplicate bind is ignored, so each activity is listed at most once and is woken once per
     * message. It stays listed until doUnbind.
     */
    fun doBind(context: Activity) {

        // Bind to activity
        if (mBindingActivityList.indexOf(context) != -1)
            return
        mBindingActivityList.add(context)
    }

    fun doUnbind(context: Activity) {
        mBindingActivityList.remove(context)
    }

    fun subscribeTopic(topic: String, qos: Int) {

        MQTTCentralizedManagementServiceAdapter.subscribeTopic(topic, qos)
    }

    fun subscribeTopic(topic: Array<String>, qos: IntArray) {

        MQTTCentralizedManagementServiceAdapter.subscribeTopic(topic, qos)
    }

    fun unsubscribeTopic(topic: String) {

        MQTTCentralizedManagementServiceAdapter.unsubscribeTopic(topic)
    }

    fun unsubscribeTopic(topic: Array<String>) {

        MQTTCentralizedManagementServiceAdapter.unsubscribeTopic(topic)
    }

    fun publishMessageToBroker(topic: String, message: String) {

        MQTTCentralizedManagementServiceAdapter.publishMessageToBroker(topic, message, 1, false)
    }

    fun getConnectionStatus() {
        EventBus.getDefault().post(MQTTCentralizedManagementService.MQTTEvent.GetConnectionStatus)
    }

    /**
     * Adds the show-when-locked, dismiss-keyguard and turn-screen-on flags to every bound window.
     * Nothing in this class clears them.
     */
    private fun wakeUpScreen() {

        // Wake up binding activities
        for (activity in mBindingActivityList) {

            val layoutParam = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON

            activity.window.addFlags(layoutParam)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage) {

        // Messages without an action return before the screen is woken. Any other action wakes the
        // screen, even one that no branch below matches.
        val jsonObject = message.jsonObject

        val action = jsonObject.optString("action", "")
        if (action.isEmpty())
            return

        wakeUpScreen()

        // A missing or wrongly typed field makes a get call throw JSONException, which is only
        // logged, so that message does nothing more. Other exceptions are not caught here.
        try {
            when {

                action == MQTTIncomingAction.Reboot.value    -> {
                    // Restart the app when the device cannot be rebooted
                    if (!Device.reboot()) App.restart()
                }

                action == MQTTIncomingAction.UpdateTicketPanel.value    -> {

                    // The "queue" value is read as text and parsed into a new JSONObject before it
                    // is handed over.
                    QueueListInstance.getInstance().updateTicketList(JSONObject(jsonObject.getString("queue")))
                }

                action == MQTTIncomingAction.UpdateBookingPanel.value    -> {

                    BookingListInstance.getInstance().updateBookingList(JSONObject(jsonObject.getString("booking")))
                }

                action == MQTTIncomingAction.UpdateQuotaPanel.value    -> {

                    QuotaListInstance.getInstance().setCustomQuotaList(JSONObject(jsonObject.getString("quota")))
                }

                action == MQTTIncomingAction.Reprint.value    -> {

                    // Build ticket from message
                    val ticket = Ticket()
                    // date, time, ppl, group and ticketNo are required, while fullTicketNo and
                    // token default to empty.
                    ticket.createDate = jsonObject.getString("date")
                    ticket.createTime = jsonObject.getString("time")
                    ticket.numOfPeople = jsonObject.getString("ppl")
                    ticket.group = jsonObject.getInt("group")
                    ticket.ticketNumber = jsonObject.getString("ticketNo")
                    ticket.fullTicketNo = jsonObject.optString("fullTicketNo")

                    val token = jsonObject.optString("token")
                    // An empty token gives a null job id for the printer, but the map below is
                    // still keyed by the token text.
                    val printJobId = if (token.isEmpty()) null else token

                    // Print
                    mPreviousPrintJobId[token] = true
                    mBackgroundThreadHandler.post {
                        PrinterAdapter.shared.printTicket(printJobId, ticket, this)
                    }
                }

                action == MQTTIncomingAction.UpdateIvrs.value    -> {
                    // Unlike the ticket panel branch, "queue" here is parsed as a JSON array.
                    QueueListInstance.getInstance().updateIvrsStatus(JSONArray(jsonObject.getString("queue")))
                }

                action == MQTTIncomingAction.UpdateMQTTStatus.value    -> {
                    EventBus.getDefault().post(Event.ConnectionStatus(jsonObject.getBoolean("status")))
                }
            }
        } catch (e: JSONException) {
            Logger.e(e, "Incoming invalid JSON: $jsonObject")
        }
    }

    /**
     * Reports printer state to the web service: the paper-near-end code, 0 for success, or the
     * error's code. For example, job "A" reports paper-near-end and is set to false, so its later
     * success sends nothing. A job that was never marked false reports 0.
     */
    override fun onStatusChanged(id: String, status: PrinterInstance.PrintJobStatus) {

        // Paper near end
        if (status == PrinterInstance.PrintJobStatus.PaperNearEnd) {
            mPreviousPrintJobId[id] = false

            // Send to ws
            WebService.getInstance(GoQueueApplication.appContext).UpdatePrinterStatusWebServiceTask()
                .execute(PrinterInstance.PrinterError.PaperNearEnd.code)
        }
        // Other statuses
        else if (status == PrinterInstance.PrintJobStatus.PrintSuccessful()) {
            // A job id that is missing from the map gives null, not false, so its success is still
            // reported.
            if (mPreviousPrintJobId[id] == false)
                return

            // Send to ws
            WebService.getInstance(GoQueueApplication.appContext).UpdatePrinterStatusWebServiceTask()
                .execute(0)
        } else if (status is PrinterInstance.PrintJobStatus.Error) {
            WebService.getInstance(GoQueueApplication.appContext).UpdatePrinterStatusWebServiceTask()
                .execute(status.error.code)
        }
    }

    /**
     * ConnectionStatus is posted by onMessageEvent when a "connectionStatus" action carries a
     * boolean "status".
     */
    sealed class Event {
        data class ConnectionStatus(val isConnected: Boolean) : Event()
        object QueueConfigurationHasChanged : Event()
    }
}
