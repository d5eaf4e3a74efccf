/*
 * Announces called tickets through Android text-to-speech from a lazily created singleton. init
 * creates the engine once and registers two earcons. playSound then queues a chime, one spoken
 * ticket per configured Sound, and a trailing silence. It tags the first and last items so that
 * registered SoundProgressListeners get onStart when the chime begins and onDone when the silence
 * ends. destroy shuts the engine down and clears the listeners, so init must run again before
 * playSound or playNewVisitor, both of which use the engine directly. Three private wrappers
 * choose the API 21 overload or the older map-based one.
 */
package com.fenletor.goqueue_usher.sound;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.queue.Ticket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundPlayer {
    private static final String TAG = SoundPlayer.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile SoundPlayer instance = null;

    public static final int ACTIVITY_OTHER = 0;
    public static final int ACTIVITY_QUEUE = 1;
    public static final int ACTIVITY_LOCK_SCREEN = 2;

    public static final String PLAY_SOUND_FROM_USHER = "u";

    private TextToSpeech textToSpeech;
    private String firstUtteranceId, lastUtteranceId;

    private int currentScreen = 0;

    /**
     * When true, playSound's first item flushes whatever the engine still has queued.
     */
    private boolean queueInterruptable = false;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            synchronized (SoundPlayer.class) {
                if (instance == null)
                    instance = new SoundPlayer();
            }
        }

        return instance;
    }

    /**
     * Incremented twice per playSound call, so every utterance id is unique.
     */
    private int count = 0;
    /**
     * Copy-on-write, so the engine's callback thread can iterate while other code adds listeners.
     */
    private List<SoundProgressListener> listener = new CopyOnWriteArrayList<>();

    public interface SoundProgressListener {
        void onStart();

        void onDone();
    }

    public synchronized void init(Context context) {
        // A second call while an engine exists does nothing, so the context from the first call is
        // kept.
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Earcons and languages are set only once the engine reports that it is ready.
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.addEarcon("[dd]", "com.fenletor.goqueue_usher", R.raw.sdd);
                        textToSpeech.addEarcon("[new]", "com.fenletor.goqueue_usher", R.raw.snew);

                        // Each call replaces the previous language, so the engine ends on the last
                        // one set until playSound sets a language for each Sound.
                        textToSpeech.setLanguage(new Locale("en", "US"));
                        textToSpeech.setLanguage(new Locale("zh", "CN"));
                        textToSpeech.setLanguage(new Locale("yue", "HK"));

                        Toast.makeText(context, "Sound initialization success", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public synchronized void destroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        // Listeners added through setListener accumulate until this call.
        listener = new CopyOnWriteArrayList<>();
    }

    public boolean getQueueInterruptable() {
        return queueInterruptable;
    }

    public SoundPlayer setQueueInterruptable(boolean queueInterruptable) {
        this.queueInterruptable = queueInterruptable;

        // Returns the singleton so calls can be chained after getInstance.
        return instance;
    }

    public List<SoundProgressListener> getListener() {
        if (listener == null) listener = new CopyOnWriteArrayList<>();
        return listener;
    }

    /**
     * Adds rather than replaces; a listener added twice is called twice.
     */
    public SoundPlayer setListener(SoundProgressListener listener) {
        this.listener.add(listener);

        return instance;
    }

    public void playSound(Ticket curTicket) {
        // Plays only when the configured sound source, lower-cased, is exactly "u"; otherwise the
        // call does nothing.
        if (QueueConfig.getInstance().getSoundFrom().toLowerCase().matches(PLAY_SOUND_FROM_USHER)) {
            // The progress listener is replaced on every call. It reacts only to ids with the
            // startNumber or endNumber prefix, so earcons from playNewVisitor never reach
            // SoundProgressListeners.
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.i(TAG, "utteranceId: " + utteranceId);
                    Log.i(TAG, "firstUtteranceId: " + firstUtteranceId);
                    Log.i(TAG, "lastUtteranceId: " + lastUtteranceId);

                    if (utteranceId != null && utteranceId.startsWith("startNumber")) {
                        Log.i(TAG, "SoundProgressListener start()");
                        for (SoundProgressListener listener : getListener())
                            listener.onStart();
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    if (utteranceId != null && utteranceId.startsWith("endNumber")) {
                        Log.i(TAG, "SoundProgressListener end()");
                        for (SoundProgressListener listener : getListener())
                            listener.onDone();
                    }
                }

                @Override
                public void onError(String utteranceId) {

                }
            });

            // Example: ticket A001 with count 4 gives startNumberA001_4 and endNumberA001_5,
            // leaving count at 6.
            firstUtteranceId = "startNumber" + curTicket.getFullTicket() + "_" + (count++);
            lastUtteranceId = "endNumber" + curTicket.getFullTicket() + "_" + (count++);

            int queueMode = TextToSpeech.QUEUE_ADD;
            // The flush applies only to the chime; the spoken items after it are appended behind
            // it.
            if (queueInterruptable) queueMode = TextToSpeech.QUEUE_FLUSH;
            playEarcon("[dd]", queueMode, null, firstUtteranceId);

            for (int i = 0; i < QueueConfig.getInstance().getSoundList().size(); i++) {
                Sound sound = (Sound) QueueConfig.getInstance().getSoundList().get(i);
                // Language and rate are set just before this entry's text is queued.
                textToSpeech.setLanguage(new Locale(sound.getCode(), sound.getLocation()));
                textToSpeech.setSpeechRate(sound.getRate());
                // A 100 ms pause separates each spoken entry from what comes before it.
                playSilentUtterance(100, TextToSpeech.QUEUE_ADD, null);
                speak(curTicket.getCallTicket(sound.getSpacing()), TextToSpeech.QUEUE_ADD, null, null);
            }
            // The last queued item carries the end id, so onDone fires only after every spoken
            // entry has finished.
            playSilentUtterance(100, TextToSpeech.QUEUE_ADD, lastUtteranceId);
        }
    }

    public void setScreen(int currentScreen) {
        this.currentScreen = currentScreen;
    }

    /**
     * On the lock screen the chime always plays; on the queue screen it plays only when
     * updateWithOldTicket is true; on any other screen nothing plays.
     */
    public void playNewVisitor(boolean updateWithOldTicket) {
        Log.d(TAG, "playNewVisitor() " + updateWithOldTicket);
        boolean playSound = false;
        if (this.currentScreen == SoundPlayer.ACTIVITY_LOCK_SCREEN) playSound = true;
        if (this.currentScreen == SoundPlayer.ACTIVITY_QUEUE && updateWithOldTicket) playSound = true;

        if (playSound) playEarcon("[dd]", TextToSpeech.QUEUE_ADD, null, null);
    }

    /**
     * Returns the engine's status code; on the pre-API-21 path params is ignored and only the
     * utterance id is passed.
     */
    private int playEarcon(String earcon, int queueMode, Bundle params, String utteranceId) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = textToSpeech.playEarcon(earcon, queueMode, params, utteranceId);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            result = textToSpeech.playEarcon(earcon, queueMode, map);
        }
        return result;
    }

    private int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = textToSpeech.playSilentUtterance(durationInMs, queueMode, utteranceId);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            result = textToSpeech.playSilence(durationInMs, queueMode, map);
        }
        return result;
    }

    /**
     * Same version split as playEarcon; params is ignored on older devices.
     */
    private int speak(String text, int queueMode, Bundle params, String utteranceId) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = textToSpeech.speak(text, queueMode, params, utteranceId);
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            result = textToSpeech.speak(text, queueMode, map);
        }
        return result;
    }

}
