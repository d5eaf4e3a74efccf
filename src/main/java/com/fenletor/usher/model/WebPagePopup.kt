/*
 * Pairs a popup window's width and height with two WebPage settings.
 */
package com.fenletor.usher.model

data class WebPagePopup(
    val windowWidth: Int,
    val windowHeight: Int,
    val linkTableAfterSeated: WebPage,
    val tablePlan: WebPage
)
