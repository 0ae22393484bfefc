/*
 * Checks the app's start and storage handling on top of AppTest. launch() creates SpeechBoard,
 * which must finish itself at once, and returns the activity it handed over to: ErrMessage after
 * start() with storage, NoStorage without it. Other tests check three things: App.say files one
 * incident report when no speaker exists, the storage watch follows a removal broadcast, and two
 * Helpers.rewriteStream copies running at the same time keep their bytes apart.
 */
package com.syrafen.spboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.view.ErrMessage;
import com.syrafen.spboard.view.NoStorage;
import com.syrafen.spboard.view.SpeechBoard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTest {

	/**
	 * Runs the main looper after create so that work SpeechBoard posts has happened. The result is
	 * null when no activity was started.
	 */
	private Intent launch() {
		SpeechBoard board = Robolectric.buildActivity(SpeechBoard.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(board.isFinishing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startWithStorageInstallsThePackageAndStopsAtTheEncryptor() {
		start();
		// start() must have put a nonempty package file at Constants.TEST_PACKAGE.
		assertTrue(new File(Constants.TEST_PACKAGE).length() > 0);
		assertEquals(1, AppSettings.getInstance().getBoardDispType());

		Intent shown = launch();
		assertEquals(ErrMessage.class.getName(), shown.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the message text is
		// already in its view.
		ErrMessage error = Robolectric.buildActivity(ErrMessage.class, shown).setup().get();
		assertTrue(((TextView) error.findViewById(R.id.MsgBody)).getText().toString()
				.startsWith("Nie udało się uruchomić enkryptora"));
	}

	@Test
	public void startWithoutStorageShowsNoStorageWhoseExitCloses() {
		// Only the application is created; unlike the other tests, start() is not called before
		// launching.
		RuntimeEnvironment.getApplication();
		Intent shown = launch();
		assertEquals(NoStorage.class.getName(), shown.getComponent().getClassName());
		NoStorage screen = Robolectric.buildActivity(NoStorage.class, shown).setup().get();
		screen.findViewById(R.id.NOSDExit).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sayingWithTheLicenceInForceReportsTheMissingSpeaker() {
		start();
		File reports = new File(app.getFilesDir(), "reports");
		// Counting before and after makes any reports left by start() irrelevant; exactly one new
		// file must appear per say.
		int before = reports.list().length;
		app.say("ala ma kota");
		assertEquals(before + 1, reports.list().length);
	}

	@Test
	public void storageWatchSeesTheCardRemoved() {
		start();
		FilesStorage storage = FilesStorage.getInstance(app);
		storage.startWatchingExternalStorage(app);
		assertTrue(storage.isStorageAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Both the new state and the broadcast are given, and idle() delivers the broadcast to the
		// watch's receiver before the check.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(storage.isStorageAvailable());
	}

	/** input that counts read down once it has been read */
	private static InputStream telling(String text, CountDownLatch read) {
		// Only the array form of read counts down, and only after the bytes are taken, so the
		// latch opens once reading has really started.
		return new ByteArrayInputStream(text.getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				int n = super.read(b, off, len);
				read.countDown();
				return n;
			}
		};
	}

	/** copies that run at once each keep their own bytes: the first writes only once the second has read */
	@Test
	public void copiesAtOnceKeepTheirOwnBytes() throws Exception {
		// Both inputs are eight bytes long, so a copy that took the other's bytes would still have
		// the right length; only the content check catches it.
		CountDownLatch firstRead = new CountDownLatch(1), secondRead = new CountDownLatch(1);
		ByteArrayOutputStream first = new ByteArrayOutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				try {
					// A ten-second bound turns a hang into a failed assertion.
					assertTrue(secondRead.await(10, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					// An error thrown here, on the copy thread, does not fail the test by itself.
					// It leaves first empty, and the final assertEquals fails instead.
					throw new AssertionError(e);
				}
				super.write(b, off, len);
			}
		};
		Thread copy = new Thread(() -> {
			try {
				Helpers.rewriteStream(telling("pierwszy", firstRead), first);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		copy.start();
		assertTrue(firstRead.await(10, TimeUnit.SECONDS));
		// Runs on the test thread, and only after the first copy has read. Its read opens
		// secondRead and lets the first copy's write go on.
		Helpers.rewriteStream(telling("drugi!!!", secondRead), new ByteArrayOutputStream());
		// join makes the first copy's output complete before it is checked.
		copy.join();
		assertEquals("pierwszy", first.toString());
	}
}
