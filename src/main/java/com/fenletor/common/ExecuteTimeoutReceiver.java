/*
 * Arms a one-shot wake-up alarm that broadcasts TIMEOUT_ACTION after a delay, and forwards that
 * broadcast to a registered listener. The Context constructor fetches the AlarmManager and
 * registers this instance for the action. setTimeout then schedules the alarm, and stop cancels it
 * and unregisters the receiver. Only the Context constructor sets am and mContext, so setTimeout
 * and stop need an instance built that way.
 */
package com.fenletor.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Calendar;

public class ExecuteTimeoutReceiver extends BroadcastReceiver {
	
	private final static String TAG = ExecuteTimeoutReceiver.class.getSimpleName();
	/**
	 * 300 * 1000 = 300000 ms, which is five minutes.
	 */
	private static final long DEF_TIMEOUT = 300 * 1000L;
	AlarmManager am;
	PendingIntent pi;
	private Context mContext;
	public static final String TIMEOUT_ACTION = "com.fenletor.gomenu.TIMEOUT";
	
	
	private OnTimeoutListener mOnTimeoutListener;
	
	public ExecuteTimeoutReceiver (){
	}
	
	public ExecuteTimeoutReceiver (Context context){
		mContext = context;
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		context.registerReceiver(this, new IntentFilter(TIMEOUT_ACTION));
	}
	
	public static interface OnTimeoutListener {
		public void onTimeout();
	}

	/**
	 * receive time out intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "timeout!");
		if (mOnTimeoutListener != null)
			mOnTimeoutListener.onTimeout();
	}
	
	/**
	 * set to default time out (300 seconds)
	 */
	public void setTimeout(){
		setTimeout(DEF_TIMEOUT);
	}
	
	/**
	 * set time out(milliseconds) at first time to start count time out
	 * 
	 * @param timeout
	 */
	public void setTimeout(long timeout){
		Calendar cal = Calendar.getInstance();

		// The request code is the current time truncated to int, so each call usually creates a
		// new PendingIntent; pi keeps only the latest one, which is the one stop cancels.
		pi = PendingIntent.getBroadcast(mContext, (int)cal.getTimeInMillis(), new Intent(TIMEOUT_ACTION), 0);
		// The trigger time is wall-clock now plus the timeout; for example, a timeout of 2000
		// fires two seconds later, and RTC_WAKEUP wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, (cal.getTimeInMillis()+timeout), pi);
		Log.d(TAG, String.format("if execution not finish within %1$dms, system will stop the current execution!", (Long)timeout));

	}
	
	/**
	 * stop count time out
	 */
	public void stop(){
		// The exception is swallowed so that a second stop, which would unregister an already
		// removed receiver, does nothing.
		try {
			// A null pi means setTimeout never ran, so nothing is cancelled and the receiver stays
			// registered.
			if (pi != null){
				Log.d(TAG, "stop count time out");
				am.cancel(pi);
				mContext.unregisterReceiver(this);
			}
		} catch (Exception ignoreException) { }
	}
	
	public void setOnTimeoutListener(OnTimeoutListener listener){
		mOnTimeoutListener = listener;
	}
}
