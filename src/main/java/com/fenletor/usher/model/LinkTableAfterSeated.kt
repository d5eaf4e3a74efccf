/*
 * Immutable value holding an enable flag, a web page string and integer window width and height.
 */
package com.fenletor.usher.model

data class LinkTableAfterSeated(
    val isEnable: Boolean,
    val webPage: String,
    val windowWidth: Int,
    val windowHeight: Int
)
