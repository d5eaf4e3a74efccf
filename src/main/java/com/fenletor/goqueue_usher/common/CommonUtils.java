/*
 * Static helpers for an Android queue app: password-gated dialogs that open settings, unlock the
 * main screen or skip all tickets; activity and fragment switching; calendar-day comparison and
 * formatting; and a self-update routine. The update check reads the server address from config
 * preferences. Unless a download is forced, a background thread with its own Looper reads a
 * revision JSON first, and a DownloadFileTask fetches the APK only when that JSON reports a newer
 * versionCode. The APK is then checked and installed through root or the system installer. A
 * timeout receiver, an AtomicBoolean and a one-slot Looper array coordinate the check thread, the
 * download callbacks and the timeout, and most outcomes hand control back to
 * LaunchActivity.initPart2.
 */
package com.fenletor.goqueue_usher.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;
import com.fenletor.common.ExecuteTimeoutReceiver;
import com.fenletor.common.ResponseListener;
import com.fenletor.common.Utils;
import com.fenletor.common.download.DownloadFileTask;
import com.fenletor.common.download.DownloadTask;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.ui.FragmentBooking;
import com.fenletor.goqueue_usher.ui.FragmentOffline;
import com.fenletor.goqueue_usher.ui.FragmentQueue;
import com.fenletor.goqueue_usher.ui.FragmentQuota;
import com.fenletor.goqueue_usher.ui.LaunchActivity;
import com.fenletor.goqueue_usher.ui.LockedActivity;
import com.fenletor.goqueue_usher.ui.MainActivity;
import com.fenletor.goqueue_usher.ui.PreferenceActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and a log tag. Dialog and switch helpers cast their Context to
 * FragmentActivity, so they must be called with an activity of that type.
 */
public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * Shortcut for an error-titled dialog that can be cancelled, with only an OK button that does
     * nothing.
     */
    public static AlertDialog openErrorDialog(FragmentActivity activity, Object message) {
        return openDialog(activity, R.string.dialog_title_error, message);
    }

    public static AlertDialog openDialog(FragmentActivity activity, Object title, Object message) {
        return openDialog(activity, title, message, true, null);
    }

    /**
     * Adds an OK listener and a cancelable flag but still hides the Cancel button; the listener
     * may be null, in which case OK just closes the dialog.
     */
    public static AlertDialog openDialog(FragmentActivity activity, Object title, Object message
                                        , boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        return openDialog(activity, title, message, cancelable, onClickListener, false);
    }

    /**
     * Returns the shown dialog, or null if building or showing threw. The exception is logged, and
     * the return inside finally hands back whatever alertDialog held at that point.
     */
    public static AlertDialog openDialog(FragmentActivity activity, Object title, Object message
                                        , boolean cancelable, DialogInterface.OnClickListener onClickListener, boolean showNegative) {
        AlertDialog alertDialog = null;

        try {
            // The Cancel button is added only when showNegative is true, and it has no listener,
            // so it only closes the dialog.
            AlertDialog.Builder builder = new AlertBuilder(activity)
                            .setCancelable(cancelable)
                            .setPositiveButton(R.string.dialog_ok, onClickListener);

            if (showNegative) {
                builder.setNegativeButton(R.string.dialog_cancel, null);
            }

            // An Integer title is treated as a string resource id and a String as literal text.
            // Any other type, including null, leaves the title unset; the message below follows
            // the same rule.
            if (title instanceof Integer) {
                builder.setTitle((int)title);
            } else if (title instanceof String) {
                builder.setTitle((String)title);
            }

            if (message instanceof Integer) {
                builder.setMessage((int)message);
            } else if (message instanceof String) {
                builder.setMessage((String)message);
            }

            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            return alertDialog;
        }
    }

    /**
     * Asks for the admin password, and on a match finishes the current activity and opens
     * PreferenceActivity. A wrong password opens a separate error dialog over the closed prompt.
     * The context must be a FragmentActivity, or the casts in the OK handler throw.
     */
    public static void openPreferenceDialog(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View passwordDialog = li.inflate(R.layout.dialog_preference_password, null);

        final EditText passwordEditText = (EditText) passwordDialog.findViewById(R.id.password);

        AlertDialog.Builder builder = new AlertBuilder(context)
                .setView(passwordDialog)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordEditText.getText().toString();
                        if (checkAdminPassword(password)) {
                            Intent intent = new Intent(context, PreferenceActivity.class);
                            // CLEAR_TOP removes any activities above an existing
                            // PreferenceActivity in the task instead of stacking a second copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            ((FragmentActivity) context).finish();
                            context.startActivity(intent);
                        } else {
                            openErrorDialog((FragmentActivity) context, R.string.password_incorrect);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null);
        // The dialog is built and shown before the editor listener is attached, because the
        // listener needs the live positive button that exists only after creation.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Lets the keyboard's Search, Done or a physical Enter key-down submit the form. All three
        // click the OK button, so the password check runs through the same handler as a tap.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The event is null for soft-keyboard actions, so it is checked before use. Only
                // the key-down of Enter counts, so one press does not submit twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

                    handled = true;
                }
                // Returning false for other actions leaves them to the default editor handling.
                return handled;
            }
        });
    }

    /**
     * Accepts either the built-in default or the configured user password. Both stored values are
     * compared with String.equals, so the input must equal one of them exactly. Until the config has loaded, only
     * the built-in default is accepted. A null input throws.
     */
    public static boolean checkPassword(String inputPassword) {
        String defPassword = ConfigManager.DEF_ADMIN_PASSWORD;
        String password = null;
        if (QueueConfig.getInstance().isConfigLoadSuccess()) {
            password = QueueConfig.getInstance().getPassword();
        }

        return (inputPassword.equals(defPassword) || inputPassword.equals(password));
    }

    /**
     * Same rule as checkPassword, but the second accepted value is the admin password from
     * QueueConfig. Before the config loads, adminPassword stays null; equals(null) is false, so
     * only the default passes. A null input throws a NullPointerException.
     */
    public static boolean checkAdminPassword(String inputPassword) {
        String defPassword = ConfigManager.DEF_ADMIN_PASSWORD;
        String adminPassword = null;
        if (QueueConfig.getInstance().isConfigLoadSuccess()) {
            adminPassword = QueueConfig.getInstance().getAdminPassword();
        }
        return (inputPassword.equals(defPassword) || inputPassword.equals(adminPassword));
    }

    /**
     * Password prompt for the lock screen. On a match it hides the soft keyboard and then switches
     * to MainActivity, which also finishes the calling activity.
     */
    public static void unlockDialog(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dialog_preference_password, null);

        final EditText passwordEditText = (EditText) view.findViewById(R.id.password);

        AlertDialog.Builder builder = new AlertBuilder(context)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordEditText.getText().toString();
                        if (checkPassword(password)) {
                            // The keyboard is hidden before the activity switch so it does not
                            // stay up over the next screen.
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                            switchMainActivity((FragmentActivity) context);
                        } else {
                            openErrorDialog((FragmentActivity) context, R.string.password_incorrect);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // The keyboard is hidden here as well, before the simulated OK click, because
                    // the Enter path skips the tap that would normally move focus.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_HIDDEN);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

                    handled = true;
                }
                return handled;
            }
        });

        // Asks the keyboard to appear at once so the user can type without tapping the field.
        // SHOW_IMPLICIT makes this a request that the system may ignore.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Requires the user password (checkPassword), then starts SkipAllTicketsWebServiceTask on the
     * WebService singleton bound to this context. The dialog itself waits for nothing and reports
     * no result; a wrong password opens an error dialog.
     */
    public static void skipAllTicketsDialog(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dialog_preference_password, null);

        final EditText passwordEditText = (EditText) view.findViewById(R.id.password);

        AlertDialog.Builder builder = new AlertBuilder(context)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordEditText.getText().toString();
                        if (checkPassword(password)) {
                            // SkipAllTicketsWebServiceTask is an inner class, so it is created
                            // through the WebService instance; execute() runs it as an AsyncTask.
                            WebService.getInstance(context).new SkipAllTicketsWebServiceTask().execute();
                        } else {
                            openErrorDialog((FragmentActivity) context, R.string.password_incorrect);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Each activity switch starts the target and then finishes the caller, so the caller is
     * removed from the back stack and Back does not return to it.
     */
    public static void switchLaunchActivity(FragmentActivity activity) {
        Intent intent = new Intent(activity, LaunchActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void switchLockScreen(FragmentActivity activity) {
        Intent intent = new Intent(activity, LockedActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void switchMainActivity(FragmentActivity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Each fragment switch replaces everything in the main_ui container with a new fragment under
     * a string tag. commit() is asynchronous, so the new fragment is not attached when the method
     * returns.
     */
    public static void switchFragmentQueue(FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_ui, new FragmentQueue(), "queue");
        ft.commit();
    }

    public static void switchFragmentBooking(FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_ui, new FragmentBooking(), "booking");
        ft.commit();
    }

    public static void switchFragmentOffline(FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_ui, new FragmentOffline(), "offline");
        ft.commit();
    }

    public static void switchFragmentQuota(FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_ui, new FragmentQuota(), "offline");
        ft.commit();
    }

    /**
     * Normal update check, which reads the revision file before deciding whether to download.
     */
    public static void checkApplicationUpdate(Context context) {
        checkApplicationUpdate(context, false);
    }

    /**
     * With forceDownload false, the APK is fetched only if the server's revision JSON reports a
     * higher versionCode. With true, the revision check is skipped and the APK is downloaded and
     * installed even when its versionCode is not higher. Results come back through
     * checkApplicationFinish, which casts the context to LaunchActivity, so this must be called
     * from a LaunchActivity.
     */
    public static void checkApplicationUpdate(final Context context, final boolean forceDownload) {
        try {
            // This non-cancelable dialog is also handed to the download task, and every exit path
            // below dismisses it if it is still showing.
            final ProgressDialog checkUpdate = new ProgressDialog(context, 0);
            checkUpdate.setMessage("Checking update....");
            checkUpdate.setCancelable(false);
            checkUpdate.show();

            ConfigManager configManager = ConfigManager.getInstance(context);
            SharedPreferences pref = configManager.getConfigPref();
            // The server base URL comes from the config preferences, falling back to the
            // def_server_ip resource when nothing is stored.
            final String serverUrl = pref.getString(context.getString(R.string.pref_server_ip)
                    , context.getString(R.string.def_server_ip));

            final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(context);

            final String apkUrl = ConfigManager.LOCAL_APK_FOLDER + ConfigManager.APK_FILE_NAME;
            final String apkPath = ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME;
            final String apkPathUri = "file://" + apkPath;

            final DownloadTask[] downloadTaskList = new DownloadTask[] {
                    new DownloadTask(serverUrl + apkUrl, ConfigManager.LOCAL_APK_FOLDER),
            };
            // Shared between the check thread and the download callbacks: the thread stores its
            // Looper here, and the callbacks read it to quit that Looper. The slot stays null when
            // forceDownload skips the thread.
            final Looper[] checkLooper = new Looper[1];
            // Claimed with compareAndSet by either the check thread or the timeout, whichever
            // comes first. Only the winner goes on to finish launch, so initPart2 is not called
            // twice for the revision step.
            final AtomicBoolean revisionCheckDone = new AtomicBoolean(false);
            final DownloadFileTask mDownloadFileTask = new DownloadFileTask(context, checkUpdate, false);
            mDownloadFileTask.setResponseListener(new ResponseListener() {
                @Override
                public void responseSuccessfully() {
                    // Moves each finished download from its downloading path to its destination
                    // path. The exists check on apkPath right after decides whether an install is
                    // attempted.
                    for (int i=0; i<downloadTaskList.length; i++) {
                        File dl = new File(downloadTaskList[i].downloadingPath);
                        File f = new File(downloadTaskList[i].destinationPath);

                        Log.d(TAG, "replace file to : " + f.getAbsolutePath());

                        dl.renameTo(f);
                    }
                    try {
                        File apkFile = new File(apkPath);
                        if (apkFile.exists()) {
                            PackageManager mPackageManager = context.getPackageManager();

                            // Reads the package name, version and signatures from the downloaded
                            // file and from the installed app, so that the two can be compared
                            // before installing.
                            PackageInfo dlPackageInfo = mPackageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
                            PackageInfo curPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                            // Created up front so the shared cleanup after the branches can
                            // dismiss it in every outcome. It is shown only on the root path.
                            final ProgressDialog installProgress = new ProgressDialog(context, 0);

                            // The APK is rejected unless it has the same package name and the same
                            // signer set as the running app. Launch then continues without an
                            // update.
                            if (!isSamePackageAndSigner(dlPackageInfo, curPackageInfo)) {
                                Log.e(TAG, "Downloaded package does not match the installed application!");
                                checkApplicationFinish(context);
                            } else if (!forceDownload && curPackageInfo.versionCode >= dlPackageInfo.versionCode) {
                                int curPackageVersionCode = curPackageInfo.versionCode;
                                Log.d(TAG, String.format("Current package is the latest version!\n" +
                                        "Current Version : %1$s(%2$d)!",
                                        curPackageInfo.versionName,
                                        curPackageVersionCode
                                ));
                                checkApplicationFinish(context);
                            } else {
//                                Install the newer package, then restart the whole application
                                final Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(apkPathUri), "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // Root install needs API 17 or later and root access. Otherwise
                                // the system installer screen is opened through the VIEW intent,
                                // which the user must confirm.
                                if (Build.VERSION.SDK_INT >= 17 && RootTools.isRootAvailable()) {
                                    try {
                                        installProgress.setMessage(context.getString(R.string.sys_updateApp_installing));
                                        installProgress.setCancelable(false);
                                        installProgress.show();

                                        // pm install -r replaces the existing app and -d allows a
                                        // lower versionCode, which the forceDownload case can
                                        // need. The command runs in a root shell and reports back
                                        // through the two overrides below.
                                        Command command = new Command(0, "pm install -r -d "+apkPath) {
                                            @Override
                                            public void commandCompleted(int id, int exitcode) {
                                                super.commandCompleted(id, exitcode);
                                                // A non-zero exit code means pm failed, so the
                                                // dialog is closed and the system installer intent
                                                // is opened as a fallback.
                                                if (exitcode != 0) {
                                                    Log.d("Install", "Install failed");
                                                    if (installProgress != null) {
                                                        installProgress.dismiss();
                                                    }
                                                    this.context.startActivity(intent);
                                                    return;
                                                }
                                                Log.d("Install", "Install success");

                                                if (installProgress != null) {
                                                    installProgress.dismiss();
                                                }

                                                // After a successful install, the app's own launcher
                                                // component is started through am start in a root
                                                // shell, so it comes back up on the new version.
                                                Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                                                Command restart = new Command(0, "am start -n " + launchIntent.getComponent().flattenToString());
                                                try {
                                                    RootTools.runShellCommand(RootTools.getShell(true), restart);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void commandTerminated(int id, String reason) {
                                                super.commandTerminated(id, reason);
                                                Log.d("Install", "Install terminated");

                                                if (installProgress != null) {
                                                    installProgress.dismiss();
                                                }

                                                this.context.startActivity(intent);
                                            }
                                        };
                                        // runShellCommand queues the command and returns. The
                                        // results arrive in the overrides above, not here.
                                        RootTools.runShellCommand(RootTools.getShell(true), command);

                                        // A second am start for the launcher component is queued
                                        // right after the install command is handed to the shell.
                                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                        Command restart = new Command(0, "am start -n " + launchIntent.getComponent().flattenToString());
                                        RootTools.runShellCommand(RootTools.getShell(true), restart);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        context.startActivity(intent);
                                    }
                                } else {
                                    context.startActivity(intent);
                                }
                            }

                            // Shared cleanup for the signer-mismatch, up-to-date and install
                            // outcomes: the timeout is stopped and any dialog still showing is
                            // closed.
                            executeTimeoutReceiver.stop();
                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            if (installProgress.isShowing()) {
                                installProgress.dismiss();
                            }
                        } else {
                            // The renamed APK is not at apkPath, so launch continues without an
                            // update.
                            Log.d(TAG, "APK not exist!");

                            executeTimeoutReceiver.stop();
                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            checkApplicationFinish(context);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);

                        executeTimeoutReceiver.stop();
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                        checkApplicationFinish(context);
                    }
                    // Lets the check thread's Looper.loop() return so that thread can end. This is
                    // a no-op when the thread was never started.
                    quitCheckLooper(checkLooper);
                }

                @Override
                public void responseFailed(String note) {
                    Log.d(TAG, "Update Fail! Apk not exist on server!");

                    executeTimeoutReceiver.stop();
                    if (checkUpdate.isShowing()) {
                        checkUpdate.dismiss();
                    }
                    checkApplicationFinish(context);
                    quitCheckLooper(checkLooper);
                }

                @Override
                public void onCancelled() {
                    executeTimeoutReceiver.stop();
                    if (checkUpdate.isShowing()) {
                        checkUpdate.dismiss();
                    }
                    checkApplicationFinish(context);
                    quitCheckLooper(checkLooper);
                }
            });


            // Runs the revision check off the UI thread, because checkUrlExistable and
            // getUrlResponse do network I/O.
            final Thread checkUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A Looper is prepared on this thread before the download task can be started
                    // from it, and stored so the download callbacks can quit it later.
                    Looper.prepare();
                    checkLooper[0] = Looper.myLooper();

                    String URLName = serverUrl + ConfigManager.LOCAL_APK_FOLDER + ConfigManager.REVISION_FILE_NAME;
                    Log.d(TAG, URLName);
                    if (!Utils.checkUrlExistable(URLName)) {
                        // If the timeout has already claimed the flag, it has closed the dialogs
                        // and continued launch, so this thread returns without acting.
                        if (!revisionCheckDone.compareAndSet(false, true)) return;
                        Log.d(TAG, URLName + " not exists!");
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                        executeTimeoutReceiver.stop();
                        checkApplicationFinish(context);
                    } else {
                        Log.d(TAG, URLName + " exists!");
                        String json = Utils.getUrlResponse(URLName);
                        // The flag is claimed only after the possibly slow fetch, so a timeout
                        // that fires during the fetch wins and this thread exits without a second
                        // initPart2.
                        if (!revisionCheckDone.compareAndSet(false, true)) return;
                        boolean needDownload = false;
                        try {
                            JSONObject jsonObject = new JSONObject(json);

                            // Only the integer versionCode field is used. A missing field or
                            // non-JSON text throws JSONException, and a null response is caught as
                            // NullPointerException below; both continue launch without an update.
                            int versionCode = jsonObject.getInt("versionCode");

                            PackageManager mPackageManager = context.getPackageManager();
                            PackageInfo curPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), 0);
                            int curPackageVersionCode = curPackageInfo.versionCode;

                            // A download is needed only when the server's code is strictly higher.
                            // Example: server 15 against installed 14 downloads; 14 against 14
                            // does not.
                            if (versionCode > curPackageVersionCode) {
                                needDownload = true;
                            }

                            if (needDownload) {
                                mDownloadFileTask.execute(downloadTaskList);
                            } else {
                                if (checkUpdate.isShowing()) {
                                    checkUpdate.dismiss();
                                }
                                executeTimeoutReceiver.stop();

                                Log.d(TAG, String.format("Current package is the latest version!\n" +
                                        "Current Version : %1$d(%2$s)!",
                                        curPackageVersionCode,
                                        curPackageInfo.versionName
                                ));
                                checkApplicationFinish(context);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "parse json error", e);

                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            executeTimeoutReceiver.stop();
                            checkApplicationFinish(context);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(TAG, "get package error", e);

                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            executeTimeoutReceiver.stop();
                            checkApplicationFinish(context);
                        } catch (NullPointerException e) {
                            Log.e(TAG, "parse json error", e);

                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            executeTimeoutReceiver.stop();
                            checkApplicationFinish(context);
                        }
                        // With no download pending, the Looper is quit first so that loop()
                        // returns at once. With a download, loop() blocks until a callback calls
                        // quitCheckLooper.
                        if (!needDownload) {
                            Looper.myLooper().quit();
                        }
                        Looper.loop();

                    }
                }
            });

            // forceDownload starts the download directly on the calling thread and skips the
            // revision check. The check thread is then never started, so checkLooper stays null.
            if (forceDownload) {
                mDownloadFileTask.execute(downloadTaskList);
            } else {
                checkUpdateThread.start();
            }

            // The listener is attached before setTimeout arms the receiver. On timeout it
            // dismisses the dialogs, cancels a running download and interrupts the check thread.
            // Unless a running download was cancelled, whose onCancelled callback continues
            // launch, it calls checkApplicationFinish.
            executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
                @Override
                public void onTimeout() {
                    try {
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                        boolean downloadCancelled = false;
                        if (mDownloadFileTask.getStatus() == AsyncTask.Status.RUNNING) {
                            if (mDownloadFileTask.progressDialog != null && mDownloadFileTask.progressDialog.isShowing())
                                mDownloadFileTask.progressDialog.dismiss();
                            mDownloadFileTask.cancel(true);
                            downloadCancelled = true;
                        }
                        if (checkUpdateThread.isAlive()) {
                            checkUpdateThread.interrupt();
                        }

                        executeTimeoutReceiver.stop();
                        if (!downloadCancelled && revisionCheckDone.compareAndSet(false, true)) {
                            checkApplicationFinish(context);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            });
            // Arms the timeout only after the download or the check thread has been started and
            // the listener set. Every normal exit path above calls stop() on the receiver.
            executeTimeoutReceiver.setTimeout();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Returns false when either info is null, for example when the downloaded file cannot be
     * parsed as an APK, when the package names differ, or when either side has no signatures.
     * Otherwise signatures are compared as sets, so order is ignored: archive {A, B} matches
     * installed {B, A}, but {A} does not match {A, B}.
     */
    private static boolean isSamePackageAndSigner(PackageInfo archiveInfo, PackageInfo installedInfo) {
        if (archiveInfo == null || installedInfo == null || archiveInfo.packageName == null
                || !archiveInfo.packageName.equals(installedInfo.packageName)) {
            return false;
        }
        if (archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
            return false;
        }
        return new HashSet<android.content.pm.Signature>(Arrays.asList(archiveInfo.signatures))
                .equals(new HashSet<android.content.pm.Signature>(Arrays.asList(installedInfo.signatures)));
    }

    /**
     * The quit is posted to a Handler on the target Looper, so it runs on the check thread itself
     * after any messages already queued there.
     */
    private static void quitCheckLooper(Looper[] checkLooper) {
        final Looper looper = checkLooper[0];
        if (looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    looper.quit();
                }
            });
        }
    }

    /**
     * Continues launch on the UI thread, because callers run on the check thread, in download
     * callbacks or in shell callbacks. The context must be a LaunchActivity, or the cast inside
     * the runnable throws when it runs.
     */
    private static void checkApplicationFinish(final Context context) {
        ((FragmentActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LaunchActivity) context).initPart2();
            }
        });
    }

    /**
     * Matches on a substring of each running service's class name, so a name that is only part of
     * a class name also returns true. Example: "Sync" matches a service class ending in
     * SyncService. Integer.MAX_VALUE asks for the whole list.
     */
    public static boolean isServiceRunning(final Context context, final String serviceFullPackagedName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String sClassName = service.service.getClassName();
            if (sClassName.contains(serviceFullPackagedName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the year, month and day fields only. Both arguments must be non-null.
     */
    public static boolean isSameDay(CalendarDay calendarDay1, CalendarDay calendarDay2) {
        return (calendarDay1.getYear() == calendarDay2.getYear() &&
                calendarDay1.getMonth() == calendarDay2.getMonth() &&
                calendarDay1.getDay() == calendarDay2.getDay());
    }

    /**
     * Expects dateArray as year, month, day with a 1-based month, while CalendarDay's month is
     * 0-based, hence the minus one. Example: month string "3" matches CalendarDay month 2. The
     * array needs at least three numeric entries, or parseInt or the index throws.
     */
    public static boolean isSameDay(CalendarDay calendarDay1, String[] dateArray) {
        return (calendarDay1.getYear() == Integer.parseInt(dateArray[0]) &&
                calendarDay1.getMonth() == Integer.parseInt(dateArray[1]) - 1 &&
                calendarDay1.getDay() == Integer.parseInt(dateArray[2]));
    }

    /**
     * Builds year-MM-dd text. The 0-based month is shifted up by one, and month and day are
     * zero-padded to two digits. Example: month 8 and day 4 give "-09-04" after the year. The year
     * is not padded.
     */
    public static String getFormattedDate(CalendarDay calendarDay) {
        String month = "" + (calendarDay.getMonth() + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = "" + calendarDay.getDay();
        if (day.length() == 1) {
            day = "0" + day;
        }

        String selectedDate = calendarDay.getYear() + "-" + month + "-" + day;
        return selectedDate;
    }
}
