/*
 * Refreshes a fixed set of logo and receipt images from the server's image folder, and restarts
 * the current activity when any of them changed on disk. downloadLogo records each local file's
 * modification time and starts one asynchronous download per file, with this object as listener.
 * onSuccess and onFail count completions, and once every file has reported, onTaskFinish compares
 * the times. The Context passed at first creation is kept and must be an Activity for the restart
 * to work.
 */
package com.fenletor.usher.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenletor.usher.R;
import com.fenletor.usher.model.DownloadRequest;
import com.fenletor.usher.model.PostWebServiceListener;

import java.io.File;

public class LogoUpdater implements PostWebServiceListener {
    private static final String TAG = LogoUpdater.class.getSimpleName();

    private static LogoUpdater instance;
    public static boolean firstLaunchUpdateChecking = true;
    private Context context;

    private int successTask;
    private int failTask;
    private final String[] logoFilename = {
            "logo_usher.png",
            "logo_main.png",
            "goqueue_logo.png",
            "logo_receipt.bmp",
            "footer_receipt.bmp",
            "promotion.bmp"
    };
    /**
     * One slot per entry of logoFilename at the same index; File.lastModified returns 0 for a
     * missing file, so any newly downloaded file counts as newer.
     */
    private long[] curModifiedDate = new long[logoFilename.length];

    private class Logo {
        String fileName;

        Logo(String fileName) {
            this.fileName = fileName;
        }

        private String getLogoURL() {
            String url = ConfigManager.getInstance(context).getConfigPref().getString(context.getString(R.string.pref_server_ip), context.getString(R.string.def_server_ip)) + ConfigManager.REMOTE_IMAGE_FOLDER + File.separator + fileName;
            if (!url.startsWith(ConfigManager.HTTP_HEADER)) {
                url = ConfigManager.HTTP_HEADER + url;
            }
            return url;
        }

        private String getLogoLocalPath() {
            return ConfigManager.LOCAL_PROJECT_DIR + File.separator + fileName;
        }
    }

    public LogoUpdater(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the first instance and ignore their own Context.
     */
    public synchronized static LogoUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new LogoUpdater(context);
        }

        return instance;
    }

    public void downloadLogo() {
        // Both counters are reset so that each round counts from zero.
        successTask = 0;
        failTask = 0;
        for (int i = 0; i < logoFilename.length; i++) {

            Log.d(TAG, "download logo: " + logoFilename[i]);
            Logo tmpLogo = new Logo(logoFilename[i]);
            File file = new File(tmpLogo.getLogoLocalPath());
            curModifiedDate[i] = file.lastModified();
            DownloadRequest mReq = new DownloadRequest(tmpLogo.getLogoURL(), tmpLogo.getLogoLocalPath(), this);
            WebService.getInstance(context).new AsyncDownloadUrlWebServiceTask(curModifiedDate[i]).execute(mReq);
        }

    }

    @Override
    public void onSuccess(int requestCode) {
        successTask += 1;
        onTaskFinish();
    }

    @Override
    public void onFail() {
        failTask += 1;
        onTaskFinish();
        LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_download_logo_fail), false);
    }

    public void onTaskFinish() {
        // Waits until every file has reported, for example 6 of 6, whether each download succeeded
        // or failed.
        if (successTask + failTask < logoFilename.length)
            return;

        boolean restart = false;
        for (int i = 0; i < logoFilename.length; i++) {
            Logo tmpLogo = new Logo(logoFilename[i]);
            File file = new File(tmpLogo.getLogoLocalPath());
            Log.i("MODIFIED", String.valueOf(curModifiedDate[i]));
            Log.i("MODIFIED", String.valueOf(file.lastModified()));
            if (curModifiedDate[i] < file.lastModified()) {
                restart = true;
            }

        }
        // Restarts by finishing the activity and starting its own Intent again, so the new images
        // are loaded.
        if (restart) {
            Intent intent = ((Activity) context).getIntent();
            ((Activity) context).finish();
            context.startActivity(intent);
        }
    }
}
