package com.syrafen.spboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.view.ErrMessage;
import com.syrafen.spboard.view.NoStorage;
import com.syrafen.spboard.view.SpeechBoard;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	private Intent launch() {
		SpeechBoard board = Robolectric.buildActivity(SpeechBoard.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(board.isFinishing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startWithStorageInstallsThePackageAndStopsAtTheEncryptor() {
		start();
		assertTrue(new File(Constants.TEST_PACKAGE).length() > 0);
		assertEquals(1, AppSettings.getInstance().getBoardDispType());

		Intent shown = launch();
		assertEquals(ErrMessage.class.getName(), shown.getComponent().getClassName());
		ErrMessage error = Robolectric.buildActivity(ErrMessage.class, shown).setup().get();
		assertTrue(((TextView) error.findViewById(R.id.MsgBody)).getText().toString()
				.startsWith("Nie udało się uruchomić enkryptora"));
	}

	@Test
	public void startWithoutStorageShowsNoStorageWhoseExitCloses() {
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
		int before = reports.list().length;
		app.say("ala ma kota");
		assertEquals(before + 1, reports.list().length);
	}
}
