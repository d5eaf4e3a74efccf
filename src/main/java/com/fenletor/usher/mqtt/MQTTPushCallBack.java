/*
 * Receives broker events for the MQTT service: it reconnects and resubscribes when the connection
 * drops, turns incoming JSON messages into numbered messages for the service's bound UI clients,
 * and logs completed deliveries. The constructor casts the given context to MQTTService, so it
 * must be built with that service. The service sets mqttServiceIsDestroyed in onDestroy, which
 * ends the reconnect loop here.
 */
package com.fenletor.usher.mqtt;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.fenletor.common.Utils;
import com.fenletor.usher.common.ConfigManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTPushCallBack implements MqttCallback {

	private static final String TAG = MQTTPushCallBack.class.getSimpleName();
	private ContextWrapper context;
	private MQTTService mqttService;
	private int THREAD_SLEEP_INTERVAL = 2000;
	/**
	 * Set to true by MQTTService.onDestroy and read here to stop retrying and to skip
	 * resubscribing; volatile so a change made on another thread is seen.
	 */
	public volatile Boolean mqttServiceIsDestroyed;

	public MQTTPushCallBack(ContextWrapper context) {
		Log.d(TAG, "start MQTTPushCallBack");
		this.context = context;
		// Only works when the context is an MQTTService; any other context throws
		// ClassCastException here.
		this.mqttService = (MQTTService) context;;
		this.mqttServiceIsDestroyed = false;
	}

	@Override
	public void connectionLost(Throwable throwable) {
        Logger.w("MQTT connection to broker was lost");
        Log.e(TAG, "connectionLost ", throwable);
		try {
			// Each attempt builds a new client in connectToBroker and also waits about 5 s in
			// sendMqttStatus before returning, so with the 2 s sleep one failed round takes at
			// least 7 s.
			while(!mqttService.connectToBroker() && !mqttServiceIsDestroyed) {
                Thread.sleep(THREAD_SLEEP_INTERVAL);
				// With 2000 ms the logged figure is 2000 / 1000 % 60 = 2.
				Logger.w("Thread had sleep " + THREAD_SLEEP_INTERVAL / 1000 % 60 + " seconds");
			}
		} catch (Exception e) {
			Logger.e(e, "throwable");
			Log.e(TAG, "connectionRecover error ", throwable);
		}
		try {
			if (!mqttServiceIsDestroyed) {
                Logger.i("MQTT connected to broker");
				// Resubscribes the service's accumulated topic array, because connectToBroker
				// replaced the client with a new one.
				mqttService.subscribeToTopic(mqttService.topic);
			}
		} catch (Exception e) {
			Logger.e(e, "throwable");
			Log.e(TAG, "connectionRecover error 1 ", throwable);
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		try {
			// Messages on the client or usherpanel topic are dropped unless the device is
			// configured for that mode; matches treats the topic as a regex, and these patterns
			// hold no special characters, so it works as an equality test.
			if (topic.matches("wo/gq/client") && !ConfigManager.getInstance(context).isClientMode()){
				return;
			} else if (topic.matches("wo/gq/usherpanel") && !ConfigManager.getInstance(context).isUsherMode()){
				return;
			}
			JSONObject object = new JSONObject(message.toString());
			// A payload that is not JSON, or lacks action or any field read below, throws
			// JSONException and is only logged, so nothing reaches the UI.
			String action = object.getString("action");
			Bundle bundle = new Bundle();
			int msg = 0;
			bundle.putString("topic", action);
			// updateIvrs messages are left out of the debug log; every other action logs its topic
			// and payload.
			if (!action.matches("updateIvrs")) {
				Log.d(TAG, "start message arrived:");
				Log.d(TAG, "message arrived topic : " + topic + " message : " + message);
				Log.d(TAG, action);
			}
			// message codes understood by the bound UI clients
			if (action.equals("updateApp")) {
				msg = 1;
			}
			else if (action.equals("reboot")) {
				// Reboot is handled here directly and nothing is sent to the UI.
				Utils.rebootDevice(mqttService);
				return;
			}
			else if (action.equals("updateTicketPanel")) {
				msg = 3;
				bundle.putString("queue", object.getString("queue"));
				Log.d(TAG, "### ### action == updateTicketPanel");
			} else if (action.equals("getBookingList")) {
				msg = 6;
				bundle.putString("booking", object.getString("booking"));
			} else if (action.equals("getBookingQuotaList")) {
				msg = 7;
				bundle.putString("quota", object.getString("quota"));
			} else if (action.equals("reprint")) {
				msg = 4;
				bundle.putString("time", object.getString("time"));
				bundle.putString("shopAddress", object.getString("shopAddress"));
				bundle.putString("ppl", object.getString("ppl"));
				bundle.putString("date", object.getString("date"));
				bundle.putString("group", object.getString("group"));
				bundle.putString("ticketNo", object.getString("ticketNo"));
				bundle.putString("fullTicketNo", object.getString("fullTicketNo"));
				bundle.putString("token", object.getString("token"));
			} else if (action.equals("updateIvrs")) {
				msg = 8;
				bundle.putString("queue", object.getString("queue"));
			} else {
                Logger.w("Undefined action");
				// Clearing action makes the check below skip sending; msg is also still 0 in this
				// case.
				action = "";
			}
			if(!action.isEmpty() && msg != 0) {
				mqttService.sendMessageToUI(msg, bundle);
			}
		} catch (JSONException e) {
            Logger.e(e, "throwable", message);
			Log.e(TAG, "messageArrived", e);
		} catch (Exception e) {
            Logger.e(e, "throwable", message);
			Log.e(TAG, "messageArrived", e);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
            Logger.d("message delivery complete : " + token.getTopics()[0] + " message : " + token.getMessage());
			Log.d(TAG, "message delivery complete : " + token.getTopics()[0] + " message : " + token.getMessage());
		} catch (MqttException e) {
            Logger.e(e, "throwable");
			e.printStackTrace();
		}
	}

}
