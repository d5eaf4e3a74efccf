/*
 * A Paho MQTT callback that MQTTService installs on every client it builds. When the connection
 * drops it reconnects and resubscribes. It turns incoming JSON messages into numbered Bundles and
 * sends them to bound UI clients, and it logs completed deliveries. It calls back into the owning
 * MQTTService to connect, subscribe and forward, so it only works with that service as its
 * context.
 */
package com.fenletor.goqueue_usher.mqtt;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;

import com.fenletor.common.Utils;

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

	public MQTTPushCallBack(ContextWrapper context) {
		Log.d(TAG, "start MQTTPushCallBack");
		this.context = context;
		// The cast throws ClassCastException unless the context is an MQTTService; in the code
		// shown, only that service's onCreate constructs this class.
		mqttService =  (MQTTService)context;
	}

	@Override
	public void connectionLost(Throwable cause) {

		Log.e(TAG, "connectionLost ", cause);

		try {
			// Blocks the Paho callback thread until connectToBroker succeeds. Each attempt takes
			// at least seven seconds: five seconds of sleep inside sendMqttStatus, plus this
			// two-second pause. An interrupt ends recovery here without resubscribing.
			while (!mqttService.connectToBroker()) {
				Thread.sleep(2 * 1000);
			}
		} catch (Exception e) {
			Log.e(TAG, "connectionRecover error ", e);
			return;
		}

		try {
			// A fresh client has no subscriptions, so the service's accumulated topic list is
			// subscribed again.
			mqttService.subscribeToTopic(mqttService.topic);
		} catch (Exception e) {
			Log.e(TAG, "connectionRecover error 1 ", e);
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {

		try{

			int action_message = 0;
			// The payload must be a JSON object with a string action. A malformed payload or a
			// missing key is caught below, and the message is dropped.
			JSONObject jsonObject = new JSONObject(message.toString());
			String action = jsonObject.getString("action");
			Bundle data = new Bundle();
			data.putString("topic", action);

			// matches is a full-string regex match, so for this literal it acts like equals; only
			// updateIvrs messages skip the debug logging.
			if(!action.matches("updateIvrs")) {
				Log.d(TAG, "start message arrived:");
				Log.d(TAG, "message arrived topic : " + topic
						+ " message : " + message);
				Log.d(TAG, action);
			}

			// Codes sent to the UI are: updateApp 1, updateTicketPanel 3, reprint 4,
			// getBookingList 6, getBookingQuotaList 7, updateIvrs 8. MQTTService uses code 5 for
			// connection status. reboot is handled here and forwards nothing.
			if(action.equals("updateApp")){
				action_message = 1;
			}else if(action.equals("reboot")){
				Utils.rebootDevice(mqttService);
				return;
			}else if(action.equals("updateTicketPanel")){

				action_message = 3;
				data.putString("queue", jsonObject.getString("queue"));
				Log.d(TAG, "### ### action == updateTicketPanel");
			}
			else if(action.equals("getBookingList")){

				action_message = 6;
				data.putString("booking", jsonObject.getString("booking"));
			}else if(action.equals("getBookingQuotaList")){

				action_message = 7;
				data.putString("quota", jsonObject.getString("quota"));
			}else if(action.equals("reprint")){

				action_message = 4;

				// Each getString throws JSONException when its key is missing, so a reprint
				// lacking any one of these six fields is dropped entirely.
				data.putString("time", jsonObject.getString("time"));
				data.putString("shopAddress", jsonObject.getString("shopAddress"));
				data.putString("ppl", jsonObject.getString("ppl"));
				data.putString("date", jsonObject.getString("date"));
				data.putString("group", jsonObject.getString("group"));
				data.putString("ticketNo", jsonObject.getString("ticketNo"));
			} else if(action.equals("updateIvrs")){
				action_message = 8;
				data.putString("queue", jsonObject.getString("queue"));
			}else{
				// An unknown action is blanked, so the check below forwards nothing for it.
				action = "";
			}

			if(!action.isEmpty()){
				if(action_message != 0){
					mqttService.sendMessageToUI(action_message, data);
				}
			}

		}catch (JSONException jex){
			Log.e(TAG, "messageArrived", jex);
		} catch (Exception e) {
			Log.e(TAG, "messageArrived", e);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			Log.d(TAG, "message delivery complete : " + token.getTopics()[0]
					+ " message : " + token.getMessage());
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

}
