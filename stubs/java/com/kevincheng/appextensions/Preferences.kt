// Stand-in for com.kevincheng.appextensions.Preferences (the com.kevincheng appextensions library,
// not served by any registry): reads the default SharedPreferences with a key and a default that
// are both given as resource ids.
package com.kevincheng.appextensions

import android.preference.PreferenceManager
import androidx.annotation.BoolRes
import androidx.annotation.StringRes

class Preferences {
    companion object {
        fun getString(@StringRes key: Int, @StringRes def: Int): String {
            val context = applicationContext
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(key), null) ?: context.getString(def)
        }

        fun getBoolean(@StringRes key: Int, @BoolRes def: Int): Boolean {
            val context = applicationContext
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(key), context.resources.getBoolean(def))
        }
    }
}
