/*
 * Runs an Android bound service that keeps one MQTT connection to a broker whose address comes
 * from the app config, and relays traffic between bound UI clients and the broker. onCreate starts
 * a background HandlerThread, builds the callback and saves five default topics; onStartCommand
 * then posts to ServiceHandler, which retries connectToBroker every 10 s and subscribes the saved
 * topics. Bound clients send numbered requests to IncomingHandler through the Messenger returned
 * by onBind, to register for updates, subscribe, unsubscribe, publish or reconnect. Broker
 * messages come back through MQTTPushCallBack, which calls sendMessageToUI to fan them out to
 * registered clients. onDestroy stops both retry loops through isDestroy and the callback's flag.
 */
package com.fenletor.usher.mqtt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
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

import com.orhanobut.logger.Logger;
import com.fenletor.common.Utils;
import com.fenletor.common.network.NetworkHelper;
import com.fenletor.usher.R;
import com.fenletor.usher.common.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MQTTService extends Service {

	private static final String TAG = MQTTService.class.getSimpleName();

	// constants
	static final int MSG_REGISTER_CLIENT = 1;
	// Together with the code above, these are the values IncomingHandler reads from Message.what;
	// clients receive a separate set of codes from sendMessageToUI, so equal numbers mean
	// different things in each direction.
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SUBSCRIBE_TO_BROKER = 3;
	static final int MSG_UNSUBSCRIBE_TO_BROKER = 4;
	static final int MSG_PUBLISH_TO_BROCKER = 5;
	static final int MSG_RECONNECT_TO_BROKER = 6;
	static final int MSG_PUBLISH_NOTIFICATION_TO_TOPIC = 7;

	public static final String MAIN_TOPIC = "wo/gq/";

	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;

	// Overwritten from preferences on every connectToBroker call.
	public static String BROKER_URL = "";

	public MqttAsyncClient mqttClient;
	private MqttConnectOptions mqttConnectOptions;
	// Static, so the id computed once by generateClientId is kept across service instances in the
	// same process.
	public static String mqttClientId;

	final Messenger mMessenger = new Messenger(new IncomingHandler());
	// The topics the service treats as subscribed: seeded with five entries in onCreate, grown by
	// subscribeToTopic, shrunk by unsubscribeToTopic, and resubscribed by the callback after a
	// lost connection.
	public String[] topic = new String[0];
	int defQOS = 1;
	// Reply Messengers of registered clients; each access is synchronized on the list because
	// sendMessageToUI runs on the connect and callback threads while IncomingHandler edits it.
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private MQTTPushCallBack mPushCallBack;
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
    // 10000 fits in a short, whose maximum is 32767; ServiceHandler sleeps this long between
    // failed connects.
    private short retryToBroker = 10000; // wait for 10 seconds to reconnect to the broker
    private short keepAliveInterval = 15; // 15 seconds
    // Set only in onDestroy; volatile because ServiceHandler's loop reads it on its own thread.
    private volatile boolean isDestroy = false;

	/*
	 * When binding to the service, we return an interface to our messenger for
	 * sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	// Sends a Message with code action and the given data to each registered client, attaching the
	// same Bundle each time; a client whose send fails with RemoteException is dropped from the
	// list.
	public void sendMessageToUI(int action, Bundle values) {
		synchronized (mClients) {
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {
					Message msg = Message.obtain(null, action);
					msg.setData(values);
					mClients.get(i).send(msg);

				} catch (RemoteException e) {
					// The client is dead. Remove it from the list; we are going
					// through the list from back to front so this is safe to do
					// inside the loop.
					mClients.remove(i);
				}
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	class IncomingHandler extends Handler { // Handler of incoming messages from
											// clients.
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					synchronized (mClients) {
						// Duplicates are not checked, so a client registering twice receives each
						// message twice.
						mClients.add(msg.replyTo);
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					synchronized (mClients) {
						// remove(Object) drops only the first matching entry.
						mClients.remove(msg.replyTo);
					}
					break;
				case MSG_SUBSCRIBE_TO_BROKER:
					String[] topic = msg.getData().getStringArray("topic");
					int[] qos = msg.getData().getIntArray("qos");
					// Without a qos array every topic gets defQOS (1).
					if (qos == null) {
						qos = new int[topic.length];
						for (int j = 0; j < topic.length; j++) {
							qos[j] = defQOS;
						}
					}
					// Goes through subscribeToTopic, which also merges the names into topic; the
					// list saved in MQTTTopicFactory is not changed here.
					subscribeToTopic(topic, qos);
					break;
				case MSG_UNSUBSCRIBE_TO_BROKER:
					topic = msg.getData().getStringArray("topic");
					unsubscribeToTopic(topic);
					break;
				case MSG_PUBLISH_TO_BROCKER:
					String publishTopic = msg.getData().getString("topic");
					String publishMessage = msg.getData().getString("message");
					// getInt yields 0 when the key is absent, which means no reply is wanted.
					int replyCode = msg.getData().getInt("replyWhat");
					boolean status = publishToTopic(publishTopic, publishMessage);
					// A reply is sent only on failure, so its status is always false; success
					// sends nothing back.
					if (replyCode != 0 && !status) {
						Message message = Message.obtain(null, replyCode);
						Bundle temp = new Bundle();
						temp.putBoolean("status", status);
						message.setData(temp);
						msg.replyTo.send(message);
					}
					break;
				case MSG_RECONNECT_TO_BROKER:
					// Only when disconnected: the old looper is quit and a new background thread
					// with a fresh ServiceHandler runs the connect-and-subscribe loop again.
					if (!isAlreadyConnected()) {
						mServiceLooper.quit();
						HandlerThread thread = new HandlerThread(
								"ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
						thread.start();
						// Get the HandlerThread's Looper and use it for our Handler
						mServiceLooper = thread.getLooper();
						mServiceHandler = new ServiceHandler(mServiceLooper);
						mServiceHandler.sendEmptyMessage(0);
					}
					break;
				case MSG_PUBLISH_NOTIFICATION_TO_TOPIC:
					String pubNotifTopic = msg.getData().getString("topic");
					String pubNotifMessage = msg.getData().getString("message");
					MqttMessage mqttMessage = new MqttMessage(pubNotifMessage.getBytes());
					// Unlike MSG_PUBLISH_TO_BROCKER, this publishes with the MqttMessage's own QoS
					// and without a connection check; a null client or failed publish ends in the
					// outer catch.
					mqttClient.publish(pubNotifTopic, mqttMessage);
					break;
				default:
                    Logger.w("Undefined message code");
					super.handleMessage(msg);
				}
			} catch (Exception e) {
                Logger.e(e, "throwable");
				Log.d(TAG, "IncomingHandler", e);
			}
		}
	}

	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// Created before any connect, since connectToBroker attaches this same callback to every
		// new client.
		mPushCallBack = new MQTTPushCallBack(this);

		// Falls back to the text "null" when no local address is found; the address is only the
		// default for a device name missing from preferences.
		String deviceIpAddress = NetworkHelper.getLocalIpAddress() != null ? NetworkHelper.getLocalIpAddress() : "null";
		String deviceName = ConfigManager.getInstance(this).getConfigPref().getString(getString(R.string.pref_device_name), deviceIpAddress);

		// Five default topics: the shared all, usherpanel and client topics, one per client id and
		// one per device name, e.g. wo/gq/all and wo/gq/<device name>/. Saving them replaces
		// whatever list the factory held before.
		topic = new String[5];
		topic[0] = MAIN_TOPIC + "all";
		topic[1] = MAIN_TOPIC + "usherpanel";
		topic[2] = MAIN_TOPIC + "client";
		topic[3] = MAIN_TOPIC + generateClientId() + "/";
		topic[4] = MAIN_TOPIC + deviceName + "/";

		MQTTTopicFactory.getInstance(this).setTopic(topic);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();
        Logger.i("MQTT service starting");

		// The connect loop runs on the background thread, so onStartCommand returns at once; each
		// start call queues another run of ServiceHandler.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);

		// START_NOT_STICKY: the system does not restart the service by itself after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
        isDestroy = true;
        // Passed on to the callback so connectionLost stops retrying.
        mPushCallBack.mqttServiceIsDestroyed = isDestroy;
		mServiceLooper.quit();
		if (!isAlreadyConnected()) {
            Logger.e("Unable to disconnect MQTT service as we are not connected");
			Log.e(TAG, "Unable to disconnect as we are not connected");
		} else {
			try {
				// Quiesce time 0: disconnect without waiting for in-flight work to finish.
				mqttClient.disconnect(0);
                Logger.i("MQTT service disconnected");
				Toast.makeText(this, "mqtt disconnect", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "mqtt disconnect");
			} catch (MqttException e) {
                Logger.e(e, "throwable");
				Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, "Something went wrong!", e);
			}
		}
	}

	// Replaces any previous client with a fresh one, blocks until the connect finishes, then
	// reports the outcome to the UI through sendMqttStatus (after its 5 s wait) and returns it.
	// Called both by ServiceHandler and by the callback on connection loss.
	public boolean connectToBroker() {
		boolean connected = true;
		try {
			BROKER_URL = ConfigManager.getInstance(this).getConfigPref().getString(getString(R.string.pref_mqtt_ip), getString(R.string.def_mqtt_ip));
			if (mqttClient != null) {
				try {
					if (mqttClient.isConnected()) {
						// The old client is disconnected and closed first so only the new client
						// with this id stays open in the service; errors here are only logged.
						mqttClient.disconnect().waitForCompletion();
					}
					mqttClient.close();
				} catch (MqttException e) {
					Log.e(TAG, "close previous client " + e.toString());
				}
			}
			mqttClient = new MqttAsyncClient(BROKER_URL, generateClientId(), new MemoryPersistence());
            Logger.i("Start to connect broker: " + BROKER_URL);
			Log.d(TAG, "start to connect broker : " + BROKER_URL);
			mqttConnectOptions = new MqttConnectOptions();
			mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);
			// The callback is set before connecting, so a loss on this client reaches
			// connectionLost.
			mqttClient.setCallback(mPushCallBack);
			mqttClient.connect(mqttConnectOptions).waitForCompletion();
	    } catch (MqttException e) {
            Logger.e(e, "throwable");
			Log.e(TAG, "connect broker " + e.toString());
			// On failure the result falls back to whether the client reports being connected;
			// connected starts true, so a clean connect returns true.
			connected = isAlreadyConnected();
		}
		sendMqttStatus(connected);
		return connected;
	}

	/**
     * Are we already connected to the passed in MQTT server
     */
    private boolean isAlreadyConnected() {
        return ((this.mqttClient != null) && (this.mqttClient.isConnected()));
    }

	// Uses defQOS (1) for every name.
	public void subscribeToTopic(String[] subscribeTopicNames) {
		int[] qualitiesOfService = new int[subscribeTopicNames.length];
		for (int i = 0; i < subscribeTopicNames.length; i++) {
			qualitiesOfService[i] = defQOS;
		}
		subscribeToTopic(subscribeTopicNames, qualitiesOfService);
	}

	public void subscribeToTopic(String[] subscribeTopicNames, int[] qualitiesOfService) {
		// Check if we are currently connected in order to perform the
		// subscription
        if (!isAlreadyConnected()) {
            Logger.w("Unable to subscribe topics because we are not connected to the MQTT service");
            Log.e(TAG, "Unable to subscribe as we are not connected");
        } else {
			try {
				// The field is updated before the subscribe call, so the names stay listed even if
				// the subscribe below throws.
				topic = Utils.unquie(Utils.concat(topic, subscribeTopicNames));
				Log.d(TAG, "TOPIC subscribed");
				for (String t : topic) {
					Log.d(TAG, t);
				}
				Log.d(TAG, "topicName " + Arrays.toString(subscribeTopicNames));
				Log.d(TAG, "qualitiesOfService " + Arrays.toString(qualitiesOfService));
				// Only the passed names are subscribed with the broker, not the whole merged list.
				mqttClient.subscribe(subscribeTopicNames, qualitiesOfService);
                Logger.d("MQTT topics scuscribed: " + Arrays.toString(topic));
				Log.d(TAG, "subscribe");

			} catch (IllegalArgumentException e) {
                Logger.e(e, "throwable");
				Log.e(TAG, "subscribe failed - illegal argument", e);
			} catch (MqttException e) {
                Logger.e(e, "throwable");
				Log.e(TAG, "subscribe failed - MQTT exception", e);
			} catch (Exception e) {
				Logger.e(e, "throwable");
				Log.e(TAG, "subscribe failed", e);
			}
		}
	}

	public void unsubscribeToTopic(String[] unsubscriptionTopic) {
		// Check if we are currently connected in order to perform the
		// unsubscription
        if (!isAlreadyConnected()) {
            Logger.w("Unable to unsubscribe topics because we are not connected to the MQTT service");
            Log.e(TAG, "Unable to unsubscribe as we are not connected");
        } else {
			try {
				// As with subscribing, the field is filtered before the broker call, so the names
				// leave the list even if the unsubscribe throws.
				topic = Utils.removeAllMatch(topic, unsubscriptionTopic);
				Log.d(TAG, "TOPIC subscribed");
				for (String t : topic) {
					Log.d(TAG, t);
				}
				mqttClient.unsubscribe(unsubscriptionTopic);
                Logger.d("MQTT topics unscuscribed: " + Arrays.toString(unsubscriptionTopic));
				Log.d(TAG, "unsubscribe");
			} catch (IllegalArgumentException e) {
                Logger.e(e, "throwable");
				Log.e(TAG, "unsubscribe failed - illegal argument", e);
			} catch (MqttException e) {
                Logger.e(e, "throwable");
				Log.e(TAG, "unsubscribe failed - MQTT exception", e);
			} catch (Exception e) {
                Logger.e(e, "throwable");
                Log.e(TAG, "unsubscribe failed", e);
            }
		}
	}

	@SuppressLint("DefaultLocale")
	private String generateClientId() {
        // MQTT client id has to be unique on the server;
        // it is cut to at most MAX_MQTT_CLIENTID_LENGTH characters
		if (mqttClientId == null) {
			// ANDROID_ID uppercased; for example, a 30-character id is cut to its first 22
			// characters, while a 16-character one is kept whole.
			mqttClientId = Settings.System.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID).toUpperCase(Locale.getDefault());
			if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH) {
				mqttClientId = mqttClientId.substring(0,	MAX_MQTT_CLIENTID_LENGTH);
			}
		}
		return mqttClientId;
	}

	public boolean publishToTopic(String publishTopic, String publishMessage) {
		if (isAlreadyConnected()) {
			try {
				Log.d(TAG, "publish start");
				// QoS defQOS (1), not retained, with no user context or listener.
				IMqttDeliveryToken token = mqttClient.publish(publishTopic, publishMessage.getBytes(), defQOS, false, null, null);
				// Waits at most 1000 ms; any exception turns into false.
				token.waitForCompletion(1000);
                Logger.d("Publish message to MQTT server completed");
				Log.d(TAG, "publish complete");
				return token.isComplete();
			} catch (IllegalArgumentException e) {
                Logger.e(e, "throwable");
				Log.e(TAG, "publish failed - illegal argument", e);
				return false;
			} catch (MqttException e) {
                Logger.e(e, "throwable");
				Log.e(TAG, "publish failed - MQTT exception", e);
				return false;
			} catch (Exception e) {
				Logger.e(e, "throwable");
				Log.d(TAG, "publish failed", e);
				return false;
			}
		} else {
            Logger.w("Unable to publish message because we are not connected to the MQTT service");
			Log.e(TAG, "Unable to publish as we are not connected");
			return false;
		}
	}

    public void sendMqttStatus(boolean status) {
        try{
            // Sleeps 5 s on the caller's thread before notifying, which lengthens each
            // connectToBroker call by that much.
            Thread.sleep(5000);
            Bundle data = new Bundle();
            data.putBoolean("status", status);
            // UI message code for the connection status
            sendMessageToUI(5, data);
        } catch (Exception e) {
            Logger.e(e, "throwable");
        }
    }

	/**
	 * Connects to the broker on a background thread and subscribes the saved topics.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// Retries every retryToBroker (10 s) until connected; isDestroy is checked after
				// each failure so onDestroy ends the loop.
				while(!connectToBroker()) {
                    //if client exit, we should stop the thread, or it will continously loop
                    //when handler of message is not received.
                    if(isDestroy) {
                        return;
                    }
                    Thread.sleep(retryToBroker);
				}

				MQTTTopicFactory tf = MQTTTopicFactory.getInstance(getApplicationContext());
				// Subscribes the topics saved in MQTTTopicFactory, which onCreate filled with the
				// five defaults.
				String[] topics = tf.getTopic();
				int[] qos = new int[topics.length];
				for (int i = 0; i < topics.length; i++) {
					qos[i] = defQOS;
				}
				subscribeToTopic(topics, qos);
                Logger.i("MQTT service start normal");
				Toast.makeText(getApplicationContext(), "Mqtt start normal", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Mqtt start normal");
			} catch (Exception e) {
                Logger.e(e, "throwable");
				Toast.makeText(getApplicationContext(),
						"Something went wrong!" + e.getMessage(),
						Toast.LENGTH_LONG).show();
				Log.e(TAG, "Something went wrong!", e);
			}
		}
	}

}
