/*
 * Announces queue tickets through one shared Android TextToSpeech engine. init creates the engine
 * once and registers two earcons. playSound queues a chime, then the ticket number spoken once per
 * configured voice, then a closing silence, and reports the start of the chime and the end of that
 * silence to every registered SoundProgressListener. playNewVisitor plays the chime alone,
 * depending on the screen set through setScreen. destroy shuts the engine down and clears the
 * listeners, so init must run again before anything is played.
 */
package com.fenletor.usher.sound;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.fenletor.usher.R;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.queue.Ticket;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundPlayer {

	private final static String TAG = SoundPlayer.class.getSimpleName();

	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile SoundPlayer instance;
	private TextToSpeech textToSpeech;

	/**
	 * Copy-on-write, so engine callbacks can iterate the list while other code adds listeners
	 * without a ConcurrentModificationException.
	 */
	private List<SoundProgressListener> listener = new CopyOnWriteArrayList<>();

	private boolean queueInterruptable = false;

	public final static int ACTIVITY_OTHER = 0;
	public final static int ACTIVITY_QUEUE = 1;
	public final static int ACTIVITY_LOCK_SCREEN = 2;

	private int currentScreen = ACTIVITY_OTHER;

	public static final String PLAY_SOUND_FROM_USHER = "u";


	public static SoundPlayer getInstance(){
		if(instance == null){
			synchronized (SoundPlayer.class){
				if(instance == null)instance = new SoundPlayer();
			}
		}
		return instance;
	}

	public synchronized void init(final Context context){
		if(textToSpeech == null){
			// Earcons are registered only inside onInit, and only when the engine reports anything
			// other than ERROR.
			textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int i) {
					if(i != TextToSpeech.ERROR) {

						textToSpeech.addEarcon("[dd]", context.getPackageName(), R.raw.sdd);
						textToSpeech.addEarcon("[new]", context.getPackageName(), R.raw.snew);
						textToSpeech.setLanguage(new Locale("en", "US"));
						textToSpeech.setLanguage(new Locale("zh", "CN"));
						textToSpeech.setLanguage(new Locale("yue", "HK"));

						Toast.makeText(context, "Sound initialization success" ,  Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	public synchronized void destroy(){
		if(textToSpeech != null){
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
		}

		listener = new CopyOnWriteArrayList<>();
	}

	public boolean getQueueInterruptable(){
		return this.queueInterruptable;
	}

	/**
	 * Returns the shared instance so calls can be chained. When true, the next playSound flushes
	 * anything still queued on the engine.
	 */
	public SoundPlayer setQueueInterruptable(boolean bool){
		this.queueInterruptable = bool;
		return instance;
	}

	public List<SoundProgressListener> getListener() {
		if(listener == null){
			listener = new CopyOnWriteArrayList<>();
		}
		return listener;
	}

	/**
	 * Adds to the list rather than replacing it, so a listener registered twice is notified twice.
	 */
	public SoundPlayer setListener(SoundPlayer.SoundProgressListener listener) {
		this.listener.add(listener);
		return instance;
	}

	private String firstUtteranceId, lastUtteranceId;
	private int count = 0;

	public void playSound(final Ticket ticket){
		// Nothing plays unless the configured source, lowercased, is exactly u; init must already
		// have created the engine.
		if(QueueConfig.getInstance().getSoundFrom().toLowerCase().matches(PLAY_SOUND_FROM_USHER)) {

			// The progress listener is replaced on every call. Only ids beginning with startNumber
			// or endNumber reach SoundProgressListener, and the utterances in between, which have
			// no id, are ignored.
			textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
					Log.i(TAG, "utteranceId: " + utteranceId);
					Log.i(TAG, "firstUtteranceId: " + firstUtteranceId);
					Log.i(TAG, "lastUtteranceId: " + lastUtteranceId);

					if(utteranceId != null && utteranceId.startsWith("startNumber")){
						Log.i(TAG, "SoundProgressListener start()");
						for(SoundProgressListener listener : getListener())
							listener.onStart();
					}
				}

				@Override
				public void onDone(String utteranceId) {
					if(utteranceId != null && utteranceId.startsWith("endNumber")){
						Log.i(TAG, "SoundProgressListener end()");
						for(SoundProgressListener listener : getListener())
							listener.onDone();
					}
				}

				@Override
				public void onError(String s) {

				}
			});

			// count grows by two per call, so each ticket gets distinct ids. With count 0 and a
			// full ticket of A001, the ids are startNumberA001_0 and endNumberA001_1, and count
			// becomes 2.
			firstUtteranceId = "startNumber" + ticket.getFullTicket() + "_" + (count++);
			lastUtteranceId = "endNumber" + ticket.getFullTicket() + "_" + (count++);

			// Queue mode 0 is QUEUE_FLUSH and 1 is QUEUE_ADD, so only this first chime can flush
			// the queue and everything after it is appended. With two voices, the queue is chime,
			// silence, speech, silence, speech, closing silence.
			SoundPlayer.this.playEarcon("[dd]", queueInterruptable ? 0 : 1, null, firstUtteranceId);
			for (int i = 0; i < QueueConfig.getInstance().getSoundList().size(); i++) {
				Sound sound = QueueConfig.getInstance().getSoundList().get(i);
				textToSpeech.setLanguage(new Locale(sound.getCode(), sound.getLocation()));
				textToSpeech.setSpeechRate(sound.getRate());

				SoundPlayer.this.playSilentUtterance(100, 1, null);
				SoundPlayer.this.speak(ticket.getSpeechTicketNo(), 1, null, null);
			}
			SoundPlayer.this.playSilentUtterance(100, 1, lastUtteranceId);


		}

	}

	public void setScreen(int screen) {
		this.currentScreen = screen;
	}

	public void playNewVisitor(boolean isNewVisitor) {
		Log.d(TAG, "playNewVisitor() " + isNewVisitor);
		// On the lock screen the chime always plays, on the queue screen only for a new visitor,
		// and on any other screen never.
		boolean isPlay = currentScreen == ACTIVITY_LOCK_SCREEN;
		if (currentScreen == ACTIVITY_QUEUE && isNewVisitor) isPlay = true;
		if (isPlay)
			SoundPlayer.this.playEarcon("[dd]", 1, null, null);
	}

	/**
	 * On Lollipop and later the utterance id is passed as an argument. Older versions carry it in
	 * the params map under KEY_PARAM_UTTERANCE_ID and ignore the bundle.
	 */
	private int playEarcon(String earconName, int queueMode, Bundle bundle, String utteranceId){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return textToSpeech.playEarcon(earconName, queueMode, bundle, utteranceId);
		else{
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			return textToSpeech.playEarcon(earconName, queueMode, hashMap);
		}
	}

	private int playSilentUtterance(long durationInMs, int queueMode, String utteranceId){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return textToSpeech.playSilentUtterance(durationInMs, queueMode, utteranceId);
		else{
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			return textToSpeech.playSilence(durationInMs, queueMode, hashMap);
		}
	}

	private int speak(String text, int queueMode, Bundle bundle, String utteranceId){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			return textToSpeech.speak(text, queueMode, bundle, utteranceId);
		}else{
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			return textToSpeech.speak(text, queueMode, hashMap);
		}
	}

	/**
	 * onStart fires when playSound's chime begins and onDone when its closing silence ends;
	 * neither fires for playNewVisitor.
	 */
	public interface SoundProgressListener{
		void onStart();
		void onDone();
	}
}
