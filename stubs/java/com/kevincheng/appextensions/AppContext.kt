// Stand-in for the com.kevincheng appextensions library (not served by any registry): how the
// stand-ins reach the application context. The app never hands the library a context, so the
// running process's Application is read from android.app.ActivityThread by reflection.
package com.kevincheng.appextensions

import android.app.Application
import android.content.Context

internal val applicationContext: Context
    get() {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application?
        return application?.applicationContext ?: throw IllegalStateException("No application is running")
    }
