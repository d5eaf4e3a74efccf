/*
 * Shows a phone-number keypad dialog that collects digits, a country code and a choice to submit,
 * skip or cancel for a queue ticket request. Each digit button appends to hiddenTelNumber, which
 * holds the real digits. The telephone field shows every digit but the newest as '*' unless the
 * eye toggle is selected, and the presenter is handed the text to hide later. Two buttons pick the
 * country code by moving a disabled spinner, and countryCode is shared by the digit limit,
 * validation and submit. newInstance must set queueRequest before onCreate, and onCreate must
 * build the presenter before any listener made in onCreateDialog runs.
 */
package com.fenletor.ui.telInput

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.fenletor.usher.R
import com.fenletor.usher.common.CommonUtils
import com.fenletor.usher.common.WebService
import com.fenletor.usher.model.QueueRequest
import com.fenletor.utils.DialogUtils

/**
 * Each access runs findViewById again on the receiver, so these work on whichever inflated root
 * they are called on.
 */
private val View.imageview_telephone_field: ImageView get() = findViewById(R.id.imageview_telephone_field)
private val View.telephone_field: TextView get() = findViewById(R.id.telephone_field)

class DialogPhoneFragment : DialogFragment(), AdapterView.OnItemSelectedListener, View.OnClickListener {

    // Unmasked digits typed so far; the telephone field may show asterisks instead.
    private var hiddenTelNumber: String = ""
    // Text of the selected spinner item, compared with getString values to pick the digit limit
    // and prefixed to the number on submit.
    private var countryCode: String = ""
    var telInputDialogListener: TelInputDialogListener? = null
    var queueRequest: QueueRequest? = null
    // Only true shows the status and title texts; null behaves like false.
    var showTelInputStatus: Boolean? = null
    // Assigned in onCreate after the target fragment is cast to the listener.
    lateinit var dialogPhonePresenter: DialogPhonePresenter


    var btnCN: Button? = null
    var btnHK: Button? = null
    var spinnerCountryCode: Spinner? = null

    // The index of each id is the value a digit button types, so tel_b0 to tel_b9 must stay at
    // positions 0 to 9; for example tel_b7 sits at index 7 and appends 7.
    internal var telButtonList =
            intArrayOf(R.id.tel_b0, R.id.tel_b1, R.id.tel_b2, R.id.tel_b3, R.id.tel_b4, R.id.tel_b5,
                    R.id.tel_b6, R.id.tel_b7, R.id.tel_b8, R.id.tel_b9, R.id.tel_breset,
                    R.id.tel_close, R.id.tel_bsubmit, R.id.tel_skip)
    // Spinner positions follow this order: 0 is the HK code and 1 the CN code, which
    // defaultBtnStatus and onClick rely on.
    internal var countryCodeList = arrayListOf<Int>(R.string.country_code_hk, R.string.country_code_cn)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog that the system recreated has lost its request.
        if (queueRequest == null) DialogUtils.closeWithoutRequest(this)

        try {
            // The target fragment must implement TelInputDialogListener; a failed cast is caught
            // and only printed.
            telInputDialogListener = targetFragment as TelInputDialogListener
            dialogPhonePresenter = DialogPhonePresenter(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        val view = activity!!.layoutInflater.inflate(R.layout.dialog_queue_phone_client, null)

        // Selected means the full number is shown. Any pending hide is cancelled first so it
        // cannot mask the field again after the switch.
        view.findViewById<ImageView>(R.id.imageview_telephone_field).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                dialogPhonePresenter.removeScheduledHideTelNumberHandlerCallback()

                if (view.imageview_telephone_field.isSelected) {
                    view.imageview_telephone_field.setImageResource(R.mipmap.ic_tel_input_hide)
                    dialogPhonePresenter.showorHideAllTel(false, hiddenTelNumber, view.telephone_field)
                    view.imageview_telephone_field.isSelected = false
                } else {
                    view.imageview_telephone_field.setImageResource(R.mipmap.ic_tel_input_show)
                    dialogPhonePresenter.showorHideAllTel(true, hiddenTelNumber, view.telephone_field)
                    view.imageview_telephone_field.isSelected = true
                }

            }
        })

        builder.setView(view)

        // Must run before init, because defaultBtnStatus reads item 0 from the adapter set here.
        buildSpinner(activity!!, view)

        init(view)
        return builder.create()
    }

    // The spinner's listener is replaced in buildSpinner by an anonymous one, so these callbacks
    // are not the ones that receive spinner events.
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {}

    override fun onNothingSelected(parent: AdapterView<*>?) {}


    fun init(view: View) {
        btnCN = view.findViewById(R.id.btn_tel_country_code_cn)
        btnHK = view.findViewById(R.id.btn_tel_country_code_hk)
        spinnerCountryCode = view.findViewById(R.id.spinner_tel_country_code)
        // The user cannot open the spinner; only the HK and CN buttons change its selection.
        spinnerCountryCode!!.isEnabled = false

        // All 14 ids, including reset, close, submit and skip, get their own listener that
        // branches on the button id.
        val length = telButtonList.size
        for (i in 0 until length) {
            val telbtn = view.findViewById<View>(telButtonList[i]) as Button
            telbtn.setOnClickListener(this.getTelClickListener(telbtn, view))
        }

        if (showTelInputStatus == true) {
            view.findViewById<TextView>(R.id.tel_input_status).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tel_input_status).text = getString(R.string.tel_input_status)
            view.findViewById<TextView>(R.id.tel_instructions_title).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tel_instructions_title).text = getString(R.string.tel_input_title)
        } else {
            view.findViewById<TextView>(R.id.tel_input_status).visibility = View.GONE
            view.findViewById<TextView>(R.id.tel_instructions_title).visibility = View.GONE
        }

        defaultBtnStatus(view)

        view.findViewById<Button>(R.id.btn_tel_country_code_cn).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_tel_country_code_hk).setOnClickListener(this)
    }

    // HK is the default: it is marked selected and made unclickable so pressing it again does
    // nothing, and countryCode takes spinner item 0.
    private fun defaultBtnStatus(view: View) {
        view.findViewById<Button>(R.id.btn_tel_country_code_cn).isSelected = false
        view.findViewById<Button>(R.id.btn_tel_country_code_hk).isSelected = true
        view.findViewById<Button>(R.id.btn_tel_country_code_cn).isClickable = true
        view.findViewById<Button>(R.id.btn_tel_country_code_hk).isClickable = false
        view.findViewById<Spinner>(R.id.spinner_tel_country_code).setSelection(0)
        countryCode = view.findViewById<Spinner>(R.id.spinner_tel_country_code).getItemAtPosition(0).toString()
    }

    private fun buildSpinner(activity: FragmentActivity, view: View) {

        var listOfItems = mutableListOf<String>()

        for (code in countryCodeList) {
            listOfItems.add(getString(code))
        }

        view.findViewById<Spinner>(R.id.spinner_tel_country_code)!!.onItemSelectedListener = this
        val spinnerCountry = ArrayAdapter(activity,
                R.layout.item_spinner_country_code,
                listOfItems)
        spinnerCountry.setDropDownViewResource(R.layout.item_spinner_dropdown)

        view.findViewById<Spinner>(R.id.spinner_tel_country_code)!!.adapter = spinnerCountry

        view.findViewById<Spinner>(R.id.spinner_tel_country_code)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Fires after the buttons call setSelection and writes the same value they already
                // stored.
                countryCode = listOfItems[position]
                Log.i("COUNTRYCODE", countryCode)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

    }

    // Captures the button and the dialog root view, so the branches can update the field without
    // further lookups on the dialog.
    internal fun getTelClickListener(button: Button, view: View): View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (button.id == R.id.tel_breset) { // RESET
                if (hiddenTelNumber.isNotEmpty()) {
                    // Drops the last real digit; nothing happens when no digits have been typed.
                    hiddenTelNumber = hiddenTelNumber.substring(0, hiddenTelNumber.length - 1)
                    if (!view.imageview_telephone_field.isSelected) {
                        dialogPhonePresenter.scheduleHideTelNumber(hiddenTelNumber, view.telephone_field)
                    }

                    // Cuts the last two shown characters and appends the new last digit. Masked
                    // "***4" for 1234 becomes "**3"; shown in full, "1234" becomes "123"; when no
                    // digits remain the field is emptied.
                    val tempTelNumber = if (hiddenTelNumber.isEmpty())
                        ""
                    else
                        view.telephone_field.text.toString()
                                .substring(0, view.telephone_field.text.toString().length - 2) +
                                hiddenTelNumber[hiddenTelNumber.length - 1]
                    view.telephone_field.setText(tempTelNumber)
                }
            } else if (button.id == R.id.tel_bsubmit) { // SUBMIT
                dialogPhonePresenter.removeScheduledHideTelNumberHandlerCallback()

                // An invalid number only shows a toast and keeps the dialog open; a valid one with
                // a null queueRequest does nothing.
                if (dialogPhonePresenter.validateTel(countryCode, hiddenTelNumber)) {
                    if (queueRequest != null) {
                        dialogPhonePresenter.disableWholeScreen(telButtonList, view)

                        queueRequest!!.tel =
                                countryCode.replace("+", "") + hiddenTelNumber
                        // The print request is started before dismiss, so it does not depend on
                        // the dialog staying open.
                        WebService.getInstance(activity).RequestPrintTicketWebServiceTask().execute(queueRequest)
                        dismiss()
                    }
                } else
                    CommonUtils.printToast(activity, resources.getString(R.string.validation_incorrect_tel_no))
            } else if (button.id == R.id.tel_skip) { // Skip
                dialogPhonePresenter.removeScheduledHideTelNumberHandlerCallback()
                if (queueRequest != null) {
                    dialogPhonePresenter.disableWholeScreen(telButtonList, view)
                    // Skip does no validation and sends only the typed digits, without a country
                    // code; this may be an empty string.
                    queueRequest!!.tel = hiddenTelNumber
                    WebService.getInstance(activity).RequestPrintTicketWebServiceTask().execute(queueRequest)
                    dismiss()
                }
            } else if (button.id == R.id.tel_close) { // Cancel
                dialogPhonePresenter.removeScheduledHideTelNumberHandlerCallback()
                // Notifies the target fragment before the dialog is dismissed.
                telInputDialogListener!!.ontelInputCancelButtonClick()
                dismiss()
            } else {
                // The displayed text has one character per digit, so this caps HK numbers at 8
                // digits and CN numbers at 11; any other code has no cap.
                if ((countryCode == getString(R.string.country_code_hk) && view.telephone_field.text.toString().length >= 8)
                        || (countryCode == getString(R.string.country_code_cn) && view.telephone_field.text.toString().length >= 11))
                    return

                // For digit buttons the list index equals the digit, so "12" followed by tel_b5
                // becomes "125".
                hiddenTelNumber = hiddenTelNumber + getTelephoneButtonPosition(button.id)
                val curentLength = hiddenTelNumber.length

                val tempTelNumber: String
                if (view.imageview_telephone_field.isSelected) {
                    view.telephone_field.setText(hiddenTelNumber)
                } else {
                    // All but the newest digit are masked: hidden "123" shows "**3", and a single
                    // digit is shown as typed.
                    if (curentLength > 1) {
                        var hideText = ""
                        for (i in 0 until curentLength - 1) {
                            hideText = "$hideText*"
                        }
                        tempTelNumber = hideText + getTelephoneButtonPosition(button.id)
                    } else {
                        tempTelNumber = hiddenTelNumber
                    }
                    view.telephone_field.setText(tempTelNumber)
                    // The masked text, not the real digits, is passed on for the scheduled hide.
                    dialogPhonePresenter.scheduleHideTelNumber(tempTelNumber, view.telephone_field)
                }
            }
        }
    }

    // Linear search that returns the id's index in telButtonList, or -1 when the id is not listed.
    private fun getTelephoneButtonPosition(value: Int): Int {
        for (i in telButtonList.indices) {
            if (telButtonList[i] == value)
                return i
        }
        return -1
    }

    // Implemented by the target fragment, which is told when the user cancels.
    interface TelInputDialogListener {
        fun ontelInputCancelButtonClick()
    }

    // The chosen country button becomes selected and unclickable while the other is re-enabled; CN
    // moves the spinner to position 1 and HK to position 0, and countryCode is read straight from
    // that position.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btn_tel_country_code_cn -> {

                btnCN!!.isSelected = true
                btnHK!!.isSelected = false
                btnCN!!.isClickable = false
                btnHK!!.isClickable = true

                spinnerCountryCode!!.setSelection(1)
                countryCode = spinnerCountryCode!!.getItemAtPosition(1).toString()
            }
            R.id.btn_tel_country_code_hk -> {

                btnHK!!.isSelected = true
                btnCN!!.isSelected = false
                btnCN!!.isClickable = true
                btnHK!!.isClickable = false


                spinnerCountryCode!!.setSelection(0)
                countryCode = spinnerCountryCode!!.getItemAtPosition(0).toString()
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(queueRequest: QueueRequest, showTelInput: Boolean) = DialogPhoneFragment().apply {
            this.queueRequest = queueRequest
            this.showTelInputStatus = showTelInput
        }
    }

}
