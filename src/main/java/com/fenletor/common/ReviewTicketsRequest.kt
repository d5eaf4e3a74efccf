/*
 * Holds only the listener that a ticket-review call reports its outcome to.
 */
package com.fenletor.common

class ReviewTicketsRequest(
    val webServiceListener: WebServiceListener
)
