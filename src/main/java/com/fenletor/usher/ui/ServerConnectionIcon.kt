/*
 * Shows server connection state as one of two icons in an inflated ImageView. Both drawables are
 * loaded once per view; connection swaps between them and applyStyle tints the ImageView.
 */
package com.fenletor.usher.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout

import com.fenletor.usher.R

class ServerConnectionIcon : RelativeLayout {
    private val connectionSucceededIcon: Drawable = resources.getDrawable(R.drawable.ico_server)
    private val connectionFailedIcon: Drawable = resources.getDrawable(R.drawable.ico_server_offline)

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    /**
     * The filter belongs to the ImageView rather than to either drawable, which applies it to
     * whichever icon connection installs.
     */
    fun applyStyle(tintColor: Int) {
        this.findViewById<ImageView>(R.id.imageView_server_connection_status)
            .setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
    }

    /**
     * true shows the server icon and false the offline icon; the same two Drawable instances are
     * reused on every call.
     */
    fun connection(succeeded: Boolean) {
        this.findViewById<ImageView>(R.id.imageView_server_connection_status).setImageDrawable(
            when (succeeded) {
                true -> connectionSucceededIcon
                false -> connectionFailedIcon
            }
        )
    }
}
