/*
 * Callback IdleTimerFacade invokes on the main thread once the idle delay elapses.
 */
package com.fenletor.common.timer;

public interface	IdleTimerCallbackListener {
	void idleTimeoutOccurred();
}
