/*
 * Holds a remote path, a local path and a listener; the constructor sets all three, and there are
 * getters but no setters, so they never change afterwards.
 */
package com.fenletor.goqueue_usher.model;

public class DownloadRequest {
	private String remotePathUrl;
	private String localPathUrl;
	private PostWebServiceListener postWebServiceListener;
	
	public DownloadRequest(String remotePathUrl, String localPathUrl, PostWebServiceListener postWebServiceListener) {
		this.remotePathUrl = remotePathUrl;
		this.localPathUrl = localPathUrl;
		this.postWebServiceListener = postWebServiceListener;
	}

	public String getRemotePathUrl() {
		return remotePathUrl;
	}

	public String getLocalPathUrl() {
		return localPathUrl;
	}
	
	public PostWebServiceListener getPostWebServiceListener() {
		return postWebServiceListener;
	}
	
	
}
