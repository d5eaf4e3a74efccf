/*
 * Builds AlertDialogs with enlarged text: the message at 30sp with wrap-content layout, and the
 * positive, negative and neutral buttons at 18sp.
 */
package com.fenletor.goqueue_usher.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AlertBuilder extends AlertDialog.Builder {

    //region Constructor

    public AlertBuilder(Context context, int themeResId) {

        super(context, themeResId);
    }

    public AlertBuilder(Context context) {

        super(context);
    }

    //endregion

    //region Super Methods

    @Override
    public AlertDialog create() {

        // Sizing happens in a show listener because the dialog's message and button views are
        // built by then; a listener set later on the returned dialog replaces this one.
        AlertDialog alertDialog = super.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                AlertDialog alertDialog = (AlertDialog) dialog;

                // Resizing is skipped when no message view is found.
                TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
                if (message != null) {
                    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    // Wrap-content params let the enlarged message size itself to its text instead
                    // of keeping the layout's own params.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    message.setLayoutParams(params);
                }

                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
        });

        return alertDialog;
    }

    //endregion
}
