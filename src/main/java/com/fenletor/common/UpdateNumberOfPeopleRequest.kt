/*
 * Pairs a ticket's number and column with a new headcount, held as text.
 */
package com.fenletor.common

class UpdateNumberOfPeopleRequest(
    val ticketNo: String,
    val ticketColumn: Int,
    val numberOfPeople: String,
    val webServiceListener: WebServiceListener
)
