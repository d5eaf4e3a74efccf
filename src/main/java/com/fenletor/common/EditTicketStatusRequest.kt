/*
 * Carries a ticket's number, column, headcount and new status, plus the listener that gets the
 * result.
 */
package com.fenletor.common

class EditTicketStatusRequest(
    val ticketNo: String,
    val ticketColumn: Int,
    val numberOfPeople: String,
    val status: String,
    val webServiceListener: WebServiceListener
)
