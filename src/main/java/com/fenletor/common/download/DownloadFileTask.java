/*
 * Downloads a batch of DownloadTask entries one after another on a background thread, skipping
 * files whose local copy already carries the server's last-modified time, then reports to a
 * ResponseListener. The constructor reads the server address from preferences, wires the given
 * dialog's cancel to cancel(true), and can replace that dialog with its own horizontal progress
 * dialog. The current index is shared with onProgressUpdate, which uses it to label the dialog.
 * onPostExecute or onCancelled dismisses the dialog and calls the listener without a null check,
 * so setResponseListener must be called before the task finishes.
 */
package com.fenletor.common.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.fenletor.common.ResponseListener;
import com.fenletor.common.Utils;
import com.fenletor.common.network.NetworkHelper;
import com.fenletor.usher.R;
import com.fenletor.usher.common.ConfigManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<DownloadTask, Integer, String> {
	private final static String TAG = DownloadFileTask.class.getSimpleName();
	
	/**
	 * Each loop iteration overwrites this, so the value reported at the end reflects only the last
	 * task processed.
	 */
	boolean downloadSuccess = false;
	/**
	 * This index is advanced on the background thread and read on the UI thread in
	 * onProgressUpdate.
	 */
	int current = 0;
	int rows = 0;
	int lenghtOfFile = 0;
	DownloadTask[] paths;
	DownloadTask[] dl_paths;
	ResponseListener responseListener;
	boolean showProgress =  false;
	DownloadTask curTask = null;
	public ProgressDialog progressDialog;
	boolean debug;
	String fpath;
	Context mContext;
	ProgressDialog mProgressDialog;
	String downloadUrl;
	

	public DownloadFileTask(Context context, ProgressDialog progress, boolean showProgress) {
		mContext = context;
		mProgressDialog = progress;
		this.showProgress = showProgress;
		mContext.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
		downloadUrl = ConfigManager.getInstance(mContext).getConfigPref().getString(mContext.getString(R.string.pref_server_ip), mContext.getString(R.string.def_server_ip));
		if (mProgressDialog != null) {
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		if (showProgress) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			try {
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setCancelable(false);
				progressDialog.setTitle("Downloading");
				progressDialog.setMessage("Downloading file..");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			} catch (Exception ignoreIfException) {
			}
		}
	}

	public void setResponseListener(ResponseListener listener){
		responseListener = listener;
	}
	

	@Override
	protected  void onPreExecute(){
		super.onPreExecute();
		if(!Utils.isNetworkAvailable(mContext)){
			if (showProgress) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			// Cancelling here means doInBackground still runs, but its loop stops at the first
			// isCancelled check, and onCancelled runs instead of onPostExecute.
			super.cancel(true);
		}	
	}
	
	/**
	 * @param paths: file path you want to download
	 *                 
	 */
	@Override
	protected String doInBackground(DownloadTask... paths) {
		// When Utils.checkConnection rejects the configured server address, Wi-Fi is toggled, but
		// only if the user's preference enables the Wi-Fi function.
		if(!Utils.checkConnection(downloadUrl)){
			Log.d(TAG, "wifi sleep!");
			boolean isEnabledWifi = ConfigManager.getInstance(mContext).getConfigPref().getBoolean(mContext.getString(R.string.pref_enabled_wifi), mContext.getResources().getBoolean(R.bool.def_enabled_wifi));
			if(isEnabledWifi){ //only turn on if wifi function is enabled by user
				NetworkHelper.toggleWifiEnabled(mContext);
			}
		}
		this.paths = paths;
		for(int i=0;i<this.paths.length;i++){
			System.out.println((i+1)+":  "+this.paths[i].sourceUri);
		}
		rows = paths.length;
		while (current < rows) {
			if(isCancelled()){
				break;
			}

			InputStream input = null;
			OutputStream output = null;
			try {
				publishProgress(0);
				curTask = this.paths[current];
				String sUrl = curTask.sourceUri;

				URL url = new URL(sUrl);
	    		Log.d(TAG, "downloading url :"+url.toString());

				File destiFile = new File(curTask.destinationPath);
				long desLastModifed = Utils.getLastModified(sUrl);
				// The file is fetched only if it is missing or its timestamp differs from the
				// server's; for example, a server time of 1000 and a local time of 1000 skip the
				// download.
				if (!destiFile.exists() || (desLastModifed != destiFile.lastModified())) {

					// The HEAD request only reads the content length, and a second connection
					// below does the actual GET.
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(5000);
					connection.setRequestMethod("HEAD");
					connection.connect();

					File file = new File(sUrl);
					String fname = File.separator + file.getName();
					String path = ConfigManager.LOCAL_DOWNLOAD_DIR + fname;

					File temp = new File(path);

					lenghtOfFile = connection.getContentLength();
					connection.disconnect();
					curTask.srcFileSize = lenghtOfFile;
					// The read timeout is one millisecond per ten bytes, with a floor of 2000 ms;
					// for example, 50000 bytes gives 5000 ms, and 10000 bytes gives 1000, which is
					// raised to 2000.
					int time_out = lenghtOfFile/10 > 2000 ? lenghtOfFile/10 : 2000;
					HttpURLConnection download = (HttpURLConnection) url.openConnection();
					download.setReadTimeout(time_out);
					Log.d(TAG, "Lenght of file: " + lenghtOfFile);
					input = new BufferedInputStream(download.getInputStream());
					// The output path is the download directory plus the last segment of the URL,
					// the same path that DownloadTask builds as downloadingPath.
					output = new FileOutputStream(ConfigManager.LOCAL_DOWNLOAD_DIR + fname);

					byte data[] = new byte[8192];

					long total = 0;
					int count = 0;

					while ((count = input.read(data)) != -1) {
						if(isCancelled()){
							break; 
						}
						total += count;
						// The percentage uses long integer division; for example, 4096 bytes of
						// 8192 gives 50.
						publishProgress(Math.round(total * 100 / lenghtOfFile));
						output.write(data, 0, count);
					}

					output.flush();

					output.close();
					input.close();
					
					// The file is stamped with the server's time so the comparison above matches
					// on the next run and the file is skipped.
					temp.setLastModified(desLastModifed);
					downloadSuccess = true;
				} else {
					Log.d(TAG, "File up to date");
					curTask.needUpdate = false;
					publishProgress(100);
					downloadSuccess = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "download file error : " + e.toString());
				closeQuietly(output);
				closeQuietly(input);
				downloadSuccess = false;
			}
			current++;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (showProgress) {
			try {
				
				// This guard is needed because the update runs later on the UI thread, when
				// current may already have reached rows.
				if (current < rows) {
					String strLenghtOfFile = Utils.toReadableFileSize(lenghtOfFile);
					progressDialog.setMessage("Downloading " + curTask.sourceUri
							+ "\n\tsize : " + strLenghtOfFile + "\n\t" +
							Integer.toString((current + 1)) + " of " + Integer.toString(rows));
				}

				progressDialog.setProgress(progress[0]);
			} catch (Exception ex) {
				Log.d(TAG, "Error on Progress update : " + ex.toString());
			}
		}
	}
	
	@Override
	protected void onCancelled(){
		dismissProgressDialog();
		downloadSuccess = false;
		if(debug){
			// When debug is set, a cancellation is reported to the listener as a success.
			responseListener.responseSuccessfully();
		}else{
			responseListener.onCancelled();
		}

		// After a cancel, every file in LOST.DIR under the base directory is deleted.
		File folder = new File(ConfigManager.LOCAL_BASE_DIR+"/LOST.DIR");
		if(folder.exists()){
			File[] sd = new File(ConfigManager.LOCAL_BASE_DIR+"/LOST.DIR").listFiles();
			if(sd.length>0){
				for(int j=0;j<sd.length;j++){
					sd[j].delete();
				}
			}
		}
		super.onCancelled();

	}

	@Override
	protected void onPostExecute(String result) {
		dismissProgressDialog();
		
		if (downloadSuccess) {
			responseListener.responseSuccessfully();
		} else {
			responseListener.responseFailed("Download Fail");
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Close errors are ignored because this runs only on the failure path, after the download
	 * error has been logged.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
