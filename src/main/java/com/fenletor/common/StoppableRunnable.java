package com.fenletor.common;

/**
 * A Runnable that can be called off: once stop() has been called, run() no longer calls
 * stoppableRun().
 */
public abstract class StoppableRunnable implements Runnable {
	private volatile boolean stopped = false;

	public abstract void stoppableRun();

	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		if (!stopped) {
			stoppableRun();
		}
	}
}
