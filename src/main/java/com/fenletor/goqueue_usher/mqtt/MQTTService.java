/*
 * An Android bound service that keeps one Paho MQTT connection and relays traffic between the
 * broker and UI clients that bind through a Messenger. onStartCommand posts a job to a background
 * HandlerThread. That thread's ServiceHandler loops on connectToBroker until it succeeds, then
 * subscribes the topic set that onCreate built and stored in MQTTTopicFactory. Clients register
 * reply Messengers with IncomingHandler and send it subscribe, unsubscribe, publish and reconnect
 * requests. Broker messages come back through MQTTPushCallBack, which calls sendMessageToUI;
 * mClients is guarded by its own lock.
 */
package com.fenletor.goqueue_usher.mqtt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.fenletor.common.Utils;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MQTTService extends Service {

	private static final String TAG = MQTTService.class.getSimpleName();
	// Rewritten from preferences on every connectToBroker call; being static, it is shared by
	// every instance in the process.
	public static String BROKER_URL = "";
	private ServiceHandler mServiceHandler;
	// The device-derived id, cached by generateClientId and reused both in topic names and for
	// every new client.
	public static String mqttClientId = null;
	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;

	public MqttAsyncClient mqttClient;
	private MqttConnectOptions mqttConnectOptions;

	private MQTTPushCallBack mPushCallBack;

	public static final String MAIN_TOPIC = "wo/gq/";
	// The topics the service treats as subscribed. subscribeToTopic and unsubscribeToTopic replace
	// this array, and it is resubscribed after a lost connection.
	public String[] topic = {};
	// QoS 2 is MQTT's exactly-once level, used wherever a caller gives no QoS.
	int defQOS = 2;

	// Message client use to communicate with service
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SUBSCRIBE_TO_BROKER = 3;
	static final int MSG_UNSUBSCRIBE_TO_BROKER = 4;
	static final int MSG_PUBLISH_TO_BROCKER = 5;
	static final int MSG_RECONNECT_TO_BROKER =6;
	static final int MSG_PUBLISH_NOTIFICATION_TO_TOPIC = 7;

	// Reply Messengers of bound clients; every access synchronizes on the list itself.
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	// 10 * 1000 = 10000 fits in a short (maximum 32767); Thread.sleep widens it to milliseconds,
	// so retries are 10 seconds apart.
	private short retryToBroker = 10 * 1000;
	// The keep-alive interval in seconds, passed to MqttConnectOptions.
	private short keepAliveInterval = 15;

	// volatile because onDestroy sets it while ServiceHandler's retry loop reads it on the
	// background thread.
	private volatile boolean isDestroy = false;

	// The binder handed to binding clients; their messages arrive in IncomingHandler.
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	// Iterates backwards so that removing a client at index i does not shift clients not yet
	// visited. A client whose send throws RemoteException is dropped. The same Bundle is attached
	// to each Message.
	public void sendMessageToUI(int message, Bundle data) {

		synchronized (mClients) {
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {
					Message msg = Message.obtain(null, message);
					msg.setData(data);
					mClients.get(i).send(msg);
				} catch (RemoteException e) {
					mClients.remove(i);
				}
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {

		// Connecting, retry sleeps and token waits block, so they run on this background thread
		// and not in the lifecycle callbacks.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		// Created once and reused as the callback for every client that connectToBroker builds.
		mPushCallBack = new MQTTPushCallBack(this);

		// Two shared topics plus one per-device topic; for a client id ABC the last is
		// "wo/gq/ABC/". MQTTTopicFactory keeps this list so ServiceHandler can read it back when
		// subscribing.
		topic = new String[] { "wo/gq/all", "wo/gq/usherpanel",
				MAIN_TOPIC + generateClientId() + "/" };
		MQTTTopicFactory.getInstance(this).setTopic(topic);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();
		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the
		// job
		Message msg = mServiceHandler.obtainMessage();
		// ServiceHandler does not read arg1.
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
		// If we get killed after returning from here, don't restart
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {

		// Set before the looper quits so that a retry loop already running returns at its next
		// check instead of reconnecting.
		this.isDestroy = true;
		mServiceLooper.quit();

		if (!isAlreadyConnected()) {

			Log.e(TAG, "Unable to disconnect as we are not connected");

		} else {

			try {

				// A quiesce timeout of zero starts the disconnect at once, without waiting for
				// in-flight work.
				mqttClient.disconnect(0);
				Toast.makeText(this, "mqtt disconnect", Toast.LENGTH_SHORT)
						.show();

				Log.d(TAG, "mqtt disconnect");

			} catch (MqttException e) {
				Toast.makeText(MQTTService.this.getApplicationContext(),
						"Something went wrong!" + e.getMessage(),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, "Something went wrong!", e);
			}

		}
	}

	// Builds a new client on each call: it reads the broker URL from preferences, closes any
	// previous client, then connects and blocks until the connect token completes. Returns true on
	// success; on MqttException it returns whether the current client reports connected. Either
	// way it sends the result to UI clients as code 5 after a five-second pause, so each call that
	// reaches that step blocks at least five seconds.
	public boolean connectToBroker() {

		boolean connected;

		try {
			SharedPreferences pref = ConfigManager.getInstance(this)
					.getConfigPref();
			BROKER_URL = pref.getString(
					this.getString(R.string.pref_mqtt_ip),
					getString(R.string.def_mqtt_ip));

			if (mqttClient != null) {
				try {
					if (mqttClient.isConnected()) {
						// The previous client is disconnected and waited for, then closed.
						// Failures here are only logged, so a new connection is still attempted.
						mqttClient.disconnect().waitForCompletion();
					}
					mqttClient.close();
				} catch (MqttException e) {
					Log.e(TAG, "close client " + e.toString());
				}
			}

			// MemoryPersistence keeps in-flight message state in memory only, so that state is
			// lost if the process ends.
			mqttClient = new MqttAsyncClient(BROKER_URL, generateClientId(),
					new MemoryPersistence());

			Log.d(TAG, "start to connect broker : " + BROKER_URL);

			mqttConnectOptions = new MqttConnectOptions();
			mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);
			// The callback is set before connecting so that a message or a loss right after the
			// connection is handled.
			mqttClient.setCallback(mPushCallBack);
			IMqttToken connectToken = mqttClient.connect(mqttConnectOptions);
			connectToken.waitForCompletion();

			connected = true;

		} catch (MqttException e) {
			Log.e(TAG, "connect broker " + e.toString());
			connected = isAlreadyConnected();
		}

		this.sendMqttStatus(connected);
		return connected;
	}

	private boolean isAlreadyConnected() {
		return ((mqttClient != null) && mqttClient.isConnected()) ? true
				: false;
	}

	// Applies defQOS to every topic; an empty array gives an empty QoS array.
	public void subscribeToTopic(String[] topicName) {

		int[] qualitiesOfService = new int[topicName.length];

		for (int i = 0; i < topicName.length; i++) {
			qualitiesOfService[i] = defQOS;
		}

		subscribeToTopic(topicName, qualitiesOfService);

	}

	// Merges the requested topics into the topic field with Utils.concat and then Utils.unquie,
	// and only then calls the broker, so the field is already updated even if the subscribe fails.
	// When not connected, nothing changes and only an error is logged.
	public void subscribeToTopic(String[] topicName, int[] qualitiesOfService) {

		if (!isAlreadyConnected()) {

			Log.e(TAG, "Unable to subscribe as we are not connected");

		} else {

			try {
				// A failure in the Utils helpers, including a ClassCastException from this cast,
				// is caught by the generic handler below.
				topic = (String[]) Utils
						.unquie(Utils.concat(topic, topicName));

				Log.d(TAG, "TOPIC subscribed");
				for (String T : topic) {
					Log.d(TAG, T);
				}

				Log.d(TAG, "topicName " + Arrays.toString(topicName));
				Log.d(TAG,
						"qualitiesOfService "
								+ Arrays.toString(qualitiesOfService));

				mqttClient.subscribe(topicName, qualitiesOfService);
				Log.d(TAG, "subscribe");

			} catch (IllegalArgumentException iae) {

				Log.e(TAG, "subscribe failed - illegal argument", iae);

			} catch (MqttException mqe) {

				Log.e(TAG, "subscribe failed - MQTT exception", mqe);

			} catch (Exception e) {
				Log.e(TAG, "subscribe failed", e);
			}

		}

	}

	// Removes the given topics from the topic field with Utils.removeAllMatch, then asks the
	// broker to unsubscribe; as with subscribing, the field changes before the broker call.
	public void unsubscribeToTopic(String[] topicName) {

		if (!isAlreadyConnected()) {

			Log.e(TAG, "Unable to unsubscribe as we are not connected");

		} else {

			try {
				topic = (String[]) Utils.removeAllMatch(topic, topicName);

				Log.d(TAG, "TOPIC subscribed");
				for (String T : topic) {
					Log.d(TAG, T);
				}

				mqttClient.unsubscribe(topicName);
				Log.d(TAG, "unsubscribe");

			} catch (IllegalArgumentException iae) {

				Log.e(TAG, "unsubscribe failed - illegal argument", iae);

			} catch (MqttException mqe) {

				Log.e(TAG, "unsubscribe failed - MQTT exception", mqe);

			} catch (Exception e) {

				Log.e(TAG, "unsubscribe failed", e);
			}

		}

	}

	@SuppressLint("DefaultLocale")
	private String generateClientId() {

		if (mqttClientId == null) {
			String android_id = Settings.System.getString(
					getContentResolver(), "android_id");

			mqttClientId = android_id.toUpperCase(Locale.getDefault());

			if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH)
				mqttClientId = mqttClientId
						.substring(0, MAX_MQTT_CLIENTID_LENGTH);

		}

		return mqttClientId;
	}

	// Publishes at defQOS, not retained, and waits up to one second. Returns token.isComplete()
	// after that wait, or false when not connected or on any exception.
	public boolean publishToTopic(String topic, String message) {

		if (!isAlreadyConnected()) {

			Log.e(TAG, "Unable to publish as we are not connected");

		} else {
			try {
				Log.d(TAG, "publish start");
				
				IMqttDeliveryToken token = mqttClient.publish(topic,
						message.getBytes(), defQOS, false, null, null);
				token.waitForCompletion(1000);

				Log.d(TAG, "publish complete");
				
				return token.isComplete();

			} catch (IllegalArgumentException iae) {

				Log.e(TAG, "publish failed - illegal argument", iae);

			} catch (MqttException mqe) {

				Log.e(TAG, "publish failed - MQTT exception", mqe);

			} catch (Exception e) {

				Log.d(TAG, "publish failed", e);
			}
		}
		return false;
	}

	// Sleeps five seconds on the caller's thread, then sends code 5 with the boolean status. An
	// interrupt or any other exception silently skips the notification.
	public void sendMqttStatus(boolean status) {

		try {
			Thread.sleep(5 * 1000);

			int action_message = 5;

			Bundle data = new Bundle();
			data.putBoolean("status", status);

			this.sendMessageToUI(action_message, data);

		} catch (Exception e) {

		}

	}

	// Dispatches client requests by msg.what. Any exception, such as a missing Bundle entry or a
	// null replyTo, is logged and the message is ignored.
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					synchronized (mClients) {
						mClients.add(msg.replyTo);
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					synchronized (mClients) {
						mClients.remove(msg.replyTo);
					}
					break;
				case MSG_SUBSCRIBE_TO_BROKER:
					// With no qos array, every topic gets defQOS; a missing topic array throws
					// NullPointerException, which the outer catch logs.
					String[] subTopic = msg.getData().getStringArray("topic");
					int[] subQOS = msg.getData().getIntArray("qos");
					if (subQOS == null) {
						subQOS = new int[subTopic.length];
						for (int i = 0; i < subTopic.length; i++) {
							subQOS[i] = defQOS;
						}
					}
					subscribeToTopic(subTopic, subQOS);
					break;
				case MSG_UNSUBSCRIBE_TO_BROKER:
					String[] unsubTopic = msg.getData()
							.getStringArray("topic");
					unsubscribeToTopic(unsubTopic);
					break;
				case MSG_PUBLISH_TO_BROCKER:
					String pubTopic = msg.getData().getString("topic");
					String pubMessage = msg.getData().getString("message");
					// A replyWhat of 0, which getInt also returns when the key is absent, means no
					// reply. Otherwise only a failed publish is answered, with status false, to
					// msg.replyTo.
					int replyWhat = msg.getData().getInt("replyWhat");
					boolean status = publishToTopic(pubTopic, pubMessage);
					if (replyWhat != 0) {
						if (!status) {
							Message replyMsg = Message.obtain(null, replyWhat);
							Bundle replyData = new Bundle();
							replyData.putBoolean("status", status);
							replyMsg.setData(replyData);
							msg.replyTo.send(replyMsg);
						}
					}
					break;
				case MSG_RECONNECT_TO_BROKER:
					// Only when disconnected: quits the current looper, starts a new background
					// thread, and posts the same connect job that onStartCommand posts. Quitting
					// does not stop a job already inside its retry loop; that job runs until it
					// connects or isDestroy is set.
					if (!isAlreadyConnected()) {
						mServiceLooper.quit();
						HandlerThread thread = new HandlerThread("ServiceStartArguments",
								Process.THREAD_PRIORITY_BACKGROUND);
						thread.start();
						mServiceLooper = thread.getLooper();
						mServiceHandler = new ServiceHandler(mServiceLooper);
						mServiceHandler.sendMessage(mServiceHandler.obtainMessage());
					}
					break;
				case MSG_PUBLISH_NOTIFICATION_TO_TOPIC:
					String notiTopic = msg.getData().getString("topic");
					String notiMessage = msg.getData().getString("message");
					// Unlike MSG_PUBLISH_TO_BROCKER, this uses MqttMessage's default QoS and
					// retain settings and neither waits nor replies.
					MqttMessage mqttMessage = new MqttMessage(notiMessage.getBytes());
					mqttClient.publish(notiTopic, mqttMessage );
					break;
				default:
					super.handleMessage(msg);
				}
			} catch (Exception e) {
				Log.d(TAG, "IncomingHandler", e);
			}
		}
	}

	// Looper of the current background connection thread; MSG_RECONNECT_TO_BROKER replaces it and
	// onDestroy quits it.
	private Looper mServiceLooper;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * One connect job: it retries connectToBroker every 10 seconds, plus that method's own
		 * five-second pause, and returns early only if the service is destroyed. It then
		 * subscribes every MQTTTopicFactory topic at defQOS. Any exception, including an
		 * interrupted sleep, is shown as a toast and logged.
		 */
		@Override
		public void handleMessage(Message msg) {

			try {

				while (!connectToBroker()) {
					if (isDestroy) {
						return;
					}
					Thread.sleep(retryToBroker);
				}

				// This local topic hides the field; MQTTTopicFactory returns the list that
				// onCreate stored.
				String[] topic = MQTTTopicFactory.getInstance(
						getApplicationContext()).getTopic();

				int[] qos = new int[topic.length];
				for (int i = 0; i < topic.length; i++) {
					qos[i] = defQOS;
				}

				subscribeToTopic(topic, qos);

				Toast.makeText(MQTTService.this.getApplicationContext(),
						"Mqtt start normal", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Mqtt start normal");

			} catch (Exception e) {
				Toast.makeText(MQTTService.this.getApplicationContext(),
						"Something went wrong!" + e.getMessage(),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, "Something went wrong!", e);
			}

		}
	}
}
