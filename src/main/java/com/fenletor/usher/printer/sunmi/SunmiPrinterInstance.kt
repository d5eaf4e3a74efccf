/*
 * Holds one process-wide connection to the printer's bound service and forwards print commands to
 * it. binding stores a Context, then starts and binds the service; the ServiceConnection sets or
 * clears the shared service reference and, after a disconnect, schedules a rebind. Each command
 * method acts only while that reference is set and otherwise does nothing, so calls made before
 * the connection arrives are dropped. The class itself enforces no order among initPrinter, the
 * buffer methods and the print methods.
 */
package com.fenletor.usher.printer.sunmi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiPrinterInstance private constructor(){

    private  val SERVICE_PACKAGE:String = "woyou.aidlservice.jiuiv5"
    private val SERVICE_ACTION:String = "woyou.aidlservice.jiuiv5.IWoyouService"

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; every command method
     * checks it first.
     */
    private var _woyouService: IWoyouService? = null
    /**
     * Kept so that connectPrinterService can rebind after a disconnect without the caller
     * supplying a new Context.
     */
    private var _context: Context? = null

    companion object {
        /**
         * Created on first access under a lock, so all callers share one connection state.
         */
        val shared: SunmiPrinterInstance by lazy(
            mode = LazyThreadSafetyMode.SYNCHRONIZED
        ) { SunmiPrinterInstance() }
    }

    private val _connService = object : ServiceConnection {
        // Called when the connection with the service is established
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            _woyouService = IWoyouService.Stub.asInterface(service)
        }

        // Called when the connection with the service disconnects; waits and reconnects
        override fun onServiceDisconnected(name: ComponentName) {
            _woyouService = null
            // Retries after 2000 ms on the main thread, using the Context that binding saved.
            Handler(Looper.getMainLooper()).postDelayed({ connectPrinterService() }, 2000)
        }
    }

    fun binding(context: Context) {
        // Only a live service stops a rebind, so a call made while a bind is still pending binds
        // again.
        if ( _woyouService  != null) {
            return
        }

        _context = context
        connectPrinterService()
    }

    private fun connectPrinterService() {
        if (_context == null) {
            return
        }

        _context?.let { ctx ->
            val intent = Intent()
            intent.setPackage(SERVICE_PACKAGE)
            intent.setAction(SERVICE_ACTION)
            ctx.startService(intent)
            ctx.bindService(intent, _connService, Context.BIND_AUTO_CREATE)
        }
    }

    fun initPrinter() {

        _woyouService?.let { woyouService ->
            try {
                woyouService.printerInit(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    fun enterPrinterBuffer() {
        _woyouService?.let { woyouService ->
            try {
                woyouService.enterPrinterBuffer(true)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    @Throws(RemoteException::class)
    fun printBitmap(bitmap: Bitmap) {
        // Unlike the other commands, a RemoteException from these three calls reaches the caller.
        _woyouService?.let { woyouService ->
            woyouService.setAlignment(1, null)
            woyouService.printBitmap(bitmap, null)
            woyouService.lineWrap(1, null)
        }
    }

    @Throws(RemoteException::class)
    fun printBitmap(bitmap: Bitmap, onPrinterCallbackListener: SunmiPrinterICallbackListener) {
        _woyouService?.let { woyouService ->
            woyouService.setAlignment(1, null)
            // Only this call reports back, through the wrapper that turns its run result into 1 or
            // 0.
            woyouService.printBitmap(bitmap,
                SunmiPrinterICallback.generateWithCallbackListener(onPrinterCallbackListener))
            woyouService.lineWrap(1, null)
        }
    }

    fun exitPrinterBuffer() {
        _woyouService?.let { woyouService ->
            try {
                woyouService.exitPrinterBuffer(true)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    fun setAlignment(alignment: Int) {
        _woyouService?.let { woyouService ->
            try {
                woyouService.setAlignment(alignment, null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    fun lineWrap(numberOfLine: Int) {
        _woyouService?.let { woyouService ->
            try {
                woyouService.lineWrap(numberOfLine, null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }
}
