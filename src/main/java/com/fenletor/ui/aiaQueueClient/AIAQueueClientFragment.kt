package com.fenletor.ui.aiaQueueClient

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.util.Log
import android.util.StateSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView

import com.fenletor.common.printer.PrinterAdapter
import com.fenletor.common.printer.PrinterInstance
import com.fenletor.model.TelInput.TelInputRequest
import com.fenletor.model.TelInput.TelInputResult
import com.fenletor.model.inquiryticket.Info
import com.fenletor.model.inquiryticket.InquiryTicket
import com.fenletor.ui.aiaQueue.listener.PrintPostWebServiceListener
import com.fenletor.ui.telInput.DialogPhoneFragment
import com.fenletor.ui.telInput.listener.InputTelWebServiceListener
import com.fenletor.usher.R
import com.fenletor.usher.common.CommonUtils
import com.fenletor.usher.common.LogWriter
import com.fenletor.usher.common.QueueConfig
import com.fenletor.usher.common.QueueCustomization
import com.fenletor.usher.common.WebService
import com.fenletor.usher.model.PostWebServiceListener
import com.fenletor.usher.model.QueueRequest
import com.fenletor.usher.queue.Ticket
import com.fenletor.usher.queue.TicketGroup


import java.util.Collections

private val View.recyclerview_quene: RecyclerView get() = findViewById(R.id.recyclerview_quene)
private val View.imageview_main_toolbar_logo: ImageView get() = findViewById(R.id.imageview_main_toolbar_logo)

/**
 * The [AIAQueueClientFragment] class shows the customer ticket groups of the queuing system
 *
 */

class AIAQueueClientFragment : Fragment(), PostWebServiceListener, PrintPostWebServiceListener,
        InputTelWebServiceListener, DialogPhoneFragment.TelInputDialogListener, PrinterInstance.PrintJobListener {

    companion object {
        // Integer number indicate the Tel Input Web Service
        const val WEBSERVICE_TEL_INPUT = 9

        // String constant indicate the error message sent to print error
        val ERROR_REQUEST_TICKET_FAILURE = "0002"

        /**
         * "0001" is shown when building or sending the print job throws. "0002" is shown when the
         * ticket request or tel input fails.
         */
        val ERROR_UNKNOWN = "0001"
    }

    private val itemDecorator = QueueItemDecorator()
    private var mLastClickTime: Long = System.currentTimeMillis()
    lateinit var aiaQueueClientPresenter: AIAQueueClientPresenter
    var inputTelStatus: Boolean = false  // the status of input tel ui

    val handler: Handler = Handler()
    /**
     * Starts at 1, the value of ACTION_UP, so the runnable does nothing if it runs before any
     * touch has been recorded.
     */
    var lastEvent = 1
    val runnable: Runnable = object : Runnable {

        override fun run() {

            // Open the preference dialog if the logo is still being held
            if (lastEvent == MotionEvent.ACTION_DOWN || lastEvent == MotionEvent.ACTION_MOVE) {
                CommonUtils.openAIAPreferenceDialog(activity)
            }


        }
    }


    /**
     * An instance of QueueRequest
     *
     * @param queueRequest the request send to server of print or queuing
     */
    var queueRequest = QueueRequest()


    override fun onStart() {
        super.onStart()
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           inflater used to inflate the View
     * @param container          the parent View that the fragment's UI should be attached to
     * @param savedInstanceState instance of a saved Bundle
     *
     * @return a View for the fragment's user interface
     */



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_queue_aia_client, container, false)
        val img: ImageView = view.findViewById(R.id.imageview_main_toolbar_logo); // Holding the logo opens the preferences
        img.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Recorded before branching so the delayed runnable sees the latest action, not
                // the one that posted it.
                lastEvent = event.action

                // Every ACTION_DOWN posts a fresh 3 s callback. Any action other than DOWN or MOVE
                // (up, cancel) removes it.
                if(event.action == MotionEvent.ACTION_DOWN){
                    // TOUCHING...
                    handler.postDelayed(runnable, 3000) //run process runnable in 3 seconds

                    Log.i("TEST","WAITING")

                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    //STILL TOUCHING..
                    } else {
                    Log.i("TEST","CANCEL")
                    //CANCEL
                    handler.removeCallbacks(runnable) //remove runnable as the touch has ended
                   }

                // Consuming every event is what keeps the MOVE and UP events arriving at this
                // listener.
                return true
            }
        })

        return view
    }

    /**
     * Called when the activity's onCreate() method has returned.
     *
     * @param savedInstanceState instance of a saved Bundle
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Apply customized item decoration
        view!!.recyclerview_quene.removeItemDecoration(itemDecorator)
        // Removing before adding keeps a single decorator if this runs again, so the 8 dp insets
        // never stack.
        view!!.recyclerview_quene.addItemDecoration(itemDecorator)

        // Setup RecyclerView
        view!!.recyclerview_quene.layoutManager = GridLayoutManager(context, 1)

        // Use a LinearLayoutManager with scrolling disabled
        view!!.recyclerview_quene.layoutManager = NoScrollLinearLayoutManager(context)
        (view!!.recyclerview_quene.layoutManager as NoScrollLinearLayoutManager).disableScrolling()


        // Keep only the customer ticket groups
        val instance = QueueConfig.getInstance()
        val ticketGroupList0 = instance.queueTypeList


        // filter returns a new list holding the same TicketGroup objects, so the sort below leaves
        // queueTypeList's order alone, while setEnable in lockScreen/unlockScreen still reaches
        // these items. The category match is exact and case-sensitive.
        var ticketGroupList = ticketGroupList0.filter {it.category == "customer"}

        // Sort the ticket group by display sequence
        Collections.sort(ticketGroupList, Comparator { ticketGroup0, ticketGroup1 -> ticketGroup0.displaySeq.compareTo(ticketGroup1.displaySeq) })

        // Add adapter and pass the ticket group list to cardview
        view!!.recyclerview_quene.adapter = QueueAdapter(ticketGroupList)

        // Call for display presenter
        aiaQueueClientPresenter = AIAQueueClientPresenter(this)


    }

    /**
     * Called when the Fragment is no longer resumed.
     */
    override fun onPause() {
        super.onPause()
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    override fun onResume() {
        // The keyboard is hidden and the ticket panel refreshed on every resume, not only the
        // first.
        super.onResume()

        // Hide the Soft Keyboard
        view?.let { hideKeyBoard(it) }

        // Execute Update Ticket Panel Web Service
        WebService.getInstance(activity).UpdateTicketPanelWebServiceTask().execute(this)
    }


    /**
     * A callback function, executed when Update Ticket Panel Web Service has been successfully executed
     *
     * @param result success result flag
     */
    override fun onSuccess(result: Int) {
        try {
            println("success")
        } catch (e: Exception) {
            println("fail")
        }
    }


    /**
     * A callback function, executed when fail to access Web Service
     */
    override fun onFail() {
        if (activity != null) {
            LogWriter.getInstance().appendErrorToLog(activity, getString(R.string.ST_PRINT_FAIL), true)
        }
    }


    /**
     * A callback function, executed when Print Data Web Service has been successfully executed
     *
     * @param resultFlag             success result flag
     * @param result                 inquiryTicket required to print
     */
    override fun onPrintSuccess(resultFlag: Int, result: InquiryTicket) {

        // Any exception while mapping printData or starting the print unlocks the screen and
        // reports ERROR_UNKNOWN. On success, unlocking waits for onStatusChanged.
        try {

            // Instantiate Ticket object
            val ticket = Ticket()

            // Set the ticket details to Ticket object
            ticket.createDate = result.printData.date
            ticket.createTime = result.printData.time
            ticket.numOfPeople = result.printData.ppl.toString()
            ticket.prefix = result.printData.group.toString()
            ticket.ticketNumber = result.printData.ticketNo

            ticket.fullTicketNo = result.printData.fullTicketNo

            // Print
            val printer = PrinterAdapter.shared
            printer.printTicket(result.printData.token, ticket, this)
        } catch (e: Exception) {

            if (activity != null) {
                unlockScreen()

                CommonUtils.printToast(activity as Activity, resources.getString(R.string.ST_PRINT_FAIL) + " : " + ERROR_UNKNOWN)
                LogWriter.getInstance().appendErrorToLog(activity, getString(R.string.ST_PRINT_FAIL), true)
            }
        }

    }

    /**
     * A callback function, executed when fail to print the ticket
     */
    override fun onPrintFail() {
        if (activity != null) {
            unlockScreen()
            CommonUtils.printToast(activity as Activity, resources.getString(R.string.ST_PRINT_FAIL) + " : " + ERROR_REQUEST_TICKET_FAILURE)
            LogWriter.getInstance().appendErrorToLog(activity, getString(R.string.ST_PRINT_FAIL), true)
        }
    }


    /**
     * The function is used to hide soft keyboard
     *
     * @param view current view
     */
    fun hideKeyBoard(view: View) {
        val v: View = view.getRootView()
        val iBinder: IBinder? = v.getWindowToken()
        if (iBinder != null) {
            // Only reached when the root view has a window token, i.e. is attached. activity must
            // still be non-null here.
            val manager: InputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                if (manager.isActive()) {
                    // 2 is InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard the user opened
                    // explicitly is left showing.
                    manager.hideSoftInputFromWindow(iBinder, 2)
                }
            } catch (e: Exception) {
                Log.i("TESTCATCH", e.toString())
            }
        }
    }

    /**
     * A callback function, executed when Input Tel Web Service has been successfully executed
     *
     * @param resultFlag success result flag
     * @param result     the response from Input Tel Web Service
     */

    override fun onInputTelSuccess(resultFlag: Int, result: TelInputResult) {
        try {

            inputTelStatus = result.sms.toBoolean()
            Log.i("inputTelStatus", inputTelStatus.toString())

            // Either path leaves the screen locked: the dialog's cancel or the print result must
            // unlock it. queueRequest is the one built by the last ticket-group click.
            if (inputTelStatus) {

                aiaQueueClientPresenter.showTelInputDialog(queueRequest)
                lockScreen()

            } else {

                // Print the ticket directly if no phone number is required
                WebService.getInstance(activity).RequestPrintTicketWebServiceTask().execute(queueRequest)
                lockScreen()
            }

        } catch (e: Exception) {
            // Release the screen locked by the ticket-group click and report the failure
            unlockScreen()
            if (activity != null) {
                CommonUtils.printToast(activity as Activity, resources.getString(R.string.ST_PRINT_FAIL) + " : " + ERROR_REQUEST_TICKET_FAILURE)
            }
        }
    }

    /**
     * A callback function, executed when input tel has failed
     */

    override fun onInputTelFail() {
        // Called when the tel input request started at the click fails, so the click's lockScreen
        // is undone here.
        unlockScreen()
        CommonUtils.printToast(activity as Activity, resources.getString(R.string.ST_PRINT_FAIL) + " : " + ERROR_REQUEST_TICKET_FAILURE)
    }

    /**
     * A callback function, executed when the input tel dialog is cancelled
     */

    override fun ontelInputCancelButtonClick() {
        unlockScreen()
    }


    /**
     * This function is used to lock the screen while a ticket is being requested or printed
     */
    fun lockScreen() {
        // Setup screen for the ticket group to be not clickable
        val instance = QueueConfig.getInstance()
        // Disables every group in queueTypeList, not only the customer ones shown. The screen
        // stays locked until unlockScreen runs from a print result, a failure, or a dialog cancel.
        for (ticketGroup in instance.queueTypeList) {
            ticketGroup.setEnable(false)
        }

        // Setup handler to refresh widgets on UI thread
        if (activity != null) {
            (activity as Activity).runOnUiThread {
                // This Handler is created inside runOnUiThread, so it posts to the main looper and
                // the refresh runs after the current UI work.
                Handler().post {
                    // Notify the data changed and refresh the widgets
                    view!!.recyclerview_quene.adapter!!.notifyDataSetChanged()


                }
                // Disable the main logo
                view!!.imageview_main_toolbar_logo.setEnabled(false)
            }
        }

        // Setup handler to refresh widgets without UI thread
        Handler().post {
            // Notify the data changed and refresh the widgets
            view!!.recyclerview_quene.adapter!!.notifyDataSetChanged()


        }
    }

    /**
     * This function is used to unlock the screen for the customer can print the ticket
     */
    fun unlockScreen() {
        // Setup screen for the ticket group to be clickable
        val instance = QueueConfig.getInstance()
        // Re-enables every group, mirroring lockScreen.
        for (ticketGroup in instance.queueTypeList) {
            ticketGroup.setEnable(true)
        }

        // Reset title and button style
        if (activity != null) {
            (activity as Activity).runOnUiThread {
                Handler().post {
                    // Notify the data changed and refresh the widgets
                    view!!.recyclerview_quene.adapter!!.notifyDataSetChanged()


                }
                // Enable the main logo
                view!!.imageview_main_toolbar_logo.setEnabled(true)
            }
        }
    }

    /**
     * A callback function, executed when status changed
     * for client print part
     */
    override fun onStatusChanged(printJob: PrinterInstance.PrintJob) {
        val status = printJob.status
        // Only PrintSuccessful and Error unlock the screen. Any other status leaves it locked
        // while the job is still in progress. Toasts and unlock go through runOnUiThread so they
        // reach the UI thread.
        if(status is PrinterInstance.PrintJobStatus.PrintSuccessful) {
            if (activity == null) {
                return
            }

            (activity as Activity).runOnUiThread {

                CommonUtils.printToast(activity as Activity, resources.getString(R.string.ST_PRINT_SUCCESS))
                unlockScreen()

            }
        } else {

            if (status is PrinterInstance.PrintJobStatus.Error) {
                if (activity == null) {
                    return
                }

                (activity as Activity).runOnUiThread {

                    CommonUtils.printToast(activity as Activity, String.format(resources.getString(R.string.ST_CLIENT_PRINT_FAIL),status.error.code))
                    unlockScreen()
                }
            }
        }

    }

    /**
     * This [QueueAdapter] class is used to adapt the card view
     *
     * @param ticketGroupList display the ticket group
     */
    inner class QueueAdapter(val ticketGroupList: List<TicketGroup>) : RecyclerView.Adapter<QueueAdapter.QueueViewHolder>() {

        /**
         * This [QueueViewHolder] class is used to contain the ticket group
         *
         * @param itemView current view
         */
        inner class QueueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ticketgroup = itemView.findViewById<Button>(R.id.button_ticket_group)

        }

        /**
         * Creates View
         *
         * @param parent   the parent View that the QueueViewHolder's UI should be attached to
         * @param viewType current view type
         *
         * @return the root View for queue view holder UI
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
            val cellForRow = QueueViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ticket_group_client, parent, false))
            return cellForRow
        }

        /**
         * Called by RecyclerView to display the data at the specified position.
         *
         * @param holder   the view holder
         * @param position specified position of the View in the adapter
         */
        override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
            val ticketGroup = ticketGroupList[position]
            val instance = QueueCustomization.getInstance()

            // Setup layout parameters in accordance with device resolution
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Splits the screen height minus 100 px into four rows, e.g. (1920 - 100) / 4 = 455 px
            // per button.
            holder.ticketgroup.layoutParams.height = (displayMetrics.heightPixels - 100) / 4


            // Format the label
            holder.ticketgroup.text = setTextHTML(ticketGroup.labelSC.toString())

            // Setup the ticket group to be under the right status (clickable or not)
            if (ticketGroup.isEnable()) {
                // Here view is the fragment's root view, not the item, so the whole screen dims to
                // 0.5 alpha while groups are disabled.
                view!!.setClickable(true)
                holder.ticketgroup.isEnabled = true
                view!!.alpha = 1.0F
            } else {
                view!!.setClickable(false)
                holder.ticketgroup.isEnabled = false
                view!!.alpha = 0.5F
            }

            val stateListDrawable = StateListDrawable()

            val shapeDrawable: ShapeDrawable

            // Setup button background
            if (instance.isConfigLoadSuccess) {
                // Eight radii give x and y for the four corners, so every corner is rounded by 20
                // px.
                shapeDrawable = ShapeDrawable(RoundRectShape(floatArrayOf(20f, 20f, 20f, 20f, 20f, 20f, 20f, 20f), null, null))
                // Needs a colour string under this group's id. Color.parseColor throws
                // IllegalArgumentException on an unparseable value.
                shapeDrawable.paint.color = Color.parseColor(instance.queueDisplayBG[ticketGroup.getId()] as String) // customized color

            } else {
                shapeDrawable = ShapeDrawable(RoundRectShape(floatArrayOf(20f, 20f, 20f, 20f, 20f, 20f, 20f, 20f), null, null))
                shapeDrawable.paint.color = Color.parseColor(QueueCustomization.getInstance().getButtonsDefaultBG())
            }

            val shapeDrawable0 = ShapeDrawable(RoundRectShape(floatArrayOf(20f, 20f, 20f, 20f, 20f, 20f, 20f, 20f), null, null))
            shapeDrawable0.paint.color = Color.parseColor(QueueCustomization.getInstance().getButtonSelectedBG()) // customized color

            // StateListDrawable uses the first matching state, so pressed and selected must come
            // before WILD_CARD, which matches every state.
            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), shapeDrawable0)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), shapeDrawable0)
            stateListDrawable.addState(StateSet.WILD_CARD, shapeDrawable)

            holder.ticketgroup.background = stateListDrawable

            // Setup button onClick to request the phone number input
            holder.ticketgroup.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    // Lock the screen
                    lockScreen()

                    // Instantiate Queue Request
                    queueRequest = QueueRequest()
                    queueRequest.ppl = ticketGroup.min.toString()
                    // The ticket column is chosen from the group's minimum party size, which is
                    // also sent as ppl.
                    queueRequest.ticketColumn = QueueConfig.getInstance().getTicketColumn(ticketGroup.min.toString().toInt())
                    queueRequest.specialRequestString = ""
                    queueRequest.postWebServiceListener = this@AIAQueueClientFragment
                    queueRequest.isPrintOnResponse = true
                    queueRequest.info = Info()
                    queueRequest.setAiAPrintWebServiceListener(this@AIAQueueClientFragment)
                    val telInputRequest = TelInputRequest()
                    // prefixID must be numeric. Integer.parseInt throws NumberFormatException
                    // otherwise, after lockScreen has already run.
                    val prefixIDInt = Integer.parseInt(ticketGroup.prefixID)
                    telInputRequest.group = prefixIDInt
                    telInputRequest.setInputTelWebServiceListener(this@AIAQueueClientFragment)
                    // The answer arrives in onInputTelSuccess or onInputTelFail, which decide
                    // between the phone dialog and a direct print.
                    WebService.getInstance(this@AIAQueueClientFragment.activity).InputTelWebServiceTask().execute(telInputRequest)
                }
            })
        }

        /**
         * This function is used to format the text
         *
         * @param html current description of the content
         *
         * @return the formatted text
         */
        @Suppress("Deprecation")
        fun setTextHTML(html: String): Spanned {
            // FROM_HTML_MODE_LEGACY keeps the same rendering as the single-argument fromHtml used
            // on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                return Html.fromHtml(html)
            }
        }

        /**
         * Returns the number of ticket groups
         *
         * @return the items number
         */
        override fun getItemCount(): Int {
            return ticketGroupList.size
        }
    }

    internal inner class QueueItemDecorator : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            // Set the outRect to the defined values

            outRect?.left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

            // Each side gets 8 dp converted to pixels, e.g. 16 px at density 2.0.
            outRect?.right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

            // Top inset
            outRect?.top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

            // Bottom inset
            outRect?.bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

        }
    }


    /**
     * Scrolling is switched off in onActivityCreated, so only as many ticket groups as fit on
     * screen are reachable.
     */
    internal inner class NoScrollLinearLayoutManager : LinearLayoutManager {
        /**
         * To set scrollable conditional.
         */
        private var scrollable = true

        constructor(context: Context?) : super(context)

        /**
         * Enable the scroll function.
         */
        fun enableScrolling() {
            scrollable = true
        }

        /**
         * Disable the scroll function.
         */
        fun disableScrolling() {
            scrollable = false
        }

        /*
         * Override for checking canScrollVertically function.
         */
        override fun canScrollVertically(): Boolean {
            // Both directions require the flag as well as the base layout's own orientation check.
            return super.canScrollVertically() && scrollable
        }

        override fun canScrollHorizontally(): Boolean {
            return super.canScrollHorizontally() && scrollable
        }


    }
}
