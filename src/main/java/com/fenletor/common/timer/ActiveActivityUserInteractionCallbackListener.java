/*
 * Callback for user interaction in the active activity; IdleTimerFacade restarts its countdown.
 */
package com.fenletor.common.timer;

public interface	ActiveActivityUserInteractionCallbackListener {
	void activeActivityUserInteractionOccurred();
}
