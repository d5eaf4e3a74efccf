/*
 * Pairs a ticket's number and column with new special-request text and a listener.
 */
package com.fenletor.common

class UpdateSpecialRequestRequest(
    val ticketNo: String,
    val ticketColumn: Int,
    val specialRequest: String,
    val webServiceListener: WebServiceListener
)
