/*
 * Holds a web page string and whether that page is enabled.
 */
package com.fenletor.usher.model

data class WebPage(
    val isEnable: Boolean,
    val webPage: String
)
