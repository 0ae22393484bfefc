package com.syrafen.spboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.media.AudioTrack;

import com.talrevio.jivonatts.JIvonaCertificate;
import com.talrevio.jivonatts.JIvonaInstance;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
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
			ReflectionHelpers.setField(real, "tts_instancePtr", 1L);
		}

		@Implementation
		protected JIvonaCertificate loadCertificate(byte[] certificateData) {
			return null;
		}
	}

	@Test
	public void sayWritesTheVoicesSamplesToTheAudioTrack() throws Exception {
		start();
		Context context = mock(Context.class);
		AssetManager assets = mock(AssetManager.class);
		when(context.getAssets()).thenReturn(assets);
		when(assets.open("jacek.ca")).thenReturn(new ByteArrayInputStream("certyfikat".getBytes()));
		when(context.getApplicationInfo()).thenReturn(new ApplicationInfo());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<short[]> written = new ArrayList<short[]>();
		try (MockedConstruction<AudioTrack> tracks = mockConstruction(AudioTrack.class, (track, c) ->
				when(track.write(any(short[].class), anyInt(), anyInt())).thenAnswer(call -> {
					written.add(((short[]) call.getArgument(0)).clone());
					return call.getArgument(2);
				}))) {
			new Speaker(context).say("ala");
			assertEquals(1, tracks.constructed().size());
		}
		// one 40 ms tone a character at the voice's 16 kHz, amplified by Speaker
		int samples = 0, peak = 0;
		for (short[] chunk : written) {
			samples += chunk.length;
			for (short s : chunk)
				peak = Math.max(peak, Math.abs(s));
		}
		assertEquals(3 * 640, samples);
		assertTrue(peak > 20000);
	}
}
