/*
 * Callback for a web request: onSuccess receives a status code, onFail receives nothing.
 */
package com.fenletor.usher.model;

public interface PostWebServiceListener {

    public void onSuccess(int status);
    public void onFail();
}
