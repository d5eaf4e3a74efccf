package com.fenletor.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Helpers for Java callers (static through @JvmStatic) and Kotlin callers alike.
 */
object Kotlin {

    /** The colour with its alpha multiplied by factor, e.g. opaque red and 0.5f give half-transparent red. */
    @JvmStatic
    fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = Math.round(Color.alpha(color) * factor)
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    /** Hides the soft keyboard of the activity behind the context; does nothing for no activity. */
    @JvmStatic
    fun dismissKeyboard(context: Context?) {
        var base = context
        while (base !is Activity && base is ContextWrapper) {
            base = base.baseContext
        }
        val activity = base as? Activity ?: return
        val view = activity.currentFocus ?: activity.window.decorView
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Sets the view's padding, each side given in dp. */
    @JvmStatic
    fun setPaddingInDP(view: View, context: Context, left: Int, top: Int, right: Int, bottom: Int) {
        val metrics = context.resources.displayMetrics
        fun px(dp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
        view.setPadding(px(left), px(top), px(right), px(bottom))
    }

    /** The role's name for a printFrom/soundFrom code ("U" gives "Usher"); an unknown code is shown as it is. */
    @JvmStatic
    fun getGoQueueRoleNameBy(code: String?): String {
        return GoQueueRole.values().firstOrNull { it.value.equals(code, ignoreCase = true) }?.name ?: code.orEmpty()
    }
}

fun adjustAlpha(color: Int, factor: Float): Int = Kotlin.adjustAlpha(color, factor)
