/*
 * Supplies spinner rows for a list of strings, drawing the closed spinner with a custom layout
 * whose text uses the given font colour. The drop-down list uses the platform's simple item layout
 * instead, so fontColor applies only to the views built in getView.
 */
package com.fenletor.usher.booking

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.fenletor.usher.R

class BookingDetailSpinnerAdapter(context: Context, stringList: List<String>, val fontColor: Int) : ArrayAdapter<String>(context, R.layout.spinner_item_booking_detail, stringList) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses convertView when one is given. The colour and text are set on every call because
        // a recycled view may still hold an earlier row's values.
        val cell = convertView ?: LayoutInflater.from(context).inflate(R.layout.spinner_item_booking_detail, parent, false)
        val textView = cell.findViewById<View>(R.id.textView_booking_detail_time_slot_spinner_item) as TextView
        textView.setTextColor(fontColor)
        textView.text = getItem(position)
        return cell
    }
}
