/*
 * Callback for the outcome of an asynchronous operation: success, failure with a message, or
 * cancellation.
 */
package com.fenletor.common;

public interface ResponseListener {
	void responseSuccessfully();
	void responseFailed(String msg);
	void onCancelled();
}
