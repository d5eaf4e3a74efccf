/*
 * A fixed set of singleton tags, one per request kind, that lets a listener tell which call
 * finished. Because the class is sealed, a `when` over these tags needs no `else` branch.
 */
package com.fenletor.common

sealed class WebServiceTask {
    object ReviewTicketsRequest : WebServiceTask()
    object EditTicketStatusRequest : WebServiceTask()
    object UpdateNumberOfPeopleRequest : WebServiceTask()
    object UpdateTelephoneNumberRequest : WebServiceTask()
    object UpdateCategoryRequest : WebServiceTask()
    object UpdateSpecialRequestRequest : WebServiceTask()
}
