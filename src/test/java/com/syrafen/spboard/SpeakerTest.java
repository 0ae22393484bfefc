/*
 * Tests Speaker without the native speech engine. A Robolectric shadow, registered for the whole
 * class through @Config, replaces JIvonaInstance's native create and loadCertificate, and
 * speaker() feeds the certificate bytes through a mocked Context's assets. say() runs the
 * Speaker's AsyncTask directly on the test thread and turns every AudioTrack built meanwhile into
 * a mock whose writes are recorded. The tests then count the samples, fire the playback marker by
 * hand, and verify pause, flush and release.
 */
package com.syrafen.spboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.talrevio.jivonatts.JIvonaCertificate;
import com.talrevio.jivonatts.JIvonaInstance;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Speaking behind the TTS licence: the test's own Context gives certificate bytes and its own
 * stand-in for JIvonaInstance (a Robolectric shadow: Mockito cannot stub native methods) takes
 * them; the voice and streamer are the stand-in library's.
 */
@Config(shadows = SpeakerTest.CertificateTaken.class)
public class SpeakerTest extends AppTest {

	@Implements(JIvonaInstance.class)
	public static class CertificateTaken {
		@RealObject
		private JIvonaInstance real;

		@Implementation
		protected void create() {
			// Replaces the native allocation: only the private pointer field is set, by
			// reflection, to a value other than zero.
			ReflectionHelpers.setField(real, "tts_instancePtr", 1L);
		}

		@Implementation
		protected JIvonaCertificate loadCertificate(byte[] certificateData) {
			// Ignores the bytes and gives null in place of a certificate object.
			return null;
		}
	}

	/**
	 * Calls start() before anything else. The mock then answers only getAssets().open("jacek.ca")
	 * and getApplicationInfo(); any other Context call gets Mockito's defaults.
	 */
	private Speaker speaker() throws Exception {
		start();
		Context context = mock(Context.class);
		AssetManager assets = mock(AssetManager.class);
		when(context.getAssets()).thenReturn(assets);
		// Only this asset name is stubbed, so opening any other name on the mock gives null.
		when(assets.open("jacek.ca")).thenReturn(new ByteArrayInputStream("certyfikat".getBytes()));
		when(context.getApplicationInfo()).thenReturn(new ApplicationInfo());
		return new Speaker(context);
	}

	/** says text on the test's thread, each chunk written handed to onWrite; gives the one track made */
	private static AudioTrack say(Speaker speaker, String text, Consumer<short[]> onWrite) {
		// Runs each AsyncTask directly on the calling thread, so speaker.say has finished all its
		// writes by the time it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each AudioTrack constructed inside this block is a mock. Its write copies the chunk, so
		// later changes to the same array cannot alter what was recorded, and it returns the
		// requested count as if everything was written.
		try (MockedConstruction<AudioTrack> tracks = mockConstruction(AudioTrack.class, (track, c) ->
				when(track.write(any(short[].class), anyInt(), anyInt())).thenAnswer(call -> {
					onWrite.accept(((short[]) call.getArgument(0)).clone());
					return call.getArgument(2);
				}))) {
			speaker.say(text);
			// a cancel interrupts the thread that ran the task: here the test's own
			Thread.interrupted();
			// One track per utterance; the mock stays usable for verify after the construction
			// scope closes.
			assertEquals(1, tracks.constructed().size());
			return tracks.constructed().get(0);
		}
	}

	@Test
	public void sayWritesTheVoicesSamplesToATrackReleasedWhenTheyHavePlayed() throws Exception {
		List<short[]> written = new ArrayList<short[]>();
		AudioTrack track = say(speaker(), "ala", written::add);
		// one 40 ms tone a character at the voice's 16 kHz, amplified by Speaker
		int samples = 0, peak = 0;
		for (short[] chunk : written) {
			samples += chunk.length;
			for (short s : chunk)
				peak = Math.max(peak, Math.abs(s));
		}
		// 40 ms at 16000 Hz is 0.04 × 16000 = 640 samples, and ala has three characters, so 3 ×
		// 640 = 1920.
		assertEquals(3 * 640, samples);
		// Against the short range's maximum of 32767, a peak over 20000 shows the samples were
		// amplified.
		assertTrue(peak > 20000);

		ArgumentCaptor<AudioTrack.OnPlaybackPositionUpdateListener> listener =
				ArgumentCaptor.forClass(AudioTrack.OnPlaybackPositionUpdateListener.class);
		verify(track).setPlaybackPositionUpdateListener(listener.capture());
		// The marker sits at the total written, 1920, so it comes only after the last sample.
		verify(track).setNotificationMarkerPosition(samples);
		// Calling the captured listener by hand plays the part of the track reaching that marker;
		// release must follow it.
		listener.getValue().onMarkerReached(track);
		verify(track).release();
	}

	/**
	 * cancel is called from inside the first write. The writing loop sees it before a second
	 * chunk, so no marker is ever set, and buffered audio is dropped with pause and then flush
	 * before release.
	 */
	@Test
	public void cancelStopsTheTrackAtOnceDroppingWhatIsBuffered() throws Exception {
		Speaker speaker = speaker();
		List<short[]> written = new ArrayList<short[]>();
		AudioTrack track = say(speaker, "ala", chunk -> {
			written.add(chunk);
			speaker.cancel();
		});
		// Only the chunk already being written when cancel came gets through.
		assertEquals(1, written.size());
		verify(track, never()).setNotificationMarkerPosition(anyInt());
		verify(track).pause();
		verify(track).flush();
		verify(track).release();
	}

	/**
	 * Neither queued task ever runs. idle() delivers on the main looper whatever the first,
	 * cancelled utterance posts, and that must not end the saying of the second.
	 */
	@Test
	public void aNewUtteranceIsStillSayingOnceTheOneItCancelledHasEnded() throws Exception {
		Speaker speaker = speaker();
		// Tasks are only collected in a list, so no audio is written and no AudioTrack is built.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		speaker.say("ala");
		speaker.say("kot");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(speaker.isSaying());
	}
}
