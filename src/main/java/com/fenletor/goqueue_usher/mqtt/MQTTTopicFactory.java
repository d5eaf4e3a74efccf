package com.fenletor.goqueue_usher.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenletor.common.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton that keeps the MQTT topic list in the app's default SharedPreferences under
 * PREF_MQTT_TOPICS.
 */
public class MQTTTopicFactory {
    public static final String PREF_MQTT_TOPICS = "mqttTopics";
    private static final String TAG = MQTTTopicFactory.class.getSimpleName();

    private static volatile MQTTTopicFactory instance = null;

    // Shared Preferences
    private SharedPreferences prefs;

    /**
     * Get the single instance of MQTTTopicFactory
     * @param context: for shared pref to init
     * @return instance of MQTTTopicFactory
     */
    public static MQTTTopicFactory getInstance(Context context) {
        if (instance == null) {
            synchronized(MQTTTopicFactory.class) {
                if (instance == null) {
                    instance = new MQTTTopicFactory();
                }
            }
        }
        // Reassigned on every call, outside the lock, so the instance uses the preferences of the
        // most recent caller's context.
        instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return instance;
    }

    /**
     * Save topic to shared pref
     * @param topic
     */
    private void saveTopic(String[] topic) {
        putStringSet(PREF_MQTT_TOPICS, topic);

        Log.d(TAG, "topic subscribed");
        for (String topicName : topic) {
            Log.d(TAG, topicName);
        }
    }

    /**
     * Set topic to shared pref (replace old topic)
     * @param topic
     */
    public void setTopic(String[] topic) {
        for (String topicName : topic) {
            Log.d(TAG, "set " + topicName);
        }
        saveTopic(topic);
    }

    /**
     * Append topic to shared pref (add to old topic)
     * @param topic
     */
    public void appendTopic(String[] topic) {
        for (String topicName : topic) {
            Log.d(TAG, "append " + topicName);
        }
        String[] curTopic = getTopic();
        // saveTopic stores through a HashSet on API 11 and up, so the order of the merged topics
        // is not kept.
        curTopic = (String[]) Utils.unquie(Utils.concat(curTopic, topic));
        saveTopic(curTopic);
    }

    /**
     * Remove topic from shared pref
     * @param topic
     */
    public void removeTopic(String[] topic) {
        for (String topicName : topic) {
            Log.d(TAG, "remove " + topicName);
        }
        String[] curTopic = getTopic();
        curTopic = (String[]) Utils.removeAllMatch(curTopic, topic);
        saveTopic(curTopic);
    }

    /**
     * Get topic from shared pref
     * @return current stored MQTT topics
     */
    public String[] getTopic() {
        Set<String> topicSet = getStringSet(PREF_MQTT_TOPICS);
        // Order follows HashSet iteration, not insertion order; an empty or never-written key
        // gives an empty array.
        return topicSet.toArray(new String[topicSet.size()]);
    }

    /**
     * Get the string set, alternative if android you're using is lower than 11
     * @param key: key of SharedPref
     * @return string set stored in SharedPref
     */
    public Set<String> getStringSet(String key) {
        Set<String> topicSet = new HashSet<String>();

        // HONEYCOMB is API 11, where SharedPreferences gained string-set support; below it the set
        // is spread over key_size and key_0..key_n-1 entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The library set must not be modified by callers; copy it before changing it.
            topicSet = prefs.getStringSet(key, new HashSet<String>());
        }
        else {
            int size = prefs.getInt(key + "_size", 0);

            for (int i = 0; i < size; i++) {
                // A missing indexed entry is read as "", and equal strings collapse, so the result
                // can hold fewer than size items.
                topicSet.add(prefs.getString(key + "_" + i, ""));
            }
        }
        return topicSet;
    }

    /**
     * Put string set, alternative if android you're using is lower than 11
     * @param key: key of SharedPref
     * @param value: strings to store in SharedPref
     */
    public void putStringSet(String key, String[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Duplicates collapse: {"a","b","a"} is stored as {"a","b"}.
            Set<String> stringSet = new HashSet<String>(Arrays.asList(value));
            // commit() writes synchronously, so a following getTopic sees the new set.
            prefs.edit().putStringSet(key, stringSet).commit();
        }
        else {
            int size = prefs.getInt(key + "_size", 0);

            for (int i = 0; i < size; i++) {
                prefs.edit().remove(key + "_" + i).commit();
            }
            // The count is committed before the entries, each with its own commit.
            prefs.edit().putInt(key + "_size", value.length).commit();

            for (int i = 0; i < value.length; i++) {
                prefs.edit().putString(key + "_" + i, value[i]).commit();
            }

        }
    }
}
