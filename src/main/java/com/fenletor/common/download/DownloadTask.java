/*
 * Describes one file to fetch: its source URL, the path it downloads to, its project destination,
 * and fields for sizes, timestamps, update need and status.
 */
package com.fenletor.common.download;

import com.fenletor.usher.common.ConfigManager;

import java.io.File;

public class DownloadTask {
	public String sourceUri;
	public String destinationPath;
	public String downloadingPath;
	public boolean needUpdate;
	public long srcFileSize;
	public long desFileSize;
	public long srcLastModified;
	public long desLastModified;
	public int status;
	
    public static final int STATUS_INITIAL = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_COMPLETED = 3;
	
	/**
	 * Both paths come from the last segment of src; for example, ".../menu/a.png" with destination
	 * "/img" gives downloadingPath LOCAL_DOWNLOAD_DIR + "/a.png" and destinationPath
	 * LOCAL_PROJECT_DIR + "/img/a.png".
	 */
	public DownloadTask(String src, String destination) {
		sourceUri = src;
		File file = new File(sourceUri);
		String fname = File.separator + file.getName();
		String downloadpath = ConfigManager.LOCAL_DOWNLOAD_DIR + fname;
		downloadingPath = downloadpath;
		destinationPath = ConfigManager.LOCAL_PROJECT_DIR + destination  + fname ;
		needUpdate = true;
		status = STATUS_INITIAL;
	}
}
