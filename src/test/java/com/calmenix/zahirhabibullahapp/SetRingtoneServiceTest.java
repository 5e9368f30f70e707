/*
 * Runs SetRingtoneService under Robolectric and checks two things: which local broadcast comes
 * back, and whether the system default for the requested ringtone type changed. The helper set
 * registers a receiver and runs the service's handler on the test thread. It then idles the main
 * looper so the queued broadcast reaches the receiver before its action is read.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sets items as ringtones with the intent the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Both the receiver's filter and the extras are built from this prefix, so a mismatch with the
	 * service's own strings leaves received empty.
	 */
	static final String P = "com.example.audioplayer.SetRingtoneService.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each call to set registers another receiver, so a later broadcast is added once per
	 * receiver; the last entry is still the newest action.
	 */
	final List<String> received = new ArrayList<>();

	String set(AudioItem item, int type) {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
		// The cast picks the String overload of putExtra; a bare null would be ambiguous and not
		// compile.
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", (String) null).putExtra(P + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work on this thread, so it is finished when the call
		// returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through a main-thread handler; idling runs those
		// deliveries.
		shadowOf(Looper.getMainLooper()).idle();
		// Throws IndexOutOfBoundsException if the service broadcast nothing.
		return received.get(received.size() - 1);
	}

	@Test
	public void anAssetBecomesTheRingtone() {
		AudioItem item = new AudioItem("Low tone", null, "tone_low.wav", AudioItem.Source.ASSET);
		assertEquals(P + "RINGTONE_SET", set(item, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aLiveStreamOrAMissingAssetIsReported() {
		AudioItem live = new AudioItem("Radio", null, "http://127.0.0.1:9/live", AudioItem.Source.LIVE);
		assertEquals(P + "ERROR", set(live, RingtoneManager.TYPE_ALARM));
		AudioItem missing = new AudioItem("Gone", null, "missing.wav", AudioItem.Source.ASSET);
		assertEquals(P + "ERROR", set(missing, RingtoneManager.TYPE_ALARM));
		// Neither failed attempt may leave an alarm default behind.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
