/*
 * Holds a remote source path, a local destination path and the listener to notify. All three are
 * set only in the constructor and are then exposed through getters.
 */
package com.fenletor.usher.model;

public class DownloadRequest {
    private String remotePathUrl, localPathUrl;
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
