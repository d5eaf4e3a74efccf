/*
 * Lays out the app's folder tree under the external storage root, gives access to preference
 * settings and holds shared timing constants. Every LOCAL_*_DIR path is built by joining string
 * constants, and each folder or file constant begins with a separator so plain concatenation
 * yields a valid path. getInstance rebinds the static pref and editor to the context it is given,
 * and getConfigPref returns that pref. initProjectFolders creates the local folders on disk, and
 * other classes then write into them.
 */
package com.fenletor.goqueue_usher.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class ConfigManager {
	private static final String TAG = ConfigManager.class.getSimpleName();
	
	/**
	 * Evaluated once when the class loads, and every local path below is derived from it.
	 */
	public final static String LOCAL_BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * A folder constant joins straight onto a directory string, so LOCAL_OFFLINE_DIR becomes
	 * "<base>/goQueue/offline".
	 */
	public final static String LOCAL_PROJECT_FOLDER = File.separator + "goQueue";
	public final static String LOCAL_PROJECT_DIR = LOCAL_BASE_DIR + LOCAL_PROJECT_FOLDER;
	public final static String LOCAL_OFFLINE_FOLDER = File.separator + "offline";
	public final static String LOCAL_OFFLINE_DIR = LOCAL_PROJECT_DIR + LOCAL_OFFLINE_FOLDER;
	public final static String LOCAL_APK_FOLDER = File.separator + "apk";
	public final static String LOCAL_APK_DIR = LOCAL_PROJECT_DIR + LOCAL_APK_FOLDER;
	public final static String REMOTE_APK_FOLDER = File.separator + "apk";
	public final static String LOCAL_DOWNLOAD_FOLDER = File.separator + "dl";
	public final static String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR + LOCAL_DOWNLOAD_FOLDER;
	public final static String LOCAL_SPECIALREQUEST_FOLDER = File.separator + "specialrequest";
	public final static String LOCAL_SPECIALREQUEST_DIR = LOCAL_PROJECT_DIR + LOCAL_SPECIALREQUEST_FOLDER;
	/**
	 * Appended after the server address when logo URLs are built in LogoUpdater, not to any local
	 * path.
	 */
	public final static String REMOTE_IMAGE_FOLDER = File.separator + "images";
	public final static String LOCAL_LOGS_FOLDER = File.separator + "logs";
	public final static String LOCAL_LOGS_DIR = LOCAL_PROJECT_DIR + LOCAL_LOGS_FOLDER;
	public final static String REMOTE_LOGS_FOLDER = File.separator + "logs";
	
	/**
	 * These names also start with a separator, so they must be concatenated onto a directory
	 * string rather than passed as the child argument of File(dir, name).
	 */
	public final static String WIFI_CONFIG_FILE_NAME = File.separator + "wificonfig.xml";
	public final static String APK_FILE_NAME = File.separator + "goQueue_usher.apk";
	public final static String REVISION_FILE_NAME = File.separator + "revision.txt";
	
	public final static String IMAGE_RECEIPT = File.separator + "logo_receipt.png";
	/**
	 * Despite the suffix, this and the other IMAGE_*_DIR values are full file paths. LogoUpdater
	 * writes to the same path, since LOCAL_PROJECT_DIR + "/" + "logo_receipt" + ".png" is the same
	 * string.
	 */
	public final static String IMAGE_RECEIPT_DIR = LOCAL_PROJECT_DIR + IMAGE_RECEIPT;

	public final static String IMAGE_MAIN = File.separator + "logo_usher.png";
	public final static String IMAGE_MAIN_DIR = LOCAL_PROJECT_DIR + IMAGE_MAIN;

	public final static String IMAGE_SQUARE = File.separator + "logo_square.png";
	public final static String IMAGE_SQUARE_DIR = LOCAL_PROJECT_DIR + IMAGE_SQUARE;
	
	/**
	 * Static and shared by every caller. These are assigned only in getInstance, so they stay null
	 * until it has run once.
	 */
	static SharedPreferences pref;
	static SharedPreferences.Editor editor;
	
	private static Context context;
	
	//HTTP header
	public static final String HTTP_HEADER = "http://";
	
	// Shared Preferences
	public static String PREF_SCHEDULE_PING_INTERVAL = "schedulePingInterval";
	public static long DEF_SCHEDULE_PING_INTERVAL = 15;
	
	public static String PREF_ADMIN_PASSWORD = "pref_admin_password";
	public static String DEF_ADMIN_PASSWORD = "5889";

	// Shared pref mode
	public static int PRIVATE_MODE = 0;
	
	// Sharedpref file name
	public static String PREF_NAME = "goQueue_usher";
	
	private static ConfigManager instance = null;
	
	/**
	 * The instance is created once, but context, pref and editor are replaced on every call, so
	 * the context from the last caller wins.
	 */
	public static ConfigManager getInstance(Context _context){
		if(instance == null){
			instance = new ConfigManager();
		}
		context = _context;
		// Reads the default shared preferences file. PREF_NAME and PRIVATE_MODE are not used here.
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = pref.edit();
		
		return instance;
	}
	
	/**
	 * Returns the preferences bound by the most recent getInstance call.
	 */
	public SharedPreferences getConfigPref(){
		return pref;
	}
	
//------------------------------------------------------------------------	
	// APK Checker timer time interval (10 minutes)
	public static final int APK_VERSION_CHECKER_TIMER_INTERVAL = 60 * 10 * 1000;
	
    public static final int ASYNC_WEBSERVICE_CALL_TIMEOUT = 10000;
	public static final int DOWNLOAD_RETRY_COUNT = 6;
	
//------------------------------------------------------------------------
	public static void initProjectFolders() {
		// mkdirs also creates missing parents, so this first call creates LOCAL_PROJECT_DIR as
		// well. Its boolean result is ignored.
		if(!new File(LOCAL_SPECIALREQUEST_DIR).exists()){
			new File(LOCAL_SPECIALREQUEST_DIR).mkdirs();
		}
		
		if(!new File(LOCAL_OFFLINE_DIR).exists()){
			new File(LOCAL_OFFLINE_DIR).mkdirs();
		}
		
		if(!new File(LOCAL_APK_DIR).exists()){
			new File(LOCAL_APK_DIR).mkdirs();
		}
		
		if(!new File(LOCAL_DOWNLOAD_DIR).exists()){
			new File(LOCAL_DOWNLOAD_DIR).mkdirs();
		}
		
		if(!new File(LOCAL_LOGS_DIR).exists()){
			new File(LOCAL_LOGS_DIR).mkdirs();
		}

		// mkdir creates only the last path segment. When the Downloads directory already exists it
		// just returns false.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.mkdir();
	}
	
}
