/*
 * Pairs a ticket's number and column with its new category and result listener.
 */
package com.fenletor.common

class UpdateCategoryRequest(
    val ticketNo: String,
    val ticketColumn: Int,
    val category: String,
    val webServiceListener: WebServiceListener
)
