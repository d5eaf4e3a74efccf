/*
 * Implemented by views that accept corner radii as an array of floats.
 */
package com.fenletor.common.ui

interface CornerRadiusSupporter {
    fun setCornerRadius(radii: Array<Float>)
}
