/*
 * Drives SpeechBoard on the bundled package after startBehindLicence. open() sets up the activity
 * and keeps it and its grid in fields, and every interaction helper then runs the main looper so
 * posted work has happened before the asserts. Tests read the path label, the grid's cell names,
 * the sentence strip and App's state. Speaking leaves incident reports under test, so saidFrom
 * counts those reports per caller to tell how often an action spoke. The path-update test uses
 * only start() and App directly.
 */
package com.syrafen.spboard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrafen.spboard.App;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.AppTest;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.models.Board;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The board screen on the bundled package, behind the licence. */
public class BoardsTest extends AppTest {

	/**
	 * Set by open(); null until a test calls it.
	 */
	private ActivityController<SpeechBoard> controller;
	private SpeechBoard board;
	private GridView grid;

	private void open() {
		controller = Robolectric.buildActivity(SpeechBoard.class).setup();
		board = controller.get();
		grid = board.findViewById(R.id.SPGrid);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the laid-out child at pos, passing pos as the id as well. pos must be below
	 * getChildCount, since only laid-out children exist.
	 */
	private void tap(int pos) {
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		idle();
	}

	private void backKey() {
		// Only a down event is dispatched, with no matching up.
		board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private String path() {
		return ((TextView) board.findViewById(R.id.SPPath)).getText().toString();
	}

	/** names in the grid's cells, the back cell included, each laid out where its cell shows it */
	private List<String> cells() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView name = grid.getChildAt(i).findViewById(R.id.SPBItemTextDown);
			// Where the text starts in view coordinates: the layout's left edge of the first line
			// minus the horizontal scroll. It must lie inside the view, so a name drawn outside
			// its cell fails.
			float left = name.getLayout().getLineLeft(0) - name.getScrollX();
			assertTrue(name.getText() + " at " + left, left >= 0 && left < name.getWidth());
			names.add(name.getText().toString());
		}
		return names;
	}

	private LinearLayout strip() {
		return board.findViewById(R.id.SpOutHolder);
	}

	/** App has no speaker here (Speaker does not start under test), so each App.say call leaves an incident */
	private int saidFrom(String caller) throws Exception {
		int n = 0;
		for (File f : new File(app.getFilesDir(), "reports").listFiles()) {
			String report = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			// A report counts only when it has all three markers, so reports from other callers or
			// other errors are left out.
			if (report.contains("no speaker avail") && report.contains("App.say") && report.contains(caller))
				n++;
		}
		return n;
	}

	@Test
	public void opensTheHomeBoardWithItsPath() {
		startBehindLicence();
		open();
		assertEquals("Główna/", path());
		// The top board has no back cell, only its four items.
		assertEquals(List.of("ja", "chcę", "jedzenie", "pić"), cells());
	}

	@Test
	public void linkedItemOpensItsBoardAfterTheDelayIgnoringTouchesMeanwhile() {
		startBehindLicence();
		// Sets the delay in the settings' own unit; the test then needs one second of looper time
		// before the link opens.
		AppSettings.getInstance(app).setDelay(2);
		open();
		tap(2);
		// ja is tapped while the delay runs.
		tap(0);
		assertEquals("Główna/", path());
		// Advances the looper clock by a second, running the delayed open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Główna/jedzenie/", path());
		// Three items followed by the back cell.
		assertEquals(List.of("chleb", "jabłko", "zupa", "Wróć"), cells());
		// the link's item is not said ("x" false) and "ja" came while the screen was untouchable
		assertTrue(app.getSentence().isEmpty());
	}

	@Test
	public void backCellAndBackKeyGoBackOneBoard() {
		startBehindLicence();
		open();
		tap(2);
		// Position 3 in jedzenie is the back cell after its three items.
		tap(3);
		assertEquals("Główna/", path());
		tap(2);
		backKey();
		assertEquals("Główna/", path());
		// Back on the top board: four cells and no back cell.
		assertEquals(4, grid.getChildCount());
	}

	@Test
	public void connectorAndRemapShapeABoardAndLongPressOnBackGoesHome() throws Exception {
		startBehindLicence();
		open();
		// the user's board "dom" leads home; the connector lays it over "jedzenie", whose remap hides "chleb"
		Board mine = new Board();
		// A single item, dom, whose link is Podstawowy:/home.
		mine.add(-1, "Podstawowy:/img/ja.png", "dom", 0xFF000000, -1, "Podstawowy:/home", false, 100);
		// Stored under $ as mine, the name the connector's target $:/mine points to.
		app.getRouter().write("$", "mine", mine.serialize());
		app.getCons().add("Podstawowy:/jedzenie", "$:/mine");
		Board food = new Board();
		food.load("Podstawowy", "jedzenie", app.getRouter().read("Podstawowy", "jedzenie"));
		food.setReadOnly(true);
		// jedzenie's items are chleb, jabłko and zupa, so position 0 is chleb.
		new App.Table(food, new Board(), "Podstawowy:/jedzenie").showHide(0);

		tap(2);
		// chleb is gone, and the connected board's dom comes after the remaining items, before the
		// back cell.
		assertEquals(List.of("jabłko", "zupa", "dom", "Wróć"), cells());
		tap(2);
		assertEquals("Główna/jedzenie/dom/", path());
		// dom shows the home board's four items, so position 4 is the back cell. A long press on
		// it returns home, leaving one board in App's path.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(4), 4, 4);
		idle();
		assertEquals("Główna/", path());
		assertEquals(1, app.getPathLen());
	}

	@Test
	public void itemsBuildTheSentenceBackspaceRemovesTheLastLongPressClears() {
		startBehindLicence();
		open();
		tap(0);
		tap(1);
		// One strip view per word in the sentence.
		assertEquals(2, strip().getChildCount());
		View last = strip().getChildAt(1);
		assertEquals("chcę", ((TextView) last.findViewById(R.id.SPBItemText)).getText().toString());
		// The image view's tag carries the symbol's path.
		assertEquals("Podstawowy:/img/chce.png", last.findViewById(R.id.SPBItemImage).getTag());
		assertEquals(View.VISIBLE, last.findViewById(R.id.SPBItemImage).getVisibility());

		// A click removes only the last word; the long click below clears them all.
		board.findViewById(R.id.SPBackspace).performClick();
		assertEquals(1, strip().getChildCount());
		assertEquals("ja", app.getSentence().get(0).getmName());
		tap(1);
		board.findViewById(R.id.SPBackspace).performLongClick();
		assertEquals(0, strip().getChildCount());
		assertTrue(app.getSentence().isEmpty());
	}

	@Test
	public void tapOnTheSentenceShowsItsTextAndSaysIt() throws Exception {
		startBehindLicence();
		open();
		// With an empty sentence, no toast appears.
		board.findViewById(R.id.SPSentence).performClick();
		assertNull(ShadowToast.getLatestToast());
		tap(0);
		tap(1);
		board.findViewById(R.id.SPSentence).performClick();
		// Each word is followed by a space, the last one included.
		assertEquals("ja chcę ", ShadowToast.getTextOfLatestToast());
		assertEquals(1, saidFrom("onSentenceFieldClicked"));
	}

	@Test
	public void touchFeedbackFollowsTheSettings() throws Exception {
		startBehindLicence();
		AppSettings sets = AppSettings.getInstance(app);
		sets.setSymbolTouchVibr(true);
		// As the asserts below show, mode 1 gives a toast and speech on each tap, while mode 2
		// gives the click sound without speech.
		sets.setSymbolTouchSound(1);
		open();
		tap(0);
		// The vibration lasts 40 ms.
		assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("ja", ShadowToast.getTextOfLatestToast());
		assertEquals(1, saidFrom("onItemClicked"));

		// a click sound instead, read again when the screen comes back from the settings
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.click_01),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// The media info registered above gives click_01 a 100 ms duration and no preparation
		// delay, so ShadowMediaPlayer can prepare and play it. players collects each player
		// created from here on.
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		sets.setSymbolTouchSound(2);
		// setChanged, together with the pause and resume, is what makes the board read the new
		// sound mode.
		sets.setChanged();
		controller.pause().resume();
		tap(1);
		// Exactly one player is created by that tap, for click_01.
		assertEquals(1, players.size());
		assertEquals(R.raw.click_01, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isPlaying());
		// Still one report: the tap in mode 2 did not speak.
		assertEquals(1, saidFrom("onItemClicked"));
	}

	@Test
	public void updatingTheLastBoardOfAOneBoardPathReplacesIt() {
		start();
		// Built before goTo, so the replacement is a different object from the one the path held.
		App.Table table = new App.Table(new Board(), new Board(), null);
		app.goTo(new App.Table(new Board(), new Board(), null));
		app.updateLast(table);
		// A path of one board ends up holding exactly the new table, not two entries.
		assertEquals(List.of(table), app.getPath());
		Board board = new Board();
		app.goEditorTo(new Board());
		app.updateEditorLast(board);
		// The editor path follows the same rule.
		assertEquals(List.of(board), app.getEditorPath());
	}

	@Test
	public void backKeyOnTheTopBoardAsksAboutExit() {
		startBehindLicence();
		open();
		backKey();
		// The back key on the top board does not leave at once; it shows this dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Czy chcesz wyjść z aplikacji?", shadowOf(dialog).getMessage().toString());
		assertEquals("Tak", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
