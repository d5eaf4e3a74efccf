/*
 * Restyles every dialog built through this builder at the moment it is shown. The overridden
 * create() attaches a show listener that enlarges the message text and the three buttons, then
 * passes the window's decor view to Utils.setStickFullScreen. The sizes are applied in onShow
 * because the message view and buttons are only reachable once the dialog is displayed.
 */
package com.fenletor.usher.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenletor.common.Utils;

public class AlertBuilder extends AlertDialog.Builder {
    public AlertBuilder(Context context, int theme) {
        super(context, theme);
    }

    public AlertBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();

        // A caller that later calls setOnShowListener on the returned dialog replaces this
        // listener, and the styling and full-screen call are then lost.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow (DialogInterface dialogInterface){
                AlertDialog alertDialog = (AlertDialog) dialogInterface;

                TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    // The message view is reset to WRAP_CONTENT in both directions, so the 30sp
                    // text sizes the view rather than stretching to the parent.
                    messageText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }


                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                Utils.setStickFullScreen(alertDialog.getWindow().getDecorView());
            }
        });
        return dialog;
    }
}
