/*
 * Extends Checkable with methods to add and remove listeners that are given the view and its new
 * checked state.
 */
package com.fenletor.usher.ui

import android.view.View
import android.widget.Checkable

interface RadioCheckable: Checkable {
    fun addOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener)
    fun removeOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener)

    interface OnCheckedChangeListener {
        fun onCheckedChanged(radioGroup: View, isChecked: Boolean)
    }
}
