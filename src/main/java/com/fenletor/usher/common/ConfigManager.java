/*
 * Central holder of the app's storage paths, timing constants and preference access. Every local
 * path is built by joining separator-prefixed segments onto the external storage root, so each
 * folder constant starts with File.separator and can be appended directly. getInstance must be
 * called with a Context before any instance method, because it fills the shared static context,
 * preferences and editor that those methods read. getLogFileNamePrefix reads preferences through
 * the application context instead and needs no instance. initProjectFolders creates the directory
 * tree that other classes write logs, downloads and offline pages into.
 */
package com.fenletor.usher.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.fenletor.common.GoQueueApplication;
import com.fenletor.usher.R;

import java.io.File;

public class ConfigManager {
    private static final String TAG = "ConfigManager";
    public static final int ASYNC_WEBSERVICE_CALL_TIMEOUT = 10000;
    /**
     * 1000 ms times 60 times 10 gives 600000 ms, which is ten minutes.
     */
    public static final int APK_VERSION_CHECKER_TIMER_INTERVAL = 1000 * 60 * 10;
    public static final int DOWNLOAD_RETRY_COUNT = 6;
    public static final String HTTP_HEADER = "http://";
    /**
     * Evaluated once when the class loads, and every LOCAL_*_DIR and *_DIR path below is derived
     * from it; for example, the offline directory is this root followed by /goQueue/offline.
     */
    public static final String LOCAL_BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String LOCAL_PROJECT_FOLDER = File.separator + "goQueue";
    public static final String LOCAL_PROJECT_DIR = LOCAL_BASE_DIR + LOCAL_PROJECT_FOLDER;
    public static final String LOCAL_OFFLINE_FOLDER = File.separator + "offline";
    public static final String LOCAL_OFFLINE_DIR = LOCAL_PROJECT_DIR
            + LOCAL_OFFLINE_FOLDER;
    public static final String LOCAL_APK_FOLDER = File.separator + "apk";
    public static final String LOCAL_APK_DIR = LOCAL_PROJECT_DIR
            + LOCAL_APK_FOLDER;
    public static final String REMOTE_APK_FOLDER = File.separator + "apk";
    public static final String LOCAL_DOWNLOAD_FOLDER = File.separator + "dl";
    public static final String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR
            + LOCAL_DOWNLOAD_FOLDER;
    public static final String LOCAL_SPECIALREQUEST_FOLDER = File.separator + "specialrequest";
    public static final String LOCAL_SPECIALREQUEST_DIR = LOCAL_PROJECT_DIR + LOCAL_SPECIALREQUEST_FOLDER;
    public static final String REMOTE_IMAGE_FOLDER = File.separator + "conf-images";
    public static final String LOCAL_LOGS_FOLDER = File.separator + "logs";
    public static final String LOCAL_LOGS_DIR = LOCAL_PROJECT_DIR
            + LOCAL_LOGS_FOLDER;
    public static final String REMOTE_LOGS_FOLDER = File.separator + "logs";
    public static final String WIFI_CONFIG_FILE_NAME = File.separator + "wificonfig.xml";
    public static final String APK_FILE_NAME = File.separator + "goQueue_usher.apk";
    public static final String REVISION_FILE_NAME = File.separator + "revision.txt";

    /**
     * Image names keep the leading separator, so LOCAL_PROJECT_DIR + IMAGE_RECEIPT yields a file
     * directly inside the project folder rather than a subfolder.
     */
    public static final String IMAGE_RECEIPT = File.separator + "logo_receipt.bmp";
    public static final String IMAGE_RECEIPT_DIR = LOCAL_PROJECT_DIR
            + IMAGE_RECEIPT;
    public static final String IMAGE_MAIN = File.separator + "logo_usher.png";
    public static final String IMAGE_MAIN_DIR = LOCAL_PROJECT_DIR
            + IMAGE_MAIN;
    public static final String IMAGE_SQUARE = File.separator + "logo_square.png";
    public static final String IMAGE_SQUARE_DIR = LOCAL_PROJECT_DIR
            + IMAGE_SQUARE;
    public static final String LOCAL_TEMPORARY_BITMAP_PRINT_JOB_FOLDER = File.separator + "printJob";
    public static final String LOCAL_TEMPORARY_BITMAP_PRINT_JOB_DIR = LOCAL_PROJECT_DIR + LOCAL_TEMPORARY_BITMAP_PRINT_JOB_FOLDER;
    public static final String IMAGE_PROMOTION = File.separator + "promotion.bmp";
    public static final String IMAGE_PROMOTION_DIR = LOCAL_PROJECT_DIR + IMAGE_PROMOTION;
    public static final String IMAGE_RECEIPT_FOOTER = File.separator + "footer_receipt.bmp";
    public static final String IMAGE_RECEIPT_FOOTER_DIR = LOCAL_PROJECT_DIR + IMAGE_RECEIPT_FOOTER;

    /**
     * These preference keys and defaults are non-final statics, so any code can reassign them at
     * run time.
     */
    public static String PREF_SCHEDULE_PING_INTERVAL = "schedulePingInterval";
    public static long DEF_SCHEDULE_PING_INTERVAL = 15;
    public static String PREF_ADMIN_PASSWORD = "pref_admin_password";
    public static String DEF_ADMIN_PASSWORD = "5889";

    public static String PREF_NAME = "goQueue_usher";
    public static int PRIVATE_MODE = 0;

    /**
     * Shared by all callers, and each getInstance call overwrites these three with values from the
     * most recent Context.
     */
    private static Context context = null;
    static SharedPreferences pref;
    static SharedPreferences.Editor editor;
    private static ConfigManager instance = null;


    /**
     * Creates the single instance lazily but rebinds context, pref and editor on every call, so
     * the last caller's Context is the one used; the method is not synchronized.
     */
    public static ConfigManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new ConfigManager();
        }
        context = appContext;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
        return instance;
    }

    public SharedPreferences getConfigPref() {
        return pref;
    }

    /**
     * mkdirs also creates missing parents, so the first call makes /goQueue itself and leaves
     * existing folders untouched. Run this before logs or offline files are written, since those
     * writers create only the last path level or none.
     */
    public void initProjectFolders() {
        // local directories for the project, where local files are stored
        File file = new File(LOCAL_SPECIALREQUEST_DIR);
        if (!file.exists())
            file.mkdirs();
        file = new File(LOCAL_OFFLINE_DIR);
        if (!file.exists())
            file.mkdirs();
        file = new File(LOCAL_APK_DIR);
        if (!file.exists())
            file.mkdirs();
        file = new File(LOCAL_DOWNLOAD_DIR);
        if (!file.exists())
            file.mkdirs();
        file = new File(LOCAL_LOGS_DIR);
        if (!file.exists())
            file.mkdirs();
        file = new File(LOCAL_TEMPORARY_BITMAP_PRINT_JOB_DIR);
        if (!file.exists())
            file.mkdirs();
        // mkdir creates only the last path level and returns false without error if the Downloads
        // folder already exists.
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        file.mkdir();
    }

    public boolean isUsherMode() {
        // The stored mode is compared with String.matches, which requires the whole string to
        // match, so only exactly "u" counts and "usher" does not.
        String mode = pref.getString(context.getString(R.string.pref_mode), context.getString(R.string.def_mode));
        return mode.matches("u");
    }

    public boolean isClientMode() {
        String mode = pref.getString(context.getString(R.string.pref_mode), context.getString(R.string.def_mode));
        return mode.matches("c");
    }

    /**
     * Static, so it works without getInstance; it returns the lowercased mode label for the two
     * known modes and an empty string for any other stored value.
     */
    public static String getLogFileNamePrefix() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GoQueueApplication.getAppContext());
        String mode = pref.getString(GoQueueApplication.getAppContext().getString(R.string.pref_mode), GoQueueApplication.getAppContext().getString(R.string.def_mode));
        switch (mode) {
            case "u":
                return GoQueueApplication.getAppContext().getString(R.string.mode_entry_usher).toLowerCase();
            case "c":
                return GoQueueApplication.getAppContext().getString(R.string.mode_entry_client).toLowerCase();
            default:
                return "";
        }
    }
}
