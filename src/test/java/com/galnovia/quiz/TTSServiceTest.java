/*
 * Drives TTSService under Robolectric with a shadow TextToSpeech engine. start() launches the
 * service through a resolvable intent, takes the shadow of the last engine it created, clears the
 * broadcasts sent so far and then fires the engine's init callback with SUCCESS, so every test
 * begins with a ready engine. Tests send package-prefixed broadcasts carrying a "string" list
 * extra and idle the main looper so the receivers run. They then read spoken text, stop and
 * shutdown flags, and the actions the service broadcast back. Finished utterances are simulated by
 * calling the progress listener's onDone, because the shadow never completes them itself.
 */
package com.galnovia.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTSServiceTest {
	/**
	 * Every action sent to or expected from the service is this prefix plus a short name, for
	 * example "TTS_PLAY".
	 */
	private static final String PKG = "com.galnovia.quiz.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TTSService> service;
	private ShadowTextToSpeech engine;

	@Before
	public void start() {
		// Italian is made available on the shadow engine before the service builds it, so a
		// language check against Locale.ITALY can succeed.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
		Intent intent = new Intent(app, TTSService.class);
		// registered, so startService reaches it
		assertNotNull(app.getPackageManager().resolveService(intent, 0));
		// After create and startCommand (flags 0, start id 1) an engine instance must exist,
		// because the next line reads the last TextToSpeech created.
		service = Robolectric.buildService(TTSService.class, intent).create().startCommand(0, 1);
		engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Earlier broadcasts are dropped here, so a TTS_READY seen later can only come from the
		// onInit call that follows.
		shadowOf(app).clearBroadcastIntents();
		// the engine reports it is up
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	@After
	public void stop() {
		// The service is destroyed after each test so the next one starts a fresh service and
		// engine.
		service.destroy();
	}

	/**
	 * The list holds the actions of every broadcast the application sent since the clear in
	 * start(), in order, including the ones the test itself sent through send().
	 */
	private List<String> sent() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			actions.add(i.getAction());
		return actions;
	}

	private void send(String action, String... texts) {
		// The texts travel as an ArrayList under the "string" extra; with no texts the list is
		// empty rather than absent.
		app.sendBroadcast(new Intent(PKG + action)
				.putStringArrayListExtra("string", new ArrayList<>(Arrays.asList(texts))));
		// Receivers run on the main looper, so the broadcast has no effect until the looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine plays the queued silences, which its shadow leaves pending. */
	private void finishSilences(int count) {
		// Each call stands for one finished utterance. The count should match what the action
		// queued, for example two texts give two calls.
		for (int i = 0; i < count; i++)
			engine.getUtteranceProgressListener().onDone("SOME MESSAGE");
	}

	@Test
	public void readyThenPlaySpeaksEachTextAndAsksForTheNext() {
		assertTrue(sent().contains(PKG + "TTS_READY"));
		send("TTS_PLAY", "Domanda uno", "Risposta A");
		assertEquals(Arrays.asList("Domanda uno", "Risposta A"), engine.getSpokenTextList());
		assertFalse(sent().contains(PKG + "TTS_AUTONEXT"));
		// TTS_AUTONEXT must be missing before this point and present after it, so the request for
		// the next item waits for both silences.
		finishSilences(2);
		assertTrue(sent().contains(PKG + "TTS_AUTONEXT"));
		assertFalse(engine.isShutdown());
	}

	@Test
	public void playLastSpeaksThenShutsTheEngine() {
		// TTS_PLAY_LAST speaks its text like TTS_PLAY, but after the one silence finishes it shuts
		// the engine and sends no TTS_AUTONEXT.
		send("TTS_PLAY_LAST", "Fine");
		assertEquals("Fine", engine.getLastSpokenText());
		finishSilences(1);
		assertTrue(engine.isShutdown());
		assertFalse(sent().contains(PKG + "TTS_AUTONEXT"));
	}

	@Test
	public void ringingPhoneStopsSpeech() {
		send("TTS_PLAY", "Domanda uno");
		assertFalse(engine.isStopped());
		// This is the system phone-state broadcast with the ringing state; after the looper is
		// idled the engine must be stopped.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(engine.isStopped());
	}
}
