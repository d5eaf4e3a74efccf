/*
 * A two-method callback that reports failure, or success with an int size.
 */
package com.fenletor.goqueue_usher.model;

public interface PostWebServiceListener {

	void onFail();
	void onSuccess(int size);

}
