/*
 * Writes timestamped error lines to a per-day text file under the logs directory, can show the
 * error in the main screen's error bar, and then uploads the log file. appendErrorToLog is the
 * entry point: it ensures the day's file exists, appends one line, hands the message to the UI
 * thread, and starts an asynchronous upload with this object as listener. The last Context is held
 * between the upload start and its callback so that a failed upload can itself be logged. All
 * callers share one lazily created instance.
 */
package com.fenletor.usher.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.usher.R;
import com.fenletor.usher.model.PostWebServiceListener;
import com.fenletor.usher.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogWriter implements PostWebServiceListener {
    private static final String TAG = "LogWriter";
    private static LogWriter instance;
    /**
     * The day format names the file, so each calendar day gets its own usher_yyyyMMdd.txt; the
     * time format prefixes each line.
     */
    SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat nowTime = new SimpleDateFormat("HH:mm:ss");
    private Context lastContext = null;

    public static LogWriter getInstance() {
        if (instance == null) {
            instance = new LogWriter();
        }
        return instance;
    }

    /**
     * Only creates an empty file when none exists; errors such as a missing logs directory are
     * printed and swallowed.
     */
    public void createTodaysLog() {
        try {
            final Calendar cal = Calendar.getInstance();
            String fileName = "usher_" + fileFormat.format(cal.getTime()) + ".txt";

            File file = new File(ConfigManager.LOCAL_LOGS_DIR, fileName);
            if (!file.exists())
                file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Short form that always uploads the log after writing.
     */
    public void appendErrorToLog(Context context, String errorMsg, boolean displayMsg) {
        appendErrorToLog(context, errorMsg, displayMsg, true);
    }

    public void appendErrorToLog(Context context, String errorMsg, boolean displayMsg, boolean uploadLog) {
        try {
            createTodaysLog();

            final Calendar cal = Calendar.getInstance();
            // Each line is the time, a colon, two tabs, then the message.
            String message = nowTime.format(cal.getTime()) + ":\t\t" + errorMsg;

            String fileName = "usher_" + fileFormat.format(cal.getTime()) + ".txt";
            File file = new File(ConfigManager.LOCAL_LOGS_DIR, fileName);
            // Append mode keeps the day's earlier lines, and the stream creates the file if it is
            // still missing.
            FileOutputStream fOut = new FileOutputStream(file, true);
            PrintWriter writer = new PrintWriter(fOut);
            writer.println(message);
            writer.flush();

            writer.close();
            fOut.close();

            if (displayMsg)
                appendErrorMessage(context, errorMsg);

            // Stored before the upload starts so that onFail still has a Context for logging the
            // failure.
            lastContext = context;
            if (uploadLog) {
                //upload the log file to server
                WebService.getInstance(context).new AsyncUploadLogFileWebServiceTask(file, this).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the Context is MainActivity, since only that screen has the error bar.
     * The view work is posted to the UI thread because callers may run on background threads.
     */
    private void appendErrorMessage(final Context context, final String errorMsg) {
        if (!(context instanceof MainActivity)) {
            return;
        }

        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LinearLayout errorBar = (LinearLayout) ((MainActivity) context).findViewById(R.id.error_bar);

                final RelativeLayout newError = new RelativeLayout(context);
                RelativeLayout.LayoutParams lpMsg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpMsg.setMargins(50, 0, 0, 0);

                TextView timeTextView = new TextView(context);

                final Calendar cal = Calendar.getInstance();
                timeTextView.setText(new SimpleDateFormat("HH:mm:ss").format(cal.getTime()) + ":");
                timeTextView.setTextSize(25f);
                timeTextView.setTextColor(Color.WHITE);
                timeTextView.setLayoutParams(lpMsg);
                // The fixed id lets the message view be placed RIGHT_OF the time view within this
                // row.
                timeTextView.setId(1);
                newError.addView(timeTextView);

                RelativeLayout.LayoutParams lpMsg2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpMsg2.addRule(RelativeLayout.RIGHT_OF, timeTextView.getId());

                TextView errorTextView = new TextView(context);
                errorTextView.setText(errorMsg);
                errorTextView.setTextSize(25f);
                errorTextView.setTextColor(Color.WHITE);
                errorTextView.setLayoutParams(lpMsg2);
                newError.addView(errorTextView);

                RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpButton.setMargins(0, 0, 50, 0);
                lpButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lpButton.addRule(RelativeLayout.CENTER_VERTICAL);

                //close button
                Button closeBtn = new Button(context);
                closeBtn.setText(context.getString(R.string.dialog_close));
                closeBtn.setTextSize(25);
                closeBtn.setTextColor(Color.WHITE);
                closeBtn.setLayoutParams(lpButton);

                // Each close button removes only its own row.
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorBar.removeView(newError);
                    }
                });
                newError.addView(closeBtn);

                errorBar.addView(newError);

                //remove the oldest error if there are more than 2
                if (errorBar.getChildCount() > 2) {
                    // With two rows already shown, adding a third makes the count 3, so index 0
                    // (the earliest added) is dropped and the two newest remain.
                    errorBar.removeViewAt(0);
                }
            }
        });

    }

    @Override
    public void onSuccess(int requestCode) {
        // Clearing it on success drops the held Context reference.
        lastContext = null;
    }

    @Override
    public void onFail() {
        if (lastContext != null) {
            // Logged with display off and uploadLog false, so a failing upload cannot start
            // another upload and loop.
            appendErrorToLog(lastContext, lastContext.getString(R.string.error_upload_log), false, false);
            lastContext = null;
        }
    }

}
