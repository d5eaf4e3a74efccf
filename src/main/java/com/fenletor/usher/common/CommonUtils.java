/*
 * Static helpers shared by the app's activities: dialogs styled through AlertBuilder, password
 * prompts for the preference screen, unlocking and skipping all tickets, activity switching,
 * fragment swaps inside R.id.main_ui, a self-update check and date helpers. The update check runs
 * a background thread that reads a revision file from the configured server. When that file lists
 * a newer versionCode, the thread starts a DownloadFileTask. The downloaded APK is installed only
 * if its package name and signatures match the running app. An ExecuteTimeoutReceiver and an
 * AtomicBoolean are shared by the thread and the timeout to decide which of them acts, and the
 * up-to-date and failure paths end in checkApplicationFinish.
 */
package com.fenletor.usher.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.kevincheng.appextensions.App;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.common.ExecuteTimeoutReceiver;
import com.fenletor.common.ResponseListener;
import com.fenletor.common.Utils;
import com.fenletor.common.download.DownloadFileTask;
import com.fenletor.common.download.DownloadTask;
import com.fenletor.ui.aiaQueue.AIAQueueFragment;
import com.fenletor.ui.aiaQueueClient.AIAQueueClientFragment;
import com.fenletor.usher.R;
import com.fenletor.usher.ui.ClientActivity;
import com.fenletor.usher.ui.FragmentBooking;
import com.fenletor.usher.ui.FragmentClientWebView;
import com.fenletor.usher.ui.FragmentOffline;
import com.fenletor.usher.ui.FragmentQueue;
import com.fenletor.usher.ui.FragmentQuota;
import com.fenletor.usher.ui.LaunchActivity;
import com.fenletor.usher.ui.LockedActivity;
import com.fenletor.usher.ui.MainActivity;
import com.fenletor.usher.ui.PreferenceActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * The message may be a string resource id or a literal String, as handled by the full
     * openDialog overload.
     */
    public static AlertDialog openErrorDialog(FragmentActivity activity, Object message) {
        return openDialog(activity, R.string.dialog_title_error, message);
    }

    /**
     * Defaults to a cancellable dialog with an OK button that only dismisses and no Cancel button.
     */
    public static AlertDialog openDialog(FragmentActivity activity, Object title, Object message) {
        return openDialog(activity, title, message, true, null);
    }

    public static AlertDialog openDialog(FragmentActivity activity, Object title, Object message,
                                         boolean isCancellable, DialogInterface.OnClickListener positiveListener) {
        return openDialog(activity, title, message, isCancellable, positiveListener, false);
    }

    /**
     * Builds and shows the dialog in one call and returns it. If building or showing throws, the
     * exception is logged and null is returned, so callers must allow for a null result.
     */
    public static AlertDialog openDialog(FragmentActivity activity, Object title, Object message,
                                         boolean isCancellable, DialogInterface.OnClickListener positiveListener,
                                         boolean needCancelButton) {
        try {
            AlertDialog.Builder builder = new AlertBuilder(activity)
                    .setCancelable(isCancellable)
                    .setPositiveButton(R.string.dialog_ok, positiveListener);

            if (needCancelButton) {
                // A null listener makes Cancel simply dismiss the dialog.
                builder.setNegativeButton(R.string.dialog_cancel, null);
            }

            // An Integer is taken as a string resource id and a String as literal text. Any other
            // type, null included, leaves the title unset.
            if (title instanceof Integer) {
                builder.setTitle((int) title);
            } else if (title instanceof String) {
                builder.setTitle((String) title);
            }

            // The message follows the same dispatch as the title, so passing null gives a dialog
            // with no message text.
            if (message instanceof Integer) {
                builder.setMessage((int) message);
            } else if (message instanceof String) {
                builder.setMessage((String) message);
            }

            // create() goes through AlertBuilder, so the dialog picks up the larger text sizes and
            // the sticky full-screen call when shown.
            AlertDialog dialog = builder.create();
            dialog.show();

            return dialog;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }

        return null;
    }

    /**
     * Posts the toast to the UI thread, so this can be called from background threads such as the
     * update check.
     */
    public static void printToast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void openAIAPreferenceDialog(Activity activity) {
        openPreferenceDialog(activity);
    }

    /**
     * Closes every activity in the task first and then opens preferences, so Back cannot return to
     * the screens that were left.
     */
    public static void openPreferenceWithoutPassword(Activity activity) {
        Intent intent = new Intent(activity, PreferenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.finishAffinity();
        activity.startActivity(intent);
    }

    /**
     * Asks for the admin password before opening preferences. The context must be a
     * FragmentActivity, because the click handler casts it to call finishAffinity and
     * openErrorDialog.
     */
    public static void openPreferenceDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_preference_password, null);
        final EditText passwordEditText = (EditText) content.findViewById(R.id.password);

        final AlertDialog dialog = new AlertBuilder(context).setView(content)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The prompt closes on any button press, as standard AlertDialog buttons
                        // do. A wrong password therefore shows an error, and the user must reopen
                        // the prompt to try again.
                        if (checkAdminPassword(passwordEditText.getText().toString())) {
                            Intent intent = new Intent(context, PreferenceActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            ((FragmentActivity) context).finishAffinity();
                            context.startActivity(intent);
                        } else {
                            openErrorDialog((FragmentActivity) context, R.string.password_incorrect);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        dialog.show();

        // Pressing Enter, Done or Search on the keyboard clicks OK, so the same password check
        // runs whichever way the user submits.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only ACTION_DOWN of Enter is accepted, so one hardware key press is not handled
                // twice on key down and key up. Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // This runs only after dialog.show() has been called, by which point the
                    // positive button exists.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Accepts either the built-in default admin password or the usher password from QueueConfig.
     * The password argument must not be null, because equals is called on it.
     */
    public static boolean checkPassword(String password) {
        String adminPassword = ConfigManager.DEF_ADMIN_PASSWORD;

        String usherPassword = null;
        // Before the queue config has loaded, usherPassword stays null. password.equals(null) is
        // false, so only the default password matches at that point.
        if (QueueConfig.getInstance().isConfigLoadSuccess()) {
            usherPassword = QueueConfig.getInstance().getPassword();
        }

        return password.equals(adminPassword) || password.equals(usherPassword);
    }

    /**
     * Same rule as checkPassword, but the second accepted value is QueueConfig's admin password,
     * which gates the preference screen.
     */
    public static boolean checkAdminPassword(String password) {
        String adminPassword = ConfigManager.DEF_ADMIN_PASSWORD;

        String usherAdminPassword = null;
        if (QueueConfig.getInstance().isConfigLoadSuccess()) {
            usherAdminPassword = QueueConfig.getInstance().getAdminPassword();
        }

        return password.equals(adminPassword) || password.equals(usherAdminPassword);
    }

    /**
     * Password prompt that leaves the lock screen. A correct password routes to the main activity
     * for the configured mode. The context must be a FragmentActivity because of the casts inside.
     */
    public static void unlockDialog(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_preference_password, null);
        final EditText passwordEditText = (EditText) content.findViewById(R.id.password);

        final AlertDialog dialog = new AlertBuilder(context).setView(content)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkPassword(passwordEditText.getText().toString())) {
                            // The keyboard is hidden before switching activity, so it does not
                            // stay open over the next screen.
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(),
                                    InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

                            // If ConfigManager reports neither usher nor client mode,
                            // switchMainActivity does nothing and the user stays on the current
                            // screen.
                            switchMainActivity((FragmentActivity) context);
                        } else {
                            openErrorDialog((FragmentActivity) context, R.string.password_incorrect);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();

        dialog.show();

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The keyboard is hidden here as well as in onClick, so it also closes when
                    // the password turns out to be wrong.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        // Requests the soft keyboard for the password field as soon as the prompt is shown.
        // SHOW_IMPLICIT leaves the system free to ignore the request.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Password-gated action that tells the server to skip all tickets. It uses checkPassword, not
     * the admin check, so the usher password is enough.
     */
    public static void skipAllTicketsDialog(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_preference_password, null);
        final EditText passwordEditText = (EditText) content.findViewById(R.id.password);

        final AlertDialog dialog = new AlertBuilder(context).setView(content)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkPassword(passwordEditText.getText().toString())) {
                            // The task is an inner class of the WebService singleton and runs with
                            // an empty parameter array. Its outcome is handled inside that task,
                            // not here.
                            WebService.getInstance(context).new SkipAllTicketsWebServiceTask().execute(new Void[0]);
                        } else {
                            openErrorDialog((FragmentActivity) context, R.string.password_incorrect);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        dialog.show();

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * CLEAR_TOP removes any activities above an existing LaunchActivity instance. Finishing the
     * caller keeps Back from returning to it.
     */
    public static void switchLaunchActivity(Activity activity) {
        Intent intent = new Intent(activity, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
    /**
     * No flags are set here. Only the calling activity is finished, and any others below it in the
     * back stack remain.
     */
    public static void switchClientActivity(Activity activity) {
        Intent intent = new Intent(activity, ClientActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void switchUsherActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }


    public static void switchLockScreen(Activity activity) {
        Intent intent = new Intent(activity, LockedActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Usher mode takes precedence when both mode checks would pass. When neither passes, no
     * activity is started and the caller is not finished.
     */
    public static void switchMainActivity(Activity activity) {
        ConfigManager configManager = ConfigManager.getInstance(activity);
        if (configManager.isUsherMode()) {
            switchUsherActivity(activity);
        } else if (configManager.isClientMode()) {
            switchClientActivity(activity);
        }
    }


    /**
     * Each call creates a new fragment and replaces whatever currently fills R.id.main_ui.
     * commit() is asynchronous, so the new fragment is attached only after the transaction runs.
     */
    public static void switchFragmentQueue(FragmentActivity activity) {
        FragmentTransaction mFragTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FragmentQueue();
        mFragTransaction.replace(R.id.main_ui, fragment, "queue");
        mFragTransaction.commit();
    }

    public static void switchFragmentBooking(FragmentActivity activity) {
        FragmentTransaction mFragTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FragmentBooking();
        mFragTransaction.replace(R.id.main_ui, fragment, "booking");
        mFragTransaction.commit();
    }
    public static void switchFragmentOffline(FragmentActivity activity) {
        FragmentTransaction mFragTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FragmentOffline();
        mFragTransaction.replace(R.id.main_ui, fragment, "offline");
        mFragTransaction.commit();
    }
    public static void switchFragmentQuota(FragmentActivity activity) {
        FragmentTransaction mFragTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FragmentQuota();
        mFragTransaction.replace(R.id.main_ui, fragment, "offline");
        mFragTransaction.commit();
    }
    public static void switchFragmentClientWebview(FragmentActivity activity) {
        FragmentTransaction mFragTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FragmentClientWebView();
        mFragTransaction.replace(R.id.main_ui, fragment, "clientWebview");
        mFragTransaction.commit();
    }

    /**
     * Swaps in AIAQueueFragment under the tag "mobileQueue", so it can later be found with
     * findFragmentByTag.
     */
    public static void switchFragmentMobileQueue(FragmentActivity activity) {
        FragmentTransaction mFragTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new AIAQueueFragment();
        mFragTransaction.replace(R.id.main_ui, fragment, "mobileQueue");
        mFragTransaction.commit();
    }
    /**
     * The client queue fragment follows the same replace pattern under the tag "clientQueue".
     */
    public static void switchFragmentClientQueue(FragmentActivity activity) {
        FragmentTransaction mFragTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new AIAQueueClientFragment();
        mFragTransaction.replace(R.id.main_ui, fragment, "clientQueue");
        mFragTransaction.commit();
    }

    /**
     * Defaults to checking the server's revision file before any download.
     */
    public static void checkApplicationUpdate(final Activity activity) {
        checkApplicationUpdate(activity, false);
    }

    /**
     * When skipCheckUpdate is true, the revision check is skipped and the APK is downloaded and
     * installed straight away. Otherwise it is downloaded only if the server reports a newer
     * versionCode. Errors while setting up the check are logged and swallowed.
     */
    public static void checkApplicationUpdate(final Activity activity, boolean skipCheckUpdate) {
        try {
            // The non-cancellable spinner is also handed to DownloadFileTask, so one dialog covers
            // both checking and downloading. Every exit path dismisses it.
            final ProgressDialog checkUpdate = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
            checkUpdate.setMessage("Checking update....");
            checkUpdate.setCancelable(false);
            checkUpdate.show();

            // The server base URL comes from the saved preference, with the def_server_ip resource
            // string as the fallback.
            final String serverUrl = ConfigManager.getInstance(activity).getConfigPref().getString(
                    activity.getString(R.string.pref_server_ip),
                    activity.getString(R.string.def_server_ip));

            final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(activity);
            // Set by whichever of the check thread or the timeout finishes the revision step
            // first, so that only one of them acts on it.
            final AtomicBoolean revisionCheckDone = new AtomicBoolean(false);
            // FILE_NAME is the APK's path relative to the server URL, used to build the download
            // address. APK_SAVE_PATH is the local file that is inspected and installed after the
            // download.
            final String FILE_NAME = ConfigManager.LOCAL_APK_FOLDER + ConfigManager.APK_FILE_NAME;
            final String APK_SAVE_PATH = ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME;
            final String FILE_PATH = "file://" + APK_SAVE_PATH;

            // Exactly one download task is built: the APK from the server into LOCAL_APK_FOLDER.
            final DownloadTask[] downloadTaskList = new DownloadTask[] {
                    new DownloadTask(serverUrl + FILE_NAME, ConfigManager.LOCAL_APK_FOLDER)
            };

            final DownloadFileTask mDownloadFileTask = new DownloadFileTask(activity, checkUpdate, false);
            mDownloadFileTask.setResponseListener(new ResponseListener() {
                @Override
                public void responseSuccessfully() {
                    // Each downloaded temp file is moved onto its destination path before the APK
                    // on disk is inspected.
                    for (int i = 0; i < downloadTaskList.length; i++) {
                        File tempFile = new File(downloadTaskList[i].downloadingPath);
                        File originalFile = new File(downloadTaskList[i].destinationPath);
                        Log.d(TAG, "replace file to : " + originalFile.getAbsolutePath());
                        tempFile.renameTo(originalFile);
                    }

                    try {
                        File apkFile = new File(APK_SAVE_PATH);
                        if (apkFile.exists()) {
                            PackageManager pm = activity.getPackageManager();
                            // Both lookups request signatures so that hasSameSigner can compare
                            // them.
                            PackageInfo apkInfo = pm.getPackageArchiveInfo(APK_SAVE_PATH, PackageManager.GET_SIGNATURES);
                            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);

                            ProgressDialog installing = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
                            // Only a strictly newer build is installed. With a downloaded
                            // versionCode of 12, an installed 11 leads to update(apkFile), while
                            // an installed 12 finishes startup without installing.
                            if (apkInfo.versionCode > packageInfo.versionCode) {
                                if (hasSameSigner(apkInfo, packageInfo)) {
                                    // On the install path checkApplicationFinish is not called.
                                    // Startup continues only through whatever App.Companion.update
                                    // does.
                                    App.Companion.update(apkFile);
                                } else {
                                    Log.d(TAG, "APK package or signature does not match the installed application!");
                                    checkApplicationFinish(activity);
                                }
                            } else {
                                checkApplicationFinish(activity);
                            }
                            // The timeout is stopped and the dialogs are dismissed on both the
                            // install path and the skip path. Stopping the timeout keeps it from
                            // firing later and cancelling work that has already completed.
                            executeTimeoutReceiver.stop();
                            if (checkUpdate.isShowing()) checkUpdate.dismiss();
                            if (installing.isShowing()) installing.dismiss();
                        } else {
                            Log.d(TAG, "APK not exist!");
                            executeTimeoutReceiver.stop();
                            if (checkUpdate.isShowing()) checkUpdate.dismiss();
                            checkApplicationFinish(activity);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "", ex);
                        executeTimeoutReceiver.stop();
                        if (checkUpdate.isShowing()) checkUpdate.dismiss();
                        checkApplicationFinish(activity);
                    }
                }

                @Override
                public void responseFailed(String errorMessage) {
                    // Any download failure is treated as "no update", and startup continues.
                    Log.d(TAG, "Update Fail! Apk not exist on server!");
                    executeTimeoutReceiver.stop();
                    if (checkUpdate.isShowing()) checkUpdate.dismiss();
                    checkApplicationFinish(activity);
                }

                @Override
                public void onCancelled() {
                    executeTimeoutReceiver.stop();
                    if (checkUpdate.isShowing()) checkUpdate.dismiss();
                    checkApplicationFinish(activity);
                }
            });

            // Compares the server's revision file with the installed version before downloading
            Thread checkUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    // The revision file sits in the same server folder as the APK.
                    String URL = serverUrl + ConfigManager.LOCAL_APK_FOLDER + ConfigManager.REVISION_FILE_NAME;
                    Log.d(TAG, URL);
                    // The file's existence is checked before fetching it, so a missing file ends
                    // the check without a parse attempt.
                    boolean result = Utils.checkUrlExistable(URL);

                    if (!result) {
                        // If the timeout has already claimed the outcome, the thread returns
                        // silently and leaves the cleanup to the timeout.
                        if (!revisionCheckDone.compareAndSet(false, true)) return;
                        Log.d(TAG, URL + " not exists!");
                        if (checkUpdate.isShowing()) checkUpdate.dismiss();
                        executeTimeoutReceiver.stop();
                        checkApplicationFinish(activity);
                        return;
                    } else {
                        Log.d(TAG, URL + " exists!");
                        String response = Utils.getUrlResponse(URL);
                        // The claim is made after the possibly slow fetch, so a timeout that fires
                        // during the fetch wins and this thread then backs off.
                        if (!revisionCheckDone.compareAndSet(false, true)) return;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // The revision file must be a JSON object with an integer
                            // "versionCode". A server value of 12 against an installed 11 starts
                            // the download, and any value of 11 or lower finishes startup.
                            int versionCode = jObj.getInt("versionCode");

                            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            if (versionCode > packageInfo.versionCode) {
                                // The download continues through the response listener above,
                                // which owns the remaining cleanup for this path.
                                mDownloadFileTask.execute(downloadTaskList);
                            } else {
                                if (checkUpdate.isShowing()) checkUpdate.dismiss();
                                executeTimeoutReceiver.stop();
                                Log.d(TAG, String.format("Current package is the latest version!\nCurrent Version : %1$d(%2$s)!", packageInfo.versionCode, packageInfo.versionName));
                                checkApplicationFinish(activity);
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "parse json error", ex);
                            if (checkUpdate.isShowing()) checkUpdate.dismiss();
                            executeTimeoutReceiver.stop();
                            checkApplicationFinish(activity);
                        } catch (PackageManager.NameNotFoundException ex) {
                            Log.e(TAG, "get package error", ex);
                            if (checkUpdate.isShowing()) checkUpdate.dismiss();
                            executeTimeoutReceiver.stop();
                            checkApplicationFinish(activity);
                        } catch (NullPointerException ex) {
                            Log.e(TAG, "parse json error", ex);
                            if (checkUpdate.isShowing()) checkUpdate.dismiss();
                            executeTimeoutReceiver.stop();
                            checkApplicationFinish(activity);
                        }
                    }

                    Looper.myLooper().quit();
                    Looper.loop();
                }
            });

            // With skipCheckUpdate, the check thread never runs and revisionCheckDone stays false
            // until the timeout claims it.
            if (skipCheckUpdate) {
                mDownloadFileTask.execute(downloadTaskList);
            } else {
                checkUpdateThread.start();
            }

            // The listener is registered before setTimeout arms the timer, so a timeout can never
            // fire without a handler.
            executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
                @Override
                public void onTimeout() {
                    try {
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }

                        // A running download is cancelled with interruption, and its dialog is
                        // dismissed here. If no download is running, startup is finished directly,
                        // but only if the check thread has not already claimed the outcome.
                        if (mDownloadFileTask.getStatus() == AsyncTask.Status.RUNNING) {
                            if (mDownloadFileTask.progressDialog != null && mDownloadFileTask.progressDialog.isShowing()) {
                                mDownloadFileTask.progressDialog.dismiss();
                            }
                            mDownloadFileTask.cancel(true);
                        } else if (revisionCheckDone.compareAndSet(false, true)) {
                            checkApplicationFinish(activity);
                        }

                        // Interrupting the thread asks a check that is still blocked on the
                        // network to stop.
                        if (checkUpdateThread.isAlive()) {
                            checkUpdateThread.interrupt();
                        }

                        executeTimeoutReceiver.stop();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            });
            executeTimeoutReceiver.setTimeout();
        }catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    /**
     * Requires matching package names and a non-empty signature array on the APK. The signatures
     * are compared as sets, so order and duplicates do not matter: {A, B} matches {B, A}, while
     * {A} does not match {A, B}.
     */
    private static boolean hasSameSigner(PackageInfo apkInfo, PackageInfo installedInfo) {
        return apkInfo.packageName != null
                && apkInfo.packageName.equals(installedInfo.packageName)
                && apkInfo.signatures != null && apkInfo.signatures.length > 0
                && installedInfo.signatures != null
                && new HashSet<>(Arrays.asList(apkInfo.signatures))
                        .equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
    }

    /**
     * Casts the activity to LaunchActivity, so the update check may only be started from
     * LaunchActivity. The work is posted to the UI thread because the callers run on the check
     * thread and in download callbacks.
     */
    private static void checkApplicationFinish(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LaunchActivity)activity).initPart2();
            }
        });
    }


    /**
     * Matches by substring of the service class name, so the name "Sync" matches any running
     * service whose class name contains it. Integer.MAX_VALUE asks for the whole list.
     */
    public static boolean isServiceRunning(Context ctx, String serviceName) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().contains(serviceName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Compares year, month and day only. Both days use the same month numbering, so no offset is
     * needed.
     */
    public static boolean isSameDay(CalendarDay src, CalendarDay trg) {
        return src.getYear() == trg.getYear() && src.getMonth() == trg.getMonth() && src.getDay() == trg.getDay();
    }

    /**
     * trg holds {year, month, day} as strings with the month counted from 1. The -1 lines it up
     * with getMonth(), so {year, "3", "7"} matches a day with month 2 and day 7. Non-numeric parts
     * throw NumberFormatException, and fewer than three elements throw
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isSameDay(CalendarDay src, String[] trg) {
        return  src.getYear() == Integer.parseInt(trg[0]) &&
                src.getMonth() == Integer.parseInt(trg[1])-1 &&
                src.getDay() == Integer.parseInt(trg[2]);
    }

    /**
     * Builds year-MM-DD by adding 1 to the month and zero-padding the month and day. A day with
     * month 2 and day 7 gives "…-03-07".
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

        return calendarDay.getYear() + "-" + month + "-" + day;
    }

}
