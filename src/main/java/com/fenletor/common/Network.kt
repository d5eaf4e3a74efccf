/*
 * Defines two closed sets of types for network work: Task values name an operation, and Request
 * values carry that operation's parameters plus the listener to notify. Each Request subclass has
 * a Task of the same name, and NetworkRequestListener reports outcomes as a Task, so a result can
 * be matched to its kind of request. The listener is held through a WeakReference, so a pending
 * request does not keep it from being garbage collected, and code reporting a result must allow
 * get() to return null.
 */
package com.fenletor.common

import com.fenletor.usher.queue.Ticket
import java.lang.ref.WeakReference

sealed class Network {
    /**
     * Every task except Seated is a singleton object, since it only names the operation; Seated is
     * a class so each instance can carry the Ticket it concerns.
     */
    sealed class Task {
        object ReviewTickets : Task()
        object EditTicketStatus : Task()
        object UpdateNumberOfPeople : Task()
        object UpdateTelephoneNumber : Task()
        object UpdateCategory : Task()
        object UpdateSpecialRequest : Task()
        class Seated(val ticket: Ticket) : Task()
        object FetchBookingQuotaList : Task()
        object UpdateTableReservationStatus : Task()
        object AddBookingsQuota : Task()
        object UpdateBookingsQuota : Task()
        object BookingRequest : Task()
        object MarkBookingStatus : Task()
    }

    /**
     * Each subclass takes the listener directly and wraps it here, so callers never build the
     * WeakReference themselves.
     */
    sealed class Request(val listener: WeakReference<NetworkRequestListener>) {
        class ReviewTickets(listener: NetworkRequestListener) : Request(WeakReference(listener))
        /**
         * numberOfPeople and status are Strings, so nothing here checks that they hold valid
         * values.
         */
        class EditTicketStatus(
            val ticketNo: String,
            val ticketColumn: Int,
            val numberOfPeople: String,
            val status: String,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        class UpdateNumberOfPeople(
            val ticketNo: String,
            val ticketColumn: Int,
            val numberOfPeople: String,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        class UpdateTelephoneNumber(
            val ticketNo: String,
            val ticketColumn: Int,
            val telephoneNumber: String,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        class UpdateCategory(
            val ticketNo: String,
            val ticketColumn: Int,
            val category: String,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        class UpdateSpecialRequest(
            val ticketNo: String,
            val ticketColumn: Int,
            val specialRequest: String,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        class Seated(val ticket: Ticket, listener: NetworkRequestListener) : Request(WeakReference(listener))
        class FetchBookingQuotaList(listener: NetworkRequestListener) : Request(WeakReference(listener))
        class UpdateTableReservationStatus(
            val date: String,
            val period: String,
            val isFullyBooked: Boolean,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        /**
         * Each of label, unit, quota, min and max is an array, so one request can carry several
         * entries for a single date and period.
         */
        class AddBookingsQuota(
            val date: String,
            val period: String,
            val label: Array<String>,
            val unit: Array<String>,
            val quota: IntArray,
            val min: IntArray,
            val max: IntArray,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        class UpdateBookingsQuota(
            val id: Array<String>,
            val quota: IntArray,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        class BookingRequest(
            val id: String,
            val name: String,
            val title: String,
            val contactNumber: String,
            val numberOfPeople: String,
            val date: String,
            val specialRequests: String,
            val category: String,
            val memberLevel: String,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
        /**
         * status is a var, unlike every other request field, so it can be reassigned after the
         * request is built.
         */
        class MarkBookingStatus(
            val id: String,
            var status: String,
            listener: NetworkRequestListener
        ) : Request(WeakReference(listener))
    }
}
