/*
 * Robolectric tests walk the settings screen and the flows around it: values shown from
 * AppSettings and applied back to the board, PINs set and removed through Pinpad, the settings
 * menu guarded by a PIN, the About links and incident reports kept and sent. The helpers menu and
 * pin stand in for the user: menu builds the options menu and selects an item by its title, and
 * pin drives the Pinpad the activity started and hands back its result only when the pad accepted
 * it. Settings are shared through the AppSettings instance, so a screen reads what the test stored
 * before it was built.
 */
package com.syrafen.spboard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.AppTest;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.view.common.SettingsBigHeader;
import com.syrafen.spboard.view.common.SettingsHeader;
import com.syrafen.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/**
	 * Indexed by digit value, so DIGITS[3] is the Pinpad button for 3.
	 */
	private static final int[] DIGITS = { R.id.PinpadBtn0, R.id.PinpadBtn1, R.id.PinpadBtn2, R.id.PinpadBtn3,
			R.id.PinpadBtn4, R.id.PinpadBtn5, R.id.PinpadBtn6, R.id.PinpadBtn7, R.id.PinpadBtn8, R.id.PinpadBtn9 };

	/**
	 * Fills a fresh RoboMenu through the activity's own onCreateOptionsMenu, then selects each
	 * item whose title matches; an unknown title selects nothing.
	 */
	private static void menu(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle()))
				a.onOptionsItemSelected(item);
		}
	}

	/** Types the digits on the Pinpad the activity started, presses OK and hands its result back. */
	private static void pin(Activity a, String label, String digits) {
		// Takes the intent the activity just started; it must target Pinpad and carry the expected
		// label, which is null when the starter sets none.
		Intent asked = shadowOf(a).getNextStartedActivity();
		assertEquals(Pinpad.class.getName(), asked.getComponent().getClassName());
		assertEquals(label, asked.getStringExtra(Pinpad.PARAM_LABEL));
		Pinpad pad = Robolectric.buildActivity(Pinpad.class, asked).setup().get();
		for (char c : digits.toCharArray())
			pad.findViewById(DIGITS[c - '0']).performClick();
		pad.findViewById(R.id.PinpadBtnOK).performClick();
		// A pad that refuses the input, such as too few digits, hands nothing back, so the caller
		// sees no result.
		if (shadowOf(pad).getResultCode() == Activity.RESULT_OK)
			shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void settingsAreShownStoredAndAppliedToTheBoard() {
		startBehindLicence();
		AppSettings conf = AppSettings.getInstance();
		// Stored before the board is built, so the board and later the settings screen start from
		// these values.
		conf.setDialogDispType(2);
		conf.setBoardFontSize(18f);
		conf.setDialogFontColor(0xff0000ff);
		conf.setDelay(1);
		ActivityController<SpeechBoard> boardCtl = Robolectric.buildActivity(SpeechBoard.class).setup();
		SpeechBoard board = boardCtl.get();
		GridView grid = board.findViewById(R.id.SPGrid);
		grid.performItemClick(null, 2, 2); // "jedzenie"
		// Advances the main looper clock by one second, so work the board posts with a delay runs.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(4, grid.getAdapter().getCount()); // 3 items and the back cell
		grid.performItemClick(null, 0, 0); // "chleb" into the sentence

		menu(board, "Ustawienia");
		Intent opened = shadowOf(board).getNextStartedActivity();
		assertEquals(SettingsView.class.getName(), opened.getComponent().getClassName());
		// Pausing the board here lets its later resume pick up what SettingsView changed.
		boardCtl.pause();
		ActivityController<SettingsView> setCtl = Robolectric.buildActivity(SettingsView.class, opened).setup();
		SettingsView s = setCtl.get();
		// shows what is stored
		assertTrue(((CompoundButton) s.findViewById(R.id.DialogBoxSymbols)).isChecked());
		assertEquals("18", ((TextView) s.findViewById(R.id.BoardFontSize).findViewById(R.id.FontSizeSize)).getText());
		assertEquals(0xff0000ff, ((ColorDrawable) s.findViewById(R.id.DialogBoxFontColorPreview).getBackground()).getColor());
		assertEquals(1, ((Spinner) s.findViewById(R.id.SettDelay)).getSelectedItemPosition());

		// radio groups
		s.findViewById(R.id.DialogBoxTexts).performClick();
		s.findViewById(R.id.BoardTexts).performClick();
		s.findViewById(R.id.DialogSize150).performClick();
		s.findViewById(R.id.BackspaceSize200).performClick();
		s.findViewById(R.id.BoardTextAbove).performClick();
		// font sizes and columns
		s.findViewById(R.id.BoardFontSize).findViewById(R.id.FontSizeUp).performClick();
		s.findViewById(R.id.DialogBoxFontSize).findViewById(R.id.FontSizeDown).performClick();
		s.findViewById(R.id.BoardVerticalColumns).findViewById(R.id.FontSizeUp).performClick();
		s.findViewById(R.id.BoardHorizontalColumns).findViewById(R.id.FontSizeDown).performClick();
		// colours from ColorSelect
		s.findViewById(R.id.DialogBoxFontColor).performClick();
		Intent pick = shadowOf(s).getNextStartedActivity();
		assertEquals(ColorSelect.class.getName(), pick.getComponent().getClassName());
		// The colour picker's answer is given directly, a red 0xffff0000 under ColorSelect.RESULT.
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(ColorSelect.RESULT, 0xffff0000));
		// check boxes; the keyboard stays refused
		s.findViewById(R.id.SettBackVisible).performClick();
		s.findViewById(R.id.SettSymbolTouchVibr).performClick();
		s.findViewById(R.id.SettRepoAuto).performClick();
		CheckBox keyboard = s.findViewById(R.id.SettKeyboardVisible);
		// The keyboard box is refused: it stays unchecked and a dialog explains why.
		keyboard.performClick();
		assertFalse(keyboard.isChecked());
		assertEquals("Ta funkcja dostępna jest w pełnej wersji programu.", dialogMessage());
		// spinners and seek bar
		((Spinner) s.findViewById(R.id.SettSymbolTouchSound)).setSelection(1);
		((Spinner) s.findViewById(R.id.SettDelay)).setSelection(0);
		((SeekBar) s.findViewById(R.id.SettVolBar)).setProgress(50);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// 50 × 15 = 750, and 750 / 99 rounds down to 7.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // 50/99 of 15

		// Pausing SettingsView writes the edited values into AppSettings and marks it changed.
		setCtl.pause();
		assertTrue(conf.isChanged());
		assertEquals(5, conf.getBoardColsHor());
		assertFalse(conf.getKeyboardVisibility());
		assertTrue(conf.getAutoReports());
		assertEquals(0, conf.getDelay());
		assertEquals(50, conf.getInitVol());

		// On resume the board applies the changes and clears the changed flag.
		boardCtl.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(conf.isChanged());
		assertEquals(5, grid.getNumColumns());
		// SettBackVisible was toggled above, so the grid drops the back cell and shows 3 cells
		// instead of 4.
		assertEquals(3, grid.getAdapter().getCount()); // no back cell
		View sentence = ((LinearLayout) board.findViewById(R.id.SpOutHolder)).getChildAt(0);
		TextView said = sentence.findViewById(R.id.SPBItemText);
		// The sentence word takes the red colour picked above; GONE for its image follows from the
		// texts option chosen in the radio groups.
		assertEquals(0xffff0000, said.getCurrentTextColor());
		assertEquals(19f, said.getTextSize(), 0f);
		assertEquals(View.GONE, sentence.findViewById(R.id.SPBItemImage).getVisibility());
		assertEquals(144, board.findViewById(R.id.SPDialogBox).getLayoutParams().height); // 150% of 96 dp
		assertEquals(96, board.findViewById(R.id.SPBackspace).getLayoutParams().width);
		View cell = grid.getAdapter().getView(0, null, grid);
		TextView up = cell.findViewById(R.id.SPBItemTextUp);
		// With the text-above option the cell shows its SPBItemTextUp label at the board font
		// size.
		assertEquals(View.VISIBLE, up.getVisibility());
		assertEquals(19f, up.getTextSize(), 0f);
		assertEquals(View.GONE, cell.findViewById(R.id.SPBItemImage).getVisibility());
		grid.performItemClick(null, 2, 2); // "zupa": vibrates and says its name
		assertEquals("zupa", ShadowToast.getTextOfLatestToast());
		// The vibration length and the spoken name follow from the touch vibration box and the
		// sound spinner changed above.
		assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void pinsAreSetAndRemovedOnlyWithTheRightPin() {
		startBehindLicence();
		AppSettings conf = AppSettings.getInstance();
		SettingsView s = Robolectric.buildActivity(SettingsView.class).setup().get();
		CheckBox forSettings = s.findViewById(R.id.SettPinForSett);
		CheckBox forEdit = s.findViewById(R.id.SettPinForEdit);

		// Ticking an unchecked PIN box asks for a new PIN; unticking a checked one asks for the
		// current PIN.
		forSettings.performClick();
		pin(s, "Wprowadź nowy PIN dla ustawień", "123");
		// Three digits are refused with a dialog and no PIN is stored; the next click asks again.
		assertEquals("PIN musi mieć 4 cyfry", dialogMessage());
		assertNull(conf.getPinForSettings());
		forSettings.performClick();
		pin(s, "Wprowadź nowy PIN dla ustawień", "1234");
		assertEquals("1234", conf.getPinForSettings());
		assertTrue(forSettings.isChecked());

		forSettings.performClick();
		// A wrong current PIN keeps the stored PIN and leaves the box checked.
		pin(s, "Wprowadź aktualny PIN dla ustawień", "9999");
		assertEquals("Podano nieprawidłowy PIN!", dialogMessage());
		assertEquals("1234", conf.getPinForSettings());
		assertTrue(forSettings.isChecked());
		forSettings.performClick();
		pin(s, "Wprowadź aktualny PIN dla ustawień", "1234");
		assertFalse(conf.hasPinForSettings());
		assertFalse(forSettings.isChecked());

		forEdit.performClick();
		pin(s, "Wprowadź nowy PIN dla trybu edycji", "4321");
		assertEquals("4321", conf.getPinForEdit());
		assertTrue(forEdit.isChecked());
		forEdit.performClick();
		pin(s, "Wprowadź aktualny PIN dla trybu edycji", "4321");
		assertFalse(conf.hasPinForEdit());
		assertFalse(forEdit.isChecked());

		// the Pinpad's own starters, under SettingsView's codes (7 a new settings PIN, 9 its removal)
		Pinpad.setPin(s, 7);
		// These starters pass no label, so pin expects null; the results still reach
		// SettingsView's handlers under codes 7 and 9.
		pin(s, null, "5678");
		assertEquals("5678", conf.getPinForSettings());
		Pinpad.checkPin(s, 9);
		pin(s, null, "5678");
		assertFalse(conf.hasPinForSettings());
	}

	@Test
	public void headersAreMadeInCodeWithoutAttributes() {
		startBehindLicence();
		SettingsView s = Robolectric.buildActivity(SettingsView.class).setup().get();
		// Headers built with only a context show empty text.
		assertEquals("", ((TextView) new SettingsHeader(s).findViewById(R.id.HeaderText)).getText().toString());
		assertEquals("", ((TextView) new SettingsBigHeader(s).findViewById(R.id.HeaderText)).getText().toString());
	}

	@Test
	public void settingsEntryAsksTheSettingsPin() {
		startBehindLicence();
		// A stored settings PIN makes the board's settings menu start Pinpad first.
		AppSettings.getInstance().setPinForSettings("2468");
		SpeechBoard board = Robolectric.buildActivity(SpeechBoard.class).setup().get();
		menu(board, "Ustawienia");
		pin(board, "Wprowadź PIN aby wejść do ustawień", "1357");
		assertEquals("Podano nieprawidłowy PIN!", dialogMessage());
		// After a wrong PIN the board starts nothing more; only the right PIN opens SettingsView.
		assertNull(shadowOf(board).getNextStartedActivity());
		menu(board, "Ustawienia");
		pin(board, "Wprowadź PIN aby wejść do ustawień", "2468");
		assertEquals(SettingsView.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutOpensWithItsLinks() {
		startBehindLicence();
		SpeechBoard board = Robolectric.buildActivity(SpeechBoard.class).setup().get();
		menu(board, "O programie");
		Intent opened = shadowOf(board).getNextStartedActivity();
		assertEquals(About.class.getName(), opened.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, opened).setup().get();
		Spanned mail = (Spanned) ((TextView) about.findViewById(R.id.AboutMailSupport)).getText();
		// The support text is turned into a link span whose URL is a mailto address.
		assertEquals("mailto:pomoc@company.example", mail.getSpans(0, mail.length(), URLSpan.class)[0].getURL());
		about.findViewById(R.id.AboutShopImage).performClick();
		// Tapping the shop image starts an ACTION_VIEW intent for the shop address.
		Intent shop = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://store.example/", shop.getDataString());
	}

	/** Runs the action and waits for the sending thread it starts. */
	private static void send(Runnable action) throws InterruptedException {
		// Snapshots the running threads so only threads started by the action are waited for.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		action.run();
		// Default thread names begin "Thread-", so each new unnamed thread is joined for at most
		// 10 seconds; a thread that ended before this loop needs no wait.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(10000);
	}

	@Test
	public void incidentsAreKeptAsReportsCountedAndSent() throws Exception {
		startBehindLicence();
		File reports = new File(app.getFilesDir(), "reports");
		// Deletes the reports left by start so the counts below start from zero; the reports
		// folder must exist.
		for (File f : reports.listFiles())
			f.delete(); // the incidents of the start
		SettingsView s = Robolectric.buildActivity(SettingsView.class).setup().get();
		Runnable sendButton = s.findViewById(R.id.SettRepoSend)::performClick;
		View volumeTest = s.findViewById(R.id.SettVolTestButton);
		send(sendButton);
		assertEquals("Brak oczekujących raportów.", ShadowToast.getTextOfLatestToast());

		// the volume test says it through App.say, which has no voice here: an incident
		volumeTest.performClick();
		assertEquals("głośność 71%", ShadowToast.getTextOfLatestToast());
		File[] kept = reports.listFiles();
		assertEquals(1, kept.length);
		assertTrue(new String(Files.readAllBytes(kept[0].toPath()), "UTF-8").contains("no speaker avail"));

		// With nothing listening the sending thread fails and the file stays for the next send.
		send(sendButton); // no server: the report stays
		assertEquals("Wysyłam raporty (1)", ShadowToast.getTextOfLatestToast());
		assertEquals(1, reports.listFiles().length);

		// A stub server on port 80 receives the report; once it is accepted the local file is
		// deleted.
		UpdateServer server = new UpdateServer(80);
		try {
			send(sendButton);
			assertEquals("Wysyłam raporty (1)", ShadowToast.getTextOfLatestToast());
			assertEquals(1, server.reports().size());
			assertTrue(server.reports().get(0).contains("no+speaker+avail"));
			assertEquals(0, reports.listFiles().length);

			// at the start they are sent only when automatic reports are on
			volumeTest.performClick();
			// register returns 1 pending report but leaves it unsent while automatic reports are
			// off; with them on, the same call sends it, taking the server count to 2.
			send(() -> assertEquals(1, ExceptionHandler.register(app, true)));
			assertEquals(1, server.reports().size());
			AppSettings.getInstance().setAutoReports(true);
			send(() -> assertEquals(1, ExceptionHandler.register(app, true)));
			assertEquals(2, server.reports().size());
			assertEquals(0, reports.listFiles().length);
		} finally {
			// Stops the stub server even when an assertion fails, so the port is free for other
			// tests.
			server.stop();
		}
	}
}
