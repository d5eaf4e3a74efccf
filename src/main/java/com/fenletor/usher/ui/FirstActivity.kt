/*
 * Shows a first-run screen for choosing between usher and client mode, and moves straight on when
 * a mode is already saved. onCreate locks the orientation and checks ten runtime permissions,
 * which sets the shared permission flag. onRequestPermissionsResult then updates that flag from
 * the user's answer. On each onResume, isFirstLaunch hands off to CommonUtils.switchLaunchActivity
 * only when the flag is true and a mode is saved. Otherwise doFirstLaunch wires the two mode
 * panels: a tap saves the chosen mode and hands off, or asks for the permissions again if the flag
 * is false.
 */
package com.fenletor.usher.ui

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.kevincheng.deviceextensions.Device
import com.fenletor.common.GoQueueApplication
import com.fenletor.common.Utils
import com.fenletor.usher.R
import com.fenletor.usher.common.CommonUtils
import com.fenletor.usher.common.ConfigManager
import java.io.File

class FirstActivity : FragmentActivity() {
    /**
     * Created on first access, which happens in isFirstLaunch during onResume, after onCreate has
     * run.
     */
    val configManager: ConfigManager by lazy { ConfigManager.getInstance(this) }

    /**
     * True only once every requested permission is held. It gates both the automatic routing and
     * the mode panels.
     */
    var permission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full screen is applied only when Device.isRooted() returns false. onWindowFocusChanged
        // repeats this on every focus change, such as after a dialog closes.
        if(!Device.isRooted()) {
            Utils.setStickFullScreen(this@FirstActivity.window.decorView)
        }

        //Lock to the current orientation
        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            // Any orientation other than landscape, including an undefined one, is locked to
            // portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_first)
        // This runs before the first onResume, so if everything is already granted, the flag is
        // true when isFirstLaunch first reads it.
        requestPermissionForExternalStorage()
    }

    override fun onResume() {
        super.onResume()
        isFirstLaunch()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(!Device.isRooted()) {
            Utils.setStickFullScreen(this@FirstActivity.window.decorView)
        }
    }

    fun requestPermissionForExternalStorage() {
        // Permission for Android 6+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If even one of the ten permissions is missing, all ten are requested together with
            // request code 1.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_WIFI_STATE
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_NETWORK_STATE
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CHANGE_WIFI_STATE
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WAKE_LOCK
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val permissionRequested = arrayOf(
                    Manifest.permission.INTERNET,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WAKE_LOCK
                )
                ActivityCompat.requestPermissions(this, permissionRequested, 1)
                // Returns without setting the flag, so it stays false until the user answers.
                return
            }
        }
        // Reached when all ten permissions are held, or on versions below M, where the runtime
        // check is skipped.
        permission = true
    }

    fun isFirstLaunch() {
        // Example: with the flag true and a saved client mode, it hands off at once. With the flag
        // false, the chooser is shown even if a mode is saved, because the saved mode is not read
        // in that case.
        if(permission) {
            if(configManager.isUsherMode() || configManager.isClientMode()){
                CommonUtils.switchLaunchActivity(this@FirstActivity)
            } else {
                doFirstLaunch()
            }
        } else {
            doFirstLaunch()
        }
    }

    fun doFirstLaunch() {
        // The folders are prepared before IMAGE_MAIN_DIR is checked. If that file exists but
        // cannot be decoded, the bitmap is null and the logo view is cleared.
        configManager.initProjectFolders()
        if(File(ConfigManager.IMAGE_MAIN_DIR).exists()) {
            val bitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_MAIN_DIR)
            findViewById<ImageView>(R.id.imageview_first_logo).setImageBitmap(bitmap)
        }

        // Both panels share one editor. Each tap writes the mode and commits it synchronously
        // before the logger is rebuilt and the hand-off happens. This method runs on every resume
        // without a saved mode, so the listeners are replaced each time.
        val edit: SharedPreferences.Editor = configManager.getConfigPref().edit()
        this.findViewById<ConstraintLayout>(R.id.layout_first_usher).setOnClickListener(
            object:View.OnClickListener{
                override fun onClick(view: View?) {
                    if (permission){
                        edit.putString(getString(R.string.pref_mode), getString(R.string.mode_value_usher))
                        edit.commit()
                        GoQueueApplication.rebuildLogger()
                        CommonUtils.switchLaunchActivity(this@FirstActivity)
                    } else {
                        // Without the flag, a tap asks for permissions again and saves nothing.
                        requestPermissionForExternalStorage()
                    }

                }
            }
        )
        this.findViewById<ConstraintLayout>(R.id.layout_first_client).setOnClickListener(
            object:View.OnClickListener{
                override fun onClick(view: View?) {
                    if (permission){
                        edit.putString(getString(R.string.pref_mode), getString(R.string.mode_value_client))
                        edit.commit()
                        GoQueueApplication.rebuildLogger()
                        CommonUtils.switchLaunchActivity(this@FirstActivity)
                    } else {
                        requestPermissionForExternalStorage()
                    }
                }
            }
        )
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The flag is reset first, so an empty result array leaves it false. The loop stops at the
        // first refusal: [granted, denied, granted] ends as false after the second entry.
        permission = false
        for (result in grantResults) {
            permission = (result == PackageManager.PERMISSION_GRANTED)
            if (!permission)
                break
        }
        if (!permission) {
            // On any refusal, the dialog's callback opens this package's system details screen,
            // where the permissions can be enabled.
            CommonUtils.openDialog(this,
                "Permission Denied",
                "Please enable permission to continue.",
                false,
                { _, _ ->
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
                            "package", packageName, null
                        )
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }, true)
        }

    }

}
