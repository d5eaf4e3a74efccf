// Stand-in for com.kevincheng.deviceextensions.Device (the com.kevincheng deviceextensions library,
// not served by any registry): root detection by the su binary, and a reboot that this stand-in
// cannot perform.
package com.kevincheng.deviceextensions

import java.io.File

class Device {
    companion object {
        private val suPaths = arrayOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su"
        )

        /** True when an su binary is present. */
        fun isRooted(): Boolean = suPaths.any { File(it).exists() }

        /** Whether the device was rebooted: this stand-in never reboots, so always false. */
        fun reboot(): Boolean = false
    }
}
