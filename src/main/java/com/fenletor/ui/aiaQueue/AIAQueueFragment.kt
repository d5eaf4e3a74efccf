/*
 * Runs a queue-ticket screen: a one-column list of ticket groups taken from QueueConfig, plus an
 * inquiry bar that has a group spinner and a ticket-number field. Tapping a group locks the
 * screen, builds a QueueRequest and hands it to the presenter's room-select dialog. The confirm
 * callback stores that request and asks for the phone-input status. Depending on the answer, it
 * then opens the phone dialog or requests a printed ticket, whose data goes to PrinterAdapter, and
 * the print status callback unlocks the screen. State shared across callbacks lives in
 * groupNumber, searchTicketGroup, queueRequestWithRoom and the isEnable flags of QueueConfig's
 * group objects, and aiaQueuePresenter must be created in onActivityCreated before any of this
 * runs.
 */
package com.fenletor.ui.aiaQueue

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.util.StateSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import com.fenletor.common.printer.PrinterAdapter
import com.fenletor.common.printer.PrinterInstance
import com.fenletor.model.TelInput.TelInputResult
import com.fenletor.model.inquiryticket.InquiryTicket
import com.fenletor.ui.MobileQueueActivity
import com.fenletor.ui.aiaQueue.listener.InquiryPostWebServiceListener
import com.fenletor.ui.aiaQueue.listener.PrintPostWebServiceListener
import com.fenletor.ui.aiaQueueClient.AIAQueueClientFragment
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

/**
 * Deprecated APIs used below include onActivityCreated, single-argument Html.fromHtml and the
 * no-argument Handler constructor.
 */
@Suppress("DEPRECATION")
class AIAQueueFragment: Fragment(), PostWebServiceListener, PrintPostWebServiceListener,
    InquiryPostWebServiceListener, AdapterView.OnItemSelectedListener, DialogInquiryFragment.DialogListener,
    DialogRoomSelectFragment.DialogRoomSelectListener, InputTelWebServiceListener,
    DialogPhoneFragment.TelInputDialogListener, PrinterInstance.PrintJobListener {
    /**
     * Assigned only in onActivityCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var aiaQueuePresenter: AIAQueuePresenter
    /**
     * Set from the tapped group's prefixID and read with !! in onDialogConfirmButtonClick, so that
     * callback depends on a group tap having happened first.
     */
    var groupNumber:Number?=null
    var inputTelStatus:Boolean = false
    private val itemDecorator = QueueItemDecorator()
    /**
     * Starts at construction time, so inquiry taps within 1500 ms of the fragment being created
     * are ignored as well.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL_INQUIRE = 1500L
    /**
     * Holds the spinner's 0-based position, not a prefixID; it stays null until the spinner
     * reports a selection, and the inquiry click unwraps it with !!.
     */
    var searchTicketGroup:Number ?=null
    /**
     * Filled by onInquirySuccess from ticket data or from the raw response, then passed to the
     * presenter's dialog.
     */
    var ticketStatus = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?  {
        val view = inflater.inflate(R.layout.fragment_queue_aia, container, false)!!
        view.findViewById<Button>(R.id.button_queue_inquiry).setOnClickListener {
            hideKeyBoard(view)
                // ignore repeated taps within the inquiry interval
                val time = System.currentTimeMillis()
                // The timestamp is only updated on an accepted tap, so the window counts from the
                // last accepted tap: for example, an accepted tap at 10 000 ms and another tap at
                // 11 200 ms give 1 200 < 1 500, so the second tap is dropped.
                if(time - mLastClickTime < CLICK_TIME_INTERVAL_INQUIRE){
                    Log.i("CLICKABLE","CANNOT_CLICK_YET")
                    return@setOnClickListener

                }

                mLastClickTime = time
                    val text            = requireView().findViewById<EditText>(R.id.edittext_queue_top)
                    val ticketNumber    = text.text.toString()
                    if(ticketNumber.isNotEmpty()){
                        // Integer.valueOf throws NumberFormatException for non-digit text or
                        // values beyond Int range; an empty field sends nothing.
                        val intTicketNumber = Integer.valueOf(ticketNumber)
                        aiaQueuePresenter.callGetInquiryTicket(searchTicketGroup!!,intTicketNumber,activity!!)

                    }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Removing before adding keeps the same decorator from being stacked twice if this runs
        // again on a view that already has it.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_quene).removeItemDecoration(itemDecorator)
        requireView().findViewById<RecyclerView>(R.id.recyclerview_quene).addItemDecoration(itemDecorator)
        requireView().findViewById<RecyclerView>(R.id.recyclerview_quene).layoutManager = GridLayoutManager(this.context, 1)
        // The adapter holds the QueueConfig list itself, so lockScreen and unlockScreen change the
        // same objects it binds from.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_quene).adapter = QueueAdapter(QueueConfig.getInstance().queueTypeList) as RecyclerView.Adapter<*>?
        buildSpinner(activity!!)
        aiaQueuePresenter = AIAQueuePresenter(this@AIAQueueFragment)

    }

    companion object {
        val ERROR_REQUEST_TICKET_FAILURE = "0002"
        val ERROR_UNKNOWN = "0001"
        val ERROR_REQUEST_INQUIRY_FAILURE = "0003"
        const val WEBSERVICE_CALL_TICKET = 1
        const val WEBSERVICE_GET_TICKET = 2
        const val WEBSERVICE_JUMP_QUEUE = 3
        const val WEBSERVICE_BACK_QUEUE = 4
    }

    override fun onResume() {
        super.onResume()

        // Starts a panel update task on every resume, with this fragment as its listener, so
        // onSuccess or onFail receives the result.
        WebService.getInstance(activity).UpdateTicketPanelWebServiceTask().execute(this@AIAQueueFragment)

    }

    /**
     * Does nothing while the root view has no window token; any exception from the input manager
     * is logged and swallowed.
     */
    fun hideKeyBoard(view: View){
        val token = view.rootView.windowToken
        if(token != null){
            val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                if(manager.isActive)
                    (manager as InputMethodManager).hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS)

            }catch(e:Exception){
                Log.i("TESTCATCH",e.toString())
            }
        }
    }

    inner class QueueAdapter(val ticketGroupList: List<TicketGroup>): RecyclerView.Adapter<QueueAdapter.QueueViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
            val itemView = LayoutInflater.from(this@AIAQueueFragment.context).inflate(R.layout.item_ticket_group, parent, false)
            return QueueViewHolder(itemView)
        }
        /**
         * This adapter has its own one-second clock shared by all rows, so a tap on any group
         * blocks taps on every group for one second.
         */
        var mLastClickTime: Long = System.currentTimeMillis()
        val CLICK_TIME_INTERVAL:Long  = 1000
        override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
            val ticketGroup= ticketGroupList[position]
            val QC = QueueCustomization.getInstance()

            val stateDraw = StateListDrawable()
            val gradient: GradientDrawable
            val shapeDrawPressed:ShapeDrawable

            val bgColourNormal:IntArray
            // Both gradient stops use the same colour, which gives a solid fill. queueGroupBG is
            // indexed by row position, so it needs an entry for each group, and parseColor throws
            // IllegalArgumentException on a malformed colour string.
            if (QC.isConfigLoadSuccess) {
                bgColourNormal = intArrayOf(
                    Color.parseColor(QC.queueGroupBG[position])
                    , Color.parseColor(QC.queueGroupBG[position]))
            } else {
                bgColourNormal = intArrayOf(Color.parseColor(QueueCustomization.getInstance().buttonsDefaultBG), Color.parseColor(QueueCustomization.getInstance().buttonsDefaultBG))
            }
            gradient = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bgColourNormal)

            val shapedrawable = RectShape()
            shapeDrawPressed = ShapeDrawable(shapedrawable)
            shapeDrawPressed.paint.color = Color.parseColor(QueueCustomization.getInstance().buttonSelectedBG)
            // StateListDrawable uses the first state that matches, so the pressed state must come
            // before the wildcard; otherwise the wildcard would match every time.
            stateDraw.addState(intArrayOf(android.R.attr.state_pressed), shapeDrawPressed)


            stateDraw.addState(StateSet.WILD_CARD, gradient)
            holder.ticketgroup.background = stateDraw
            // The parsed HTML is joined into a String, so tags and entities end up as plain text
            // after the prefix label.
            holder.ticketgroup.text = "" + ticketGroup.prefixLabel + ".  " + setTextHTML(ticketGroup.labelTC.toString())



            // Besides the button, this sets the clickability and alpha of the fragment's root
            // view, so the root follows whichever row was bound last; after lockScreen every row
            // is disabled and the root drops to 0.5 alpha.
            if (ticketGroup.isEnable) {
                this@AIAQueueFragment.view!!.isClickable = true
                holder.ticketgroup.isEnabled = true
                this@AIAQueueFragment.view!!.alpha = 1f
            } else {
                this@AIAQueueFragment.view!!.isClickable = false
                holder.ticketgroup.isEnabled = false
                this@AIAQueueFragment.view!!.alpha = 0.5f
            }


            holder.ticketgroup.setOnClickListener {

                val time = System.currentTimeMillis()
                if(time - mLastClickTime < CLICK_TIME_INTERVAL){
                    Log.i("TEST","CANNOT_CLICK_YET")

                    return@setOnClickListener

                }
                // The screen locks before the dialog opens, so no second group or inquiry can
                // start. It is unlocked by the cancel callbacks, a failed print or phone request,
                // or the final print status.
                lockScreen()
                Log.i("OPENYOUR","TEST")
                groupNumber = ticketGroup.prefixID.toInt()
                mLastClickTime = time

                val queueRequest = QueueRequest()
                // The group's min value is both the people count and the key that picks the ticket
                // column.
                queueRequest.setPpl(ticketGroup.min.toString())
                queueRequest.ticketColumn = QueueConfig.getInstance().getTicketColumn(ticketGroup.min.toString().toInt())
                queueRequest.setSpecialRequestString("")
                queueRequest.setPostWebServiceListener(this@AIAQueueFragment)
                queueRequest.setAiAPrintWebServiceListener(this@AIAQueueFragment)
                // With printing on response, the print result comes back to this fragment through
                // onPrintSuccess or onPrintFail.
                queueRequest.isPrintOnResponse = true
                aiaQueuePresenter.showRoomSelectDialog(queueRequest)


            }
        }

        /**
         * Uses legacy-mode parsing on API 24 and later and the single-argument form on older
         * versions.
         */
        private fun setTextHTML(html: String): Spanned {
            val result: Spanned
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(html)
            }
            return result
        }

        override fun getItemCount(): Int {
            return ticketGroupList.size
        }

        inner class QueueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ticketgroup : Button = itemView.findViewById(R.id.button_ticket_group)
        }
    }
    /**
     * Adds 2 dp on every side, so neighbouring items sit 4 dp apart; at a density of 2.0, each 2
     * dp becomes 4 px.
     */
    inner class QueueItemDecorator : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect?.left = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2f,
                resources.displayMetrics
            ).toInt()
            outRect?.right = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2f,
                resources.displayMetrics
            ).toInt()
            outRect?.top = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2f,
                resources.displayMetrics
            ).toInt()
            outRect?.bottom = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2f,
                resources.displayMetrics
            ).toInt()
        }
    }
    /**
     * Labels are added in queueTypeList order, so a spinner position matches the list index. The
     * fragment is first set as the item listener, but the anonymous listener assigned afterwards
     * replaces it, so only the anonymous one runs.
     */
    private fun buildSpinner(activity: FragmentActivity) {
        var groupName = ArrayList<String>()
        if(QueueConfig.getInstance().queueTypeList!=null)
            if(QueueConfig.getInstance().queueTypeList.isNotEmpty()) {
                for(i in QueueConfig.getInstance().queueTypeList)
                    groupName.add(i.prefixLabel)
            }
        requireView().findViewById<Spinner>(R.id.spinner_queue_top).onItemSelectedListener = this@AIAQueueFragment
        val adapter_state = ArrayAdapter<String>(activity!!,R.layout.item_spinner,groupName)
        adapter_state.setDropDownViewResource(R.layout.item_spinner_dropdown)
        requireView().findViewById<Spinner>(R.id.spinner_queue_top).adapter = adapter_state
        requireView().findViewById<Spinner>(R.id.spinner_queue_top).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The raw position becomes the group sent with the next inquiry.
                searchTicketGroup = position
                }
    }
}


    /**
     * The panel update result is only logged here.
     */
    override fun onSuccess(resultFlag: Int) {
        try{
                println("success")
                Log.i("TEST","SUCCESS!!!")
        }catch(e:Exception){
            println("fail")
        }
    }

    /**
     * Failures are logged only when the host is MobileQueueActivity; the lock state stays as it
     * is.
     */
    override fun onFail() {
        if (this@AIAQueueFragment.activity != null && this@AIAQueueFragment.activity is MobileQueueActivity) {

            LogWriter.getInstance().appendErrorToLog(this@AIAQueueFragment.activity, getString(R.string.error_response_failed),true)

        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
    /**
     * Copies the returned print data into a Ticket and sends it to the printer with its token; the
     * outcome arrives later in onStatusChanged. Any exception here, such as missing print data,
     * unlocks the screen and shows the print-failure toast.
     */
    override fun onPrintSuccess(resultFlag: Int, result: InquiryTicket) {
        try{
            val ticket = Ticket()
            val printData = result.printData

            ticket.createDate = printData.date
            ticket.createTime = printData.time
            ticket.setNumOfPeople(printData.ppl.toString())
            ticket.prefix = printData.group.toString()
            ticket.ticketNumber = printData.ticketNo

            ticket.fullTicketNo = printData.fullTicketNo

            PrinterAdapter.shared.printTicket(printData.token, ticket, this@AIAQueueFragment)

        }catch(e:Exception){
            if (activity != null) {
                unlockScreen()
                CommonUtils.printToast(activity, "" + resources.getString(R.string.ST_PRINT_FAIL))
            }

        }
    }

    /**
     * Status may be reported off the main thread, so toasts and unlocking are posted to the UI
     * thread. Statuses other than success or error leave the screen locked.
     */
    override fun onStatusChanged(printJob: PrinterInstance.PrintJob) {
        val status = printJob.status
        when (status) {
            is PrinterInstance.PrintJobStatus.PrintSuccessful -> {
                if (activity == null) return
                activity!!.runOnUiThread {
                    CommonUtils.printToast(activity, resources.getString(R.string.ST_PRINT_SUCCESS))
                    unlockScreen()
                }
            }
            is PrinterInstance.PrintJobStatus.Error -> {
                if (activity == null) return
                activity!!.runOnUiThread {
                    // The printer's error code fills the format placeholder of the failure
                    // message.
                    CommonUtils.printToast(activity, String.format(resources.getString(R.string.ST_CLIENT_PRINT_FAIL), status.error.code))
                    unlockScreen()
                }
            }
            else -> {}
        }
    }

    override fun onPrintFail() {
        if (activity != null) {
            unlockScreen()
            CommonUtils.printToast(activity, "" + resources.getString(R.string.ST_PRINT_FAIL))
        }
    }

    /**
     * The status comes from the ticket data when it is present, otherwise from the response text.
     * When ticketData is null, reading its fullTicketNo throws, and the catch branch shows the
     * dialog with only the response status.
     */
    override fun onInquirySuccess(resultFlag: Int, result: InquiryTicket) {
        try{
            val ticket = Ticket()
            println("success")
            if(result.ticketData != null) {
                val ticketData = result.ticketData
                ticketStatus = ticketData.status.toString()
            }else{
                ticketStatus = result.response
            }
            if(result.printData != null){
                val printData = result.printData
                ticket.createDate = printData.date
                ticket.createTime = printData.time
                ticket.setNumOfPeople(printData.ppl.toString())
                ticket.prefix = printData.group.toString()
                ticket.ticketNumber = printData.ticketNo
                ticket.fullTicketNo = printData.fullTicketNo
                aiaQueuePresenter.showDialog(ticketStatus,result.ticketData.fullTicketNo,ticket,printData.token)

            }else{
                aiaQueuePresenter.showDialog(ticketStatus,result.ticketData.fullTicketNo,null,null)
            }

        }catch(e:Exception){
            println("fail")
            ticketStatus = result.response
            aiaQueuePresenter.showDialog(ticketStatus,null,null,null)
        }
    }

    /**
     * The inquiry path never locks the screen, so this only shows a toast.
     */
    override fun onInquiryFail() {
        CommonUtils.printToast(activity, "" + resources.getString(R.string.ST_PRINT_FAIL))
    }

    /**
     * Clears the ticket-number field on the UI thread once the inquiry dialog is acknowledged.
     */
    override fun onDialogButtonClick() {
        activity!!.runOnUiThread {
            val text = requireView().findViewById<EditText>(R.id.edittext_queue_top)
            text.text.clear()

        }
    }

    override fun onDialogCancelButtonClick() {
        unlockScreen()
    }

    override fun ontelInputCancelButtonClick() {
        unlockScreen()
    }
    /**
     * Holds the room-selected request between the confirm callback and onInputTelSuccess, which
     * reads it.
     */
    var queueRequestWithRoom=QueueRequest()
    override fun onDialogConfirmButtonClick(queueRequest: QueueRequest) {
        // The stored request must be in place before onInputTelSuccess runs, because that callback
        // either shows it in the phone dialog or sends it to be printed.
        aiaQueuePresenter.getTelInputStatus(groupNumber!!)
        queueRequestWithRoom = queueRequest

    }

    override fun onInputTelSuccess(resultFlag: Int, result: TelInputResult) {
        try{
            val sms = result.sms
            // Only text equal to "true", ignoring case, opens the phone dialog; any other value
            // sends the print request straight away.
            inputTelStatus = sms.toBoolean()

            if(inputTelStatus) {
                aiaQueuePresenter.showTelInputDialog(queueRequestWithRoom)
                lockScreen()
            }else{
                WebService.getInstance(activity).RequestPrintTicketWebServiceTask().execute(queueRequestWithRoom)
                lockScreen()
            }
        }catch(e:Exception){
            // A parse or dispatch exception unlocks the screen and reports the ticket-request
            // failure code.
            unlockScreen()
            if (activity != null) {
                CommonUtils.printToast(activity, resources.getString(R.string.ST_PRINT_FAIL) + " : " + AIAQueueClientFragment.ERROR_REQUEST_TICKET_FAILURE)
            }
        }
    }

    override fun onInputTelFail() {
        unlockScreen()
        CommonUtils.printToast(activity, resources.getString(R.string.ST_PRINT_FAIL) + " : " + AIAQueueClientFragment.ERROR_REQUEST_TICKET_FAILURE)
    }

    /**
     * Disables every group in the shared config, then refreshes the list through a Handler post on
     * the main looper. It also disables the spinner, the number field, the inquiry button and the
     * activity's update button. Calling it while already locked sets the same values again.
     */
    fun lockScreen() {
        val QC = QueueConfig.getInstance()
        for (group in QC.queueTypeList) {
            group.isEnable = false
        }
        if (activity != null) {
            activity!!.runOnUiThread{
                Handler().post {
                        // requireView throws if the view has been destroyed by the time this
                        // posted refresh runs.
                        requireView().findViewById<RecyclerView>(R.id.recyclerview_quene)!!.adapter!!.notifyDataSetChanged()
                    }
                requireView().findViewById<Spinner>(R.id.spinner_queue_top)!!.isEnabled = false
                requireView().findViewById<EditText>(R.id.edittext_queue_top)!!.isEnabled=false
                requireView().findViewById<Button>(R.id.button_queue_inquiry)!!.isEnabled=false

                MobileQueueActivity.updateButton?.updateButton(false)
            }
        }
    }

    /**
     * Reverses lockScreen: it re-enables every group and every control, including the activity's
     * update button.
     */
    fun unlockScreen() {
        val QC = QueueConfig.getInstance()
        for (group in QC.queueTypeList) {
            group.isEnable = true
        }
        if (activity != null) {
            activity!!.runOnUiThread{
                Handler().post {
                        requireView().findViewById<RecyclerView>(R.id.recyclerview_quene)!!.adapter!!.notifyDataSetChanged()
                    }
                requireView().findViewById<Spinner>(R.id.spinner_queue_top)!!.isEnabled = true
                requireView().findViewById<EditText>(R.id.edittext_queue_top)!!.isEnabled=true
                requireView().findViewById<Button>(R.id.button_queue_inquiry)!!.isEnabled=true

                MobileQueueActivity.updateButton?.updateButton(true)
            }
        }
    }
}
