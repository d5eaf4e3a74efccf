/*
 * Connects the UI to MQTTService through a pair of Messengers. The UI queues requests with the
 * what codes 3 to 6 on short-lived threads, and each thread waits until the service is bound. The
 * static IncomingHandler receives the service's MQTT_ACTION_* messages and sends each one to a
 * singleton: the queue, booking, quota or printer singleton, or MainActivity. doBindService must
 * run before any request can be delivered. mContext holds whichever context was passed to
 * getInstance most recently, and both binding and message handling use it.
 */
package com.fenletor.goqueue_usher.mqtt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.fenletor.common.ResponseListener;
import com.fenletor.common.Utils;
import com.fenletor.goqueue_usher.booking.BookingListInstance;
import com.fenletor.goqueue_usher.printer.PrinterInstance;
import com.fenletor.goqueue_usher.queue.QueueListInstance;
import com.fenletor.goqueue_usher.queue.Ticket;
import com.fenletor.goqueue_usher.quota.QuotaListInstance;
import com.fenletor.goqueue_usher.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTUIMessenger {
	private static final String TAG = MQTTUIMessenger.class.getSimpleName();

	public static final String MQTT_GROUP = "group";
	public static final String MQTT_PPL = "ppl";
	public static final String MQTT_TICKET_NO = "ticketNo";
	public static final String MQTT_TIME = "time";
	public static final String MQTT_DATE = "date";
	public static final String MQTT_QUOTA = "quota";
	public static final String MQTT_QUEUE = "queue";
	public static final String MQTT_BOOKING = "booking";

	/**
	 * Incoming what codes from the service. The outgoing codes are separate: register 1,
	 * unregister 2, subscribe 3, unsubscribe 4, publish or status 5, connect 6. Because of this, 5
	 * and 6 mean different things in each direction.
	 */
	public static final int MQTT_ACTION_UPDATE_APP     			= 1;
	public static final int MQTT_ACTION_REBOOT 	      			= 2;
	public static final int MQTT_ACTION_UPDATE_TICKET_PANEL		= 3;
	public static final int MQTT_ACTION_REPRINT 	  			= 4;
	public static final int MQTT_ACTION_STATUS 			  		= 5;
	public static final int MQTT_ACTION_UPDATE_BOOKING_PANEL	= 6;
	public static final int MQTT_ACTION_UPDATE_QUOTA_PANEL		= 7;
	public static final int MQTT_ACTION_UPDATE_IVRS_STATUS		= 8;

	static volatile Messenger mService = null;
	static volatile boolean mIsBound;
	/**
	 * Set as replyTo on every outgoing message so that the service can post MQTT_ACTION_* messages
	 * back to IncomingHandler.
	 */
	static final Messenger mMessenger = new Messenger(new IncomingHandler());
	private static Context mContext;
	private static ResponseListener mResponseListener;

	private static volatile MQTTUIMessenger instance = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mService = new Messenger(service);
			mIsBound = true;
			Log.d(TAG, "Attached.");

			try {
				// What code 1 hands mMessenger to the service as soon as the binding completes.
				// Without it, the service would have no reply target for IncomingHandler.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Registering reply messenger with service failed", e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			// With this cleared, pending senders keep waiting until the service connects again.
			mIsBound = false;
			Log.d(TAG, "Disconnected.");
		}
	};

	/**
	 * Get the single instance of MQTTUIMessenger
	 *
	 * @param context
	 * @return instance of MQTTUIMessenger
	 */
	public static MQTTUIMessenger getInstance(Context context) {
		// Unlike MQTTTopicFactory, this check is not synchronized. The context is replaced on
		// every call, even when the instance already exists.
		if (instance == null) {
			instance = new MQTTUIMessenger();
		}

		mContext = context;
		return instance;
	}

	/**
	 * handle incoming message from background service
	 */
	static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				String responseString;
				JSONObject responseJson;
				JSONArray responseJsonArray;
				// Every case reads its payload from this bundle. The keys are the MQTT_* string
				// constants above.
				Bundle data = msg.getData();

				// always show over the lock screen and wake the screen
				((Activity)mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

				// Any exception thrown in a case is caught below and only logged, and the message
				// is dropped. This covers a failed Activity cast and a missing or malformed JSON
				// payload, which makes the JSONObject or JSONArray constructor throw.
				switch (msg.what) {
					case MQTT_ACTION_UPDATE_APP:
						break;

					case MQTT_ACTION_REBOOT:
						Utils.rebootDevice(mContext);
						break;

					case MQTT_ACTION_STATUS:
						// The status update is applied only when the current context is
						// MainActivity. For any other context it is silently ignored.
						if (mContext instanceof MainActivity) {
							boolean status = data.getBoolean("status");
							((MainActivity) mContext).updateMqttStatus(status);
						}
						break;

					case MQTT_ACTION_UPDATE_TICKET_PANEL:
						responseString = data.getString(MQTT_QUEUE, "");
						responseJson = new JSONObject(responseString);
						QueueListInstance.getInstance().updateTicketList(responseJson);
						break;

					case MQTT_ACTION_UPDATE_IVRS_STATUS:
						// The IVRS status arrives under the same MQTT_QUEUE key as the ticket
						// panel, but it is parsed as an array instead of an object.
						responseString = data.getString(MQTT_QUEUE, "");
						responseJsonArray = new JSONArray(responseString);
						QueueListInstance.getInstance().updateIvrsStatus(responseJsonArray);
						break;

					case MQTT_ACTION_REPRINT:
						Ticket ticket = new Ticket();
						ticket.setCreateDate(data.getString(MQTT_DATE));
						ticket.setCreateTime(data.getString(MQTT_TIME));
						ticket.setNumOfPeople(data.getString(MQTT_PPL));
						ticket.setPrefix(data.getString(MQTT_GROUP));
						ticket.setTicketNumber(data.getString(MQTT_TICKET_NO));
						PrinterInstance.getInstance(mContext).printReceipt(ticket);
						break;

					case MQTT_ACTION_UPDATE_QUOTA_PANEL:
						responseString = data.getString(MQTT_QUOTA, "");
						responseJson = new JSONObject(responseString);
						QuotaListInstance.getInstance().setCustomQuotaList(responseJson);
						break;

					case MQTT_ACTION_UPDATE_BOOKING_PANEL:
						responseString = data.getString(MQTT_BOOKING, "");
						responseJson = new JSONObject(responseString);
						BookingListInstance.getInstance().updateBookingList(responseJson);
						break;

					default:
						break;
				}

			} catch (Exception e) {
				Log.e(TAG, IncomingHandler.class.getSimpleName(), e);
			}
		}
	}

	/**
	 * send message to background service, wait until bound
	 */
	private static synchronized void sendMessageToService(int message, Bundle data) {
		// Polls every 100 ms with no timeout. An interrupt is only printed, and then the loop
		// resumes. Because the method is static synchronized, a waiting thread blocks every other
		// sender. When several threads are waiting, the order in which they are released is not
		// guaranteed, so requests may reach the service out of call order.
		while (!mIsBound || mService == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Re-checked because onServiceDisconnected can clear the fields between the loop exit and
		// the send.
		if (mIsBound && mService != null) {
			try {
				Message msg = Message.obtain(null, message);
				msg.replyTo = mMessenger;
				msg.setData(data);
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Sending message " + message + " to service failed", e);
			}
		}
	}

	/**
	 * Start new thread for sendMessageToService to prevent block UI thread
	 */
	private static void sendMessageThread(final int message, final Bundle data) {
		// Each call gets its own thread. This keeps the polling wait off the caller's thread,
		// which is usually the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendMessageToService(message, data);
			}
		}).start();
	}

	/**
	 * Perform posting of message to MQTT broker
	 */
	public void publishToBroker(String topic, String message) {
		// A replyWhat of 0 is passed as the default. The service receives it unchanged in the
		// bundle.
		publishToBroker(topic, message, 0);
	}

	public void publishToBroker(String topic, String message, int replyWhat) {
		Bundle data = new Bundle();
		data.putString("topic", topic);
		data.putString("message", message);
		data.putInt("replyWhat", replyWhat);
		sendMessageThread(5, data);
	}

	/**
	 * Send message 5 with an empty bundle to the MQTT service
	 */
	public void sendMqttStatus() {
		Bundle data = new Bundle();
		sendMessageThread(5, data);
	}

	/**
	 * Connect to MQTT broker
	 */
	public void ConnectToBroker() {
		Bundle data = new Bundle();
		sendMessageThread(6, data);
	}

	/**
	 * Append subscribe topics to MQTT broker
	 */
	public void subscribeToBroker(String[] topic) {
		// The topics are merged into the stored list before the request is sent. The list is then
		// de-duplicated by MQTTTopicFactory.appendTopic, so the preference reflects the
		// subscription even while the send is still waiting for a binding.
		MQTTTopicFactory.getInstance(mContext).appendTopic(topic);

		Bundle data = new Bundle();
		data.putStringArray("topic", topic);
		sendMessageThread(3, data);
	}

	/**
	 * Unsubscribe the given topics from MQTT broker
	 */
	public void unsubscribeToBroker(String[] topic) {
		Bundle data = new Bundle();
		data.putStringArray("topic", topic);
		sendMessageThread(4, data);
	}

	/**
	 * Bind to MQTT service
	 */
	public void doBindService() {
		Log.d(TAG, "Binding.");
		mContext.bindService(new Intent(mContext, MQTTService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// The flag is set before onServiceConnected runs. Senders still wait, because mService
		// stays null until the connection callback arrives.
		mIsBound = true;
	}

	/**
	 * Unbind from MQTT service
	 */
	public void doUnbindService() {
		// The unregister message is sent only if the service is connected. A RemoteException
		// during that send is swallowed so that unbinding still happens.
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			// Detach our existing connection.
			mContext.unbindService(mConnection);
			// Resetting the flag makes a second call a no-op until doBindService runs again.
			mIsBound = false;
		}
		Log.d(TAG, "Unbinding.");
	}
}
