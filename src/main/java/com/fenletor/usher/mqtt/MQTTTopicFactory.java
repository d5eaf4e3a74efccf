/*
 * Stores the MQTT topic list in the app's default shared preferences so it survives restarts;
 * MQTTService saves its defaults here in onCreate and reads them back after connecting. setTopic
 * replaces the list, while appendTopic and removeTopic read it, merge or filter it through Utils,
 * and write it back. Below Honeycomb the set is kept as a size key plus one numbered key per
 * entry.
 */
package com.fenletor.usher.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenletor.common.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MQTTTopicFactory {

	private static final String TAG = MQTTTopicFactory.class.getSimpleName();

	/**
	 * Lazily created with double-checked locking; volatile so other threads see the fully built
	 * object.
	 */
	private volatile static MQTTTopicFactory instance;
	private SharedPreferences prefs;
	public static final String PREF_MQTT_TOPICS = "mqttTopics";

	public static MQTTTopicFactory getInstance(Context context) {
		if (instance == null) {
			synchronized (MQTTTopicFactory.class) {
				if (instance == null) {
					instance = new MQTTTopicFactory();
				}
			}
		}
		// Each call replaces prefs with the default preferences of the caller's context, so
		// getInstance must run before any other method is used.
		instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return instance;
	}

	private void saveTopic(String[] topics) {
		putStringSet(PREF_MQTT_TOPICS, topics);
		Log.d(TAG, "topic subscribed");
		for (String t : topics) {
			Log.d(TAG, t);
		}
	}

	public void setTopic(String[] topics) {
		for (String topic : topics) {
			Log.d(TAG, "set " + topic);
		}
		saveTopic(topics);
	}

	public void appendTopic(String[] topics) {
		for (String topic : topics) {
			Log.d(TAG, "append " + topic);
		}
		saveTopic(Utils.unquie(Utils.concat(getTopic(), topics)));
	}

	public void removeTopic(String[] topics) {
		for (String topic : topics) {
			Log.d(TAG, "remove " + topic);
		}
		saveTopic(Utils.removeAllMatch(getTopic(), topics));
	}

	public String[] getTopic() {
		Set<String> temp = getStringSet(PREF_MQTT_TOPICS);
		// Order follows the set, not the order saved; with nothing stored the result is an empty
		// array.
		return temp.toArray(new String[temp.size()]);
	}

	public Set<String> getStringSet(String key) {
		Set<String> set = new HashSet<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			set = prefs.getStringSet(key, new HashSet<String>());
		} else {
			// Legacy layout: for example, two topics are stored as mqttTopics_size = 2,
			// mqttTopics_0 and mqttTopics_1.
			int size = prefs.getInt(key + "_size", 0);

			for (int i = 0; i < size; i++) {
				set.add(prefs.getString(key + "_" + i, ""));
			}
		}
		return set;
	}

	public void putStringSet(String key, String[] value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The HashSet drops duplicate topics.
			Set<String> set = new HashSet<String>(Arrays.asList(value));
			prefs.edit().putStringSet(key, set).commit();
		} else {
			// Old numbered keys are removed first so a shorter list leaves no stale entries; each
			// edit commits on its own.
			int sizeOld = prefs.getInt(key + "_size", 0);
			for (int i = 0; i < sizeOld; i++) { 
				prefs.edit().remove(key + "_" + i).commit();
			}

			prefs.edit().putInt(key + "_size", value.length).commit();
			for (int i = 0; i < value.length; i++) {
				prefs.edit().putString(key + "_" + i, value[i]).commit();
			}
		}
	}
}
