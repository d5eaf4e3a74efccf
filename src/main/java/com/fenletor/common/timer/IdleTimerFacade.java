/*
 * Shared one-shot idle timer that notifies a single listener on the main thread after a period
 * with no user interaction. getInstance refreshes the stored context and the delay from the
 * screen-saver setting on every call, so it must run before startIdleTimer. On an instance built
 * only with the public constructor, the delay stays 0 and the timer fires at once. Each reported
 * interaction cancels the pending countdown and starts a new one.
 */
package com.fenletor.common.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenletor.usher.common.QueueConfig;

import java.util.Timer;
import java.util.TimerTask;

public class IdleTimerFacade implements ActiveActivityUserInteractionCallbackListener {
	private static final String TAG = IdleTimerFacade.class.getSimpleName();
	private static IdleTimerFacade instance;		//singleton class
	Context context;

	IdleTimerCallbackListener idleTimerCallbackListener = null;
	Timer idleTimer = null;
	private int time_ms_to_go_idle;

	public IdleTimerFacade() {
	}

	public static synchronized IdleTimerFacade getInstance(Context context) {
		if (IdleTimerFacade.instance == null ) {
			IdleTimerFacade.instance = new IdleTimerFacade();
		}

		// update references to context before returning instance
		IdleTimerFacade.instance.context = context;
		// The setting is in seconds, so "30" gives 30000 ms; a non-numeric value makes parseInt
		// throw NumberFormatException.
		IdleTimerFacade.instance.time_ms_to_go_idle = Integer.parseInt(QueueConfig.getInstance().getUshersettingsScreenSaver())*1000;

		return IdleTimerFacade.instance;
	}

	public void  stopIdleTimer()  {
		if(idleTimer != null) {
			// Cancelling discards a task that has not run yet; a timeout already posted to the
			// main thread is still delivered.
			idleTimer.cancel();
			idleTimer = null;
		}
	}



	public 	void startIdleTimer() {
		// A new Timer is needed on each start because a cancelled Timer cannot accept further
		// tasks.
		idleTimer = new Timer();
		TimerTask i = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer thread, so it hands off to a main-looper Handler to
				// invoke the listener on the UI thread; the listener is read at that moment, so
				// one set after starting is still called.
				Handler h = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						if(idleTimerCallbackListener != null) {
							idleTimerCallbackListener.idleTimeoutOccurred();
						}
						super.handleMessage(msg);
					}
				};
				h.sendMessage(h.obtainMessage());
			}
		};
		idleTimer.schedule(i, time_ms_to_go_idle);
	}


	public 	void resetIdleTimer() {
		stopIdleTimer();
		startIdleTimer();
	}


	public IdleTimerCallbackListener getIdleTimerCallbackListener() {
		return idleTimerCallbackListener;
	}

	public void setIdleTimerCallbackListener(IdleTimerCallbackListener idleTimerCallbackListener) {
		this.idleTimerCallbackListener = idleTimerCallbackListener;
	}

	@Override
	public void activeActivityUserInteractionOccurred() {
		resetIdleTimer();
	}
}
