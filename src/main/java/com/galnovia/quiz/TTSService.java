/*
 * Reads quiz text aloud in Italian on request from other parts of the app, which talk to this
 * service only through broadcasts. onCreate registers a receiver for phone-state and play actions,
 * then creates the engine; onInit picks the language and broadcasts TTS_READY once speech is
 * usable. Each play broadcast queues texts and pauses, counting them in pendingUtterances. The
 * completion listener counts down and, when the queue drains, either broadcasts TTS_AUTONEXT or,
 * after a "last" batch, stops and shuts down the engine.
 */
package com.galnovia.quiz;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TTSService extends Service implements TextToSpeech.OnInitListener {
	private static TextToSpeech tts;

	/**
	 * Each speakText or queueSilence adds one, each completion callback subtracts one, and a flush
	 * resets it.
	 */
	private static int pendingUtterances=0;
	/**
	 * Decides between appending behind current speech and flushing whatever the engine still
	 * holds.
	 */
	private static boolean speaking=false;
	private static boolean ready = false;
	/**
	 * Chosen per batch by the receiver and read when the queue drains.
	 */
	boolean playingLast=false;

	private void speakText(String text) {
		HashMap<String, String> params = new HashMap();
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,		String.valueOf(AudioManager.STREAM_MUSIC));
		// Completion callbacks only arrive for items carrying an utterance ID, so every item gets
		// one; progress is tracked by the count, not the ID.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,	"SOME MESSAGE");

		if (speaking)
			tts.speak(text,TextToSpeech.QUEUE_ADD,params);
		else{
			// Flushing discards queued items whose completions would otherwise be counted, so the
			// count restarts before adding this one.
			pendingUtterances=0;
			tts.speak(text,TextToSpeech.QUEUE_FLUSH,params);
		}
		pendingUtterances++;
		speaking=true;
	}

	private void queueSilence(int timeMs) {
		HashMap<String, String> params = new HashMap();
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,		String.valueOf(AudioManager.STREAM_MUSIC));
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,	"SOME MESSAGE");

		// Like speakText, a flush restarts the count.
		if (speaking)
			tts.playSilence(timeMs,TextToSpeech.QUEUE_ADD,params);
		else{
			pendingUtterances=0;
			tts.playSilence(timeMs,TextToSpeech.QUEUE_FLUSH,params);
		}
		pendingUtterances++;
		speaking=true;
	}

	/** Stops speaking */
	public void stopSpeaking() {
		// Clearing the flag makes the next play request flush instead of appending.
		speaking=false;
		if (tts!=null) {
			tts.stop();
		}
	}

	private BroadcastReceiver commandReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		commandReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A ringing phone call silences speech.
				if ((intent.hasExtra("state")) && intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING))
					stopSpeaking();
				if (intent.getAction().equals("com.galnovia.quiz.TTS_PLAY")) {
					playingLast=false;
					Bundle bundle = intent.getExtras();
					ArrayList<String> allTexts = (bundle != null) ? bundle.getStringArrayList("string") : null;
					if (allTexts != null) {
						for (int i=0; i<allTexts.size();i++){
							speakText(allTexts.get(i));
							// For texts A and B this queues A, pause, B, pause: four items, so
							// AUTONEXT is sent once the final pause completes.
							queueSilence(500);
						}
					}
				}
				if (intent.getAction().equals("com.galnovia.quiz.TTS_PLAY_LAST")) {
					playingLast=true;
					Bundle bundle = intent.getExtras();
					ArrayList<String> allTexts = (bundle != null) ? bundle.getStringArrayList("string") : null;
					if (allTexts != null) {
						for (int i=0; i<allTexts.size();i++){
							// The pause comes before each text here, so the batch ends on speech.
							queueSilence(1000);
							speakText(allTexts.get(i));
						}
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		intentFilter.addAction("com.galnovia.quiz.TTS_PLAY");
		intentFilter.addAction("com.galnovia.quiz.TTS_PLAY_LAST");
		// From Android 13 the receiver is registered with an explicit not-exported flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(commandReceiver, intentFilter);

		pendingUtterances=0;
		// Construction is asynchronous; the outcome arrives in onInit on this service.
		tts=new TextToSpeech(this, this);
		tts.setOnUtteranceCompletedListener(utteranceListener);

		Log.v("TTSService", "oncreate_service");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(commandReceiver);
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		Log.v("TTSService", "oninit");
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.ITALY);
			// When Italian is unavailable, ready stays false and no TTS_READY is sent.
			if (result == TextToSpeech.LANG_MISSING_DATA	|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.v("TTSService", "Language is not available.");
			} else {
				pendingUtterances=0;
				Intent it=new Intent();
				it.setAction("com.galnovia.quiz.TTS_READY");
				sendBroadcast(it);
				ready = true;
			}
		} else {
			Log.v("TTSService", "Could not initialize TextToSpeech.");
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		if (intent != null) {
			String phrase = null;
			if (intent.hasExtra("string")) 
				phrase = intent.getExtras().getString("string");
			// A later start request repeats TTS_READY for a caller that missed the first
			// broadcast.
			if(ready){
				Intent it=new Intent();
				it.setAction("com.galnovia.quiz.TTS_READY");
				sendBroadcast(it);
			}
		} else {
			stopSelf();
		}
		Log.v("TTSService", "onstart_service");
		super.onStart(intent, startid);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private TextToSpeech.OnUtteranceCompletedListener utteranceListener =new TextToSpeech.OnUtteranceCompletedListener() {
		public void onUtteranceCompleted(String utteranceId) {
			pendingUtterances--;
			// When the last queued item finishes, speaking clears so the next batch flushes.
			if (pendingUtterances<=0){
				speaking=false;
				if (!playingLast){
					Intent it=new Intent();
					it.setAction("com.galnovia.quiz.TTS_AUTONEXT");
					sendBroadcast(it);
				}
				else{
					// After a last batch the engine is shut down rather than asking for the next
					// question.
					tts.stop();
					tts.shutdown();
				}
			}
		}
	};}
