/*
 * Pairs a ticket's number and column with a new telephone number and listener.
 */
package com.fenletor.common

class UpdateTelephoneNumberRequest(
    val ticketNo: String,
    val ticketColumn: Int,
    val telephoneNumber: String,
    val webServiceListener: WebServiceListener
)
