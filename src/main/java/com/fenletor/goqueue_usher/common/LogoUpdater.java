/*
 * Downloads the logo images from the server's images folder into the project folder, then restarts
 * MainActivity when any of them has changed. downloadLogo records each file's last-modified time
 * and starts one download task per logo. Each success callback compares the current times with the
 * recorded ones. A failure is written to the log without being shown on screen. The singleton's
 * context is replaced on every getInstance call, and onSuccess casts it to MainActivity.
 */
package com.fenletor.goqueue_usher.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.model.DownloadRequest;
import com.fenletor.goqueue_usher.model.PostWebServiceListener;
import com.fenletor.goqueue_usher.ui.MainActivity;

import java.io.File;

public class LogoUpdater implements PostWebServiceListener {
	private static final String TAG = LogoUpdater.class.getSimpleName();
	
	/**
	 * Each entry is both the remote and the local base name. curModifiedDate is indexed in
	 * parallel with it.
	 */
	private final String logoFilename[] = {"logo_usher","logo_receipt"};
	
	private long curModifiedDate[];
	
	private Context context;
	private static LogoUpdater instance = null;
	
	public LogoUpdater(Context context) {
		this.context = context;
		curModifiedDate = new long[logoFilename.length];
	}
	
	public static synchronized LogoUpdater getInstance(Context context) {
		if (instance == null) {
			instance = new LogoUpdater(context);
		}
		// The cast in onSuccess requires this latest context to be a MainActivity.
		instance.context = context;
		return instance;
	}
	
	public void downloadLogo() {
		for(int i = 0; i < logoFilename.length; i++) {
			Log.d(TAG, "download logo: " + logoFilename[i]);
			Logo logo = new Logo(logoFilename[i]);
			File file = new File(logo.getLogoLocalPath());
			// lastModified gives 0 for a missing file, so a first download always counts as newer.
			curModifiedDate[i] = file.lastModified();
			DownloadRequest downloadRequest = new DownloadRequest(
					logo.getLogoURL(), logo.getLogoLocalPath(), this);
			WebService webservice = WebService.getInstance(context);
			webservice.new AsyncDownloadUrlWebServiceTask(
					curModifiedDate[i]).execute(downloadRequest);
		}
	}
	
	@Override
	public void onSuccess(int id) {
		Log.d(TAG, "onSuccess()");
		boolean reload = false;
		for(int i = 0; i < logoFilename.length; i++) {
			Logo logo = new Logo(logoFilename[i]);
			File file = new File(logo.getLogoLocalPath());
			if(curModifiedDate[i] < file.lastModified()) {
				reload = true;
				curModifiedDate[i] = file.lastModified();
			}
		}
		if(reload) {
			// The activity restarts with the intent it was started with, so the new images load.
			Intent intent = ((MainActivity) context).getIntent();
			((MainActivity) context).finish();
			context.startActivity(intent);
		}
	}

	@Override
	public void onFail() {
		LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_download_logo_fail), false);
	}
	
	private class Logo {
		String fileName;
		private static final String FILE_EXT = ".png";
		
		public Logo(String cat) {
			fileName = cat;
		}
		
		private String getLogoURL() {
			String returnURL;
			ConfigManager cm;
			SharedPreferences pref;
			cm = ConfigManager.getInstance(context);
			pref = cm.getConfigPref();
			// Builds the server address (from the preference or its resource default) + "/images/"
			// + name + ".png". For the host "host", this gives "host/images/logo_usher.png".
			returnURL = pref.getString(context.getString(R.string.pref_server_ip), context.getString(R.string.def_server_ip)) + ConfigManager.REMOTE_IMAGE_FOLDER + File.separator + fileName + FILE_EXT;
			if (!returnURL.startsWith(ConfigManager.HTTP_HEADER)) {
				returnURL = ConfigManager.HTTP_HEADER + returnURL;
			}
			return returnURL;
		}
		
		private String getLogoLocalPath() {
			// The result of this call is unused. The path comes only from static constants.
			ConfigManager.getInstance(context);
			return ConfigManager.LOCAL_PROJECT_DIR + File.separator + fileName + FILE_EXT;
		}
	}
}
