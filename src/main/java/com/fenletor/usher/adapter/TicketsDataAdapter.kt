/*
 * Binds a list of queue tickets to fixed-height RecyclerView rows, colored by called state or by
 * ticket group, with optional icons for special requests, remote queuing and IVRS status. The
 * constructor works out one row height so that numberOfTicketPerPage rows plus their separators
 * fill recyclerViewHeight. It also maps each active special-request index to an ImageView id. Each
 * TicketViewHolder resolves those ids once, and onBindViewHolder re-adds only the icons a ticket
 * asks for, tinted for its theme. Taps go to a weakly held CallbackListener, and setDataSet swaps
 * the list that getItem and getItemCount read.
 */
package com.fenletor.usher.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.usher.R
import com.fenletor.usher.common.QueueConfig
import com.fenletor.usher.common.QueueCustomization
import com.fenletor.usher.queue.Ticket
import java.lang.ref.WeakReference
import kotlin.math.floor

/**
 * queueConfig and queueCustomization are kept for binding; the other parameters are consumed while
 * the adapter is constructed.
 */
class TicketsDataAdapter(
    context: Context,
    callbackListener: CallbackListener,
    recyclerViewHeight: Int,
    initialDataSet: List<Ticket>,
    specialRequestsActiveIndex: IntArray,
    numberOfTicketPerPage: Int,
    private val queueConfig: QueueConfig,
    private val queueCustomization: QueueCustomization
)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the Ticket object that was bound to the tapped row.
     */
    interface CallbackListener {
        fun onClick(ticket: Ticket)
    }

    /**
     * Looks up every row view once at creation, so binding never searches the view tree again; the
     * incoming map goes from special-request index to view id.
     */
    class TicketViewHolder(view: View, specialRequestIndexMap: Map<Int, Int>) : RecyclerView.ViewHolder(view) {
        val pos: TextView = view.findViewById(R.id.ticket_pos)
        val no: TextView = view.findViewById(R.id.ticket_no)
        val tel: TextView = view.findViewById(R.id.ticket_tel)
        val ppl: TextView = view.findViewById(R.id.ticket_ppl)
        val time: TextView = view.findViewById(R.id.ticket_time)
        val statusLayout: LinearLayout = view.findViewById(R.id.ticket_history)
        val statusLabel: TextView = view.findViewById(R.id.ticket_history_label)
        val statusTime: TextView = view.findViewById(R.id.ticket_history_time)
        val member: TextView = view.findViewById(R.id.ticket_member)

        // specialRequestIndex to ImageView
        val bookingSpecialRequestLayout: LinearLayout = view.findViewById(R.id.column_special_request)
        /**
         * Built while the ImageViews are still children of bookingSpecialRequestLayout;
         * onCreateViewHolder detaches them afterwards, so this map is the only way binding can
         * reach them again.
         */
        val specialRequestIndexMap: Map<Int, ImageView> = specialRequestIndexMap
            .mapValues { (_, imageViewId) ->
                bookingSpecialRequestLayout.findViewById(imageViewId)
            }

        val mobile: ImageView = view.findViewById(R.id.ticket_mobile)
        val ivrsStatus: ImageView = view.findViewById(R.id.ticket_ivrs_status)
        val counter: TextView = view.findViewById(R.id.ticket_counter)
        val createdDate: TextView = view.findViewById(R.id.ticket_time_label)
    }

    /**
     * Held weakly so the adapter does not keep the listener alive; once it is collected, taps are
     * ignored.
     */
    private val callbackListenerWeakReference: WeakReference<CallbackListener> =
        WeakReference(callbackListener)
    /**
     * Replaced wholesale by setDataSet and never modified in place here.
     */
    private var tickets: List<Ticket> = initialDataSet
    /**
     * Only indices listed in specialRequestsActiveIndex get an entry, so a ticket's other
     * special-request indices are never shown.
     */
    private val specialRequestIndexMap = HashMap<Int, Int>()
    /**
     * Worked example: a height of 1000 px, a 4 px separator and 6 tickets per page give
     * floor((1000 - 4 * 6) / 6.0) = floor(162.67) = 162. The separator is truncated to whole
     * pixels before multiplying, and numberOfTicketPerPage must be positive for a usable height.
     */
    private val ticketViewHolderHeight: Int
    private val remoteQueuingIcon = context.resources.getDrawable(R.drawable.icon_mobile_app)
    private val remoteQueuingCanceledIcon = context.resources.getDrawable(R.drawable.icon_mobile_cancel)
    private val ivrsPendingIcon = context.resources.getDrawable(R.drawable.icon_ivrs_pending)
    private val ivrsHoldIcon = context.resources.getDrawable(R.drawable.icon_ivrs_hold)
    private val ivrsAnswerIcon = context.resources.getDrawable(R.drawable.icon_ivrs_answer)
    private val ivrsFailedIcon = context.resources.getDrawable(R.drawable.icon_ivrs_failed)
    /**
     * Appended directly after the ticket's numOfPeople, so "4" becomes "4" followed by this unit
     * with no separator added here.
     */
    private val peopleUnit = context.getString(R.string.people)
    private val seatedText = context.getString(R.string.status_seated)
    private val skippedText = context.getString(R.string.status_skipped)

    init {
        // Position in this array is the special-request index, so each value in
        // specialRequestsActiveIndex must be from 0 to 14 or the lookup below throws
        // ArrayIndexOutOfBoundsException.
        val specialRequestIndexIdArray = arrayOf(
            R.id.imageView_ticket_special_request_0,
            R.id.imageView_ticket_special_request_1,
            R.id.imageView_ticket_special_request_2,
            R.id.imageView_ticket_special_request_3,
            R.id.imageView_ticket_special_request_4,
            R.id.imageView_ticket_special_request_5,
            R.id.imageView_ticket_special_request_6,
            R.id.imageView_ticket_special_request_7,
            R.id.imageView_ticket_special_request_8,
            R.id.imageView_ticket_special_request_9,
            R.id.imageView_ticket_special_request_10,
            R.id.imageView_ticket_special_request_11,
            R.id.imageView_ticket_special_request_12,
            R.id.imageView_ticket_special_request_13,
            R.id.imageView_ticket_special_request_14,
        )
        // Duplicate active indices just overwrite the same entry.
        specialRequestsActiveIndex.forEach {
            specialRequestIndexMap[it] = specialRequestIndexIdArray[it]
        }

        // item height = (recycler view height - item separator sizes) / number of tickets in a page
        ticketViewHolderHeight = floor(
            (recyclerViewHeight - context.resources.getDimension(R.dimen.ticket_seperator_size).toInt() * numberOfTicketPerPage) / numberOfTicketPerPage.toDouble()
        ).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.adapter_ticket, parent, false)

        // Replaces the inflated layout params with a full-width row of the computed height, so one
        // page shows exactly numberOfTicketPerPage rows.
        itemView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            ticketViewHolderHeight
        )

        // The holder builds its icon map first and only then is the container emptied, leaving the
        // special-request ImageViews detached until a bind adds back the ones a ticket needs; in
        // the reverse order findViewById would not find them.
        return TicketViewHolder(itemView, specialRequestIndexMap)
            .apply {
                bookingSpecialRequestLayout.removeAllViews()
            }
    }

    override fun getItemCount(): Int {
        return tickets.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Out-of-range positions give null, and the whole bind is then skipped.
        val ticket = getItem(position)

        ticket?.let {
            if (holder is TicketViewHolder) {
                val group = it.group

                // Called tickets use one shared palette, others take background and font from the
                // entries for their group; Color.parseColor throws IllegalArgumentException for an
                // unparseable color string.
                if (it.isTicketCalled) {
                    holder.itemView.setBackgroundColor(Color.parseColor(queueCustomization.menuItemCalledBG))

                    holder.pos.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.no.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.tel.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.ppl.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.createdDate.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.time.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.statusLabel.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.statusTime.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.member.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                    holder.counter.setTextColor(Color.parseColor(queueCustomization.menuItemCalledFont))
                } else {
                    holder.itemView.setBackgroundColor(Color.parseColor(queueCustomization.queueGroupBG[group]))

                    holder.pos.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.no.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.tel.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.ppl.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.createdDate.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.time.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.statusLabel.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.statusTime.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.member.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                    holder.counter.setTextColor(Color.parseColor(queueCustomization.queueGroupFont[group]))
                }

                holder.pos.text = it.index.toString()
                holder.no.text = it.fullTicketNo
                if (Regex("ngauKee").matches("stable")) {
                    holder.tel.text = queueConfig.getTicketLabel(it.numOfPeople.toInt()) + "\t\t" + it.tel
                    holder.ppl.visibility = View.GONE
                } else {
                    // INVISIBLE, unlike GONE, keeps the phone column's space, so rows without a
                    // number stay aligned with the others.
                    if (it.tel.isNotEmpty()) {
                        holder.tel.text = it.tel
                        holder.tel.visibility = View.VISIBLE
                    } else {
                        holder.tel.visibility = View.INVISIBLE
                    }
                    holder.ppl.text = it.numOfPeople + peopleUnit
                }
                holder.time.text = it.createTime

                // Each optional field is explicitly shown or hidden on every bind because recycled
                // rows would otherwise keep the previous ticket's state.
                if (!it.memberId.isNullOrEmpty()) {
                    holder.member.visibility = View.VISIBLE

                    holder.member.text = it.memberId
                } else {
                    holder.member.visibility = View.GONE
                }

                // A set seatedTime marks a finished ticket; isTicketSeated then picks the seated
                // or skipped label, both shown with that time.
                if (!it.seatedTime.isNullOrEmpty()) {
                    holder.statusLayout.visibility = View.VISIBLE

                    holder.statusTime.text = it.seatedTime
                    holder.statusLabel.text = if (it.isTicketSeated) {
                        seatedText
                    } else {
                        skippedText
                    }
                } else {
                    holder.statusLayout.visibility = View.GONE
                }

                // Uses the same called-or-group choice as the colors above, so icon tints match
                // the row palette.
                val isDarkTheme = if (it.isTicketCalled) {
                    queueCustomization.menuItemCalledThemeDark
                } else {
                    queueCustomization.queueGroupThemeDark[group]
                }

                // MULTIPLY with white leaves an icon's colors as drawn, while black turns its
                // opaque pixels black; dark-theme palettes get black.
                val specialRequestImageColorFilter: Int = when (isDarkTheme) {
                    true -> Color.BLACK
                    false -> Color.WHITE
                }
                // specialRequests is a comma list such as "3,0,3", giving [3, 0, 3]; a non-numeric
                // piece, including one with a space such as " 0", throws NumberFormatException.
                val specialRequestIndexList: List<Int> = if (it.specialRequests.isNotEmpty()) {
                    it.specialRequests.split(",").map { index -> index.toInt() }
                } else {
                    listOf()
                }

                // populate special request icon
                holder.bookingSpecialRequestLayout.removeAllViews()
                // distinct is needed because each index owns a single ImageView, and adding a view
                // that already has a parent throws IllegalStateException; "3,0,3" adds icon 3 then
                // icon 0, and indices missing from the map are skipped.
                specialRequestIndexList.distinct().forEach { specialRequestIndex ->
                    holder.specialRequestIndexMap[specialRequestIndex]?.let { imageView ->
                        imageView.setColorFilter(specialRequestImageColorFilter, PorterDuff.Mode.MULTIPLY)
                        holder.bookingSpecialRequestLayout.addView(imageView)
                    }
                }

                // updating remote queuing icon status
                if (it.onlineId != -1) {
                    // Reached for any onlineId other than -1; isCancel then chooses the cancelled
                    // icon over the normal one.
                    holder.mobile.visibility = View.VISIBLE
                    // a mutated copy keeps the color filter off the shared drawable
                    holder.mobile.setImageDrawable((if (it.isCancel) {
                        remoteQueuingCanceledIcon
                    } else {
                        remoteQueuingIcon
                    }).constantState?.newDrawable()?.mutate())
                    holder.mobile.setColorFilter(specialRequestImageColorFilter, PorterDuff.Mode.MULTIPLY)
                } else {
                    holder.mobile.visibility = View.INVISIBLE
                }

                // An ivrsStatus of -1 hides the icon while keeping its space.
                if (it.ivrsStatus != -1) {
                    // Only statuses from 0 to 3 reach the lookup, which matches them against the
                    // Ticket IVRS constants.
                    if (it.ivrsStatus in 0..3) {
                        val newDrawable = when (it.ivrsStatus) {
                            Ticket.IVRS_PENDING -> ivrsPendingIcon
                            Ticket.IVRS_HOLD -> ivrsHoldIcon
                            Ticket.IVRS_ANSWER -> ivrsAnswerIcon
                            Ticket.IVRS_FAILED -> ivrsFailedIcon
                            else -> throw IllegalArgumentException()
                        }

                        holder.ivrsStatus.visibility = View.VISIBLE
                        // a mutated copy keeps the color filter off the shared drawable
                        holder.ivrsStatus.setImageDrawable(newDrawable.constantState?.newDrawable()?.mutate())
                        holder.ivrsStatus.setColorFilter(specialRequestImageColorFilter, PorterDuff.Mode.MULTIPLY)
                    }
                } else {
                    holder.ivrsStatus.visibility = View.INVISIBLE
                }

                // An empty counter is removed with GONE, so it takes no space.
                if (it.counter.isNotEmpty()) {
                    holder.counter.visibility = View.VISIBLE

                    holder.counter.text = it.counter
                } else {
                    holder.counter.visibility = View.GONE
                }

                // The listener is fetched at tap time, and the lambda captures the Ticket bound
                // here, so each rebind replaces it with the new ticket.
                holder.itemView.setOnClickListener { _ ->
                    callbackListenerWeakReference.get()?.onClick(it)
                }
            }
        }
    }

    fun getItem(position: Int): Ticket? {
        // Returns null for a negative or too-large position or an empty list, rather than
        // throwing.
        return if (position >= 0 && tickets.isNotEmpty() && position < tickets.size) tickets[position] else null
    }

    /**
     * Only swaps the list reference; nothing here notifies RecyclerView, so the caller must call a
     * notify method before rows redraw.
     */
    fun setDataSet(dataSet: List<Ticket>) {
        this.tickets = dataSet
    }
}
