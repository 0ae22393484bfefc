/*
 * Drives the board editor through chains of activities started by SpeechBoard. screen() builds the
 * next started activity and helpers click its views; back() hands its result code and data to the
 * caller with receiveResult. After each step the main looper runs for a second. Context menus are
 * picked by item title through the latest AlertDialog's list. reopen() clears App's path and
 * builds SpeechBoard again, so each test's last check reads what the editor saved. MediaScanner
 * answers the app's MediaStore call in the photo test.
 */
package com.syrafen.spboard.view;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.AppTest;
import com.syrafen.spboard.Constants;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.models.BoardItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Edit mode of the board screen, behind the licence, on the bundled package's home board. */
public class EditModeTest extends AppTest {

	/**
	 * Names of the bundled home board's items, in display order.
	 */
	private static final List<String> HOME = Arrays.asList("ja", "chcę", "jedzenie", "pić");
	/**
	 * Replaced by each open(); the helpers act on whichever board was opened last.
	 */
	private SpeechBoard board;

	@Test
	public void editModeAsksTheEditPinFirstAndLinksAUserBoard() throws Exception {
		startBehindLicence();
		AppSettings.getInstance().setPinForEdit("1234");
		open();
		int[] keys = { R.id.PinpadBtn0, R.id.PinpadBtn1, R.id.PinpadBtn2, R.id.PinpadBtn3, R.id.PinpadBtn4,
				R.id.PinpadBtn5, R.id.PinpadBtn6, R.id.PinpadBtn7, R.id.PinpadBtn8, R.id.PinpadBtn9 };
		for (String pin : new String[] { "9999", "1234" }) {
			// Before each attempt, the board shows only the home board's four items.
			assertEquals(4, cells());
			// With an edit PIN set, the editor menu item starts a Pinpad first.
			shadowOf(board).clickMenuItem(SpeechBoard.MenuItems.EDITOR.ordinal());
			Pinpad pad = screen(board, Pinpad.class);
			// c - '0' turns each digit into its key's index; for example '3' - '0' = 3 selects
			// PinpadBtn3.
			for (char c : pin.toCharArray())
				pad.findViewById(keys[c - '0']).performClick();
			pad.findViewById(R.id.PinpadBtnOK).performClick();
			back(board, pad);
		}
		// The wrong PIN's dialog is still the latest one, so the right PIN opened no other dialog.
		assertEquals("Podano nieprawidłowy PIN!", message());
		// Edit mode shows one cell more than the four items; the tests below tap that fifth cell,
		// position 4, to add at the end.
		assertEquals(5, cells());
		// Editing connects the package's home board to a user copy, Główna_0 under $:/, whose file
		// is written to USER_STORAGE_FOLDER.
		assertEquals("$:/Główna_0", app.getCons().get("Podstawowy:/home"));
		assertTrue(new File(Constants.USER_STORAGE_FOLDER, "Główna_0").exists());
	}

	@Test
	public void addsAtTheEndASymbolFoundInThePackagesWithItsForm() throws Exception {
		edit();
		cell(4);
		choose("Przycisk", "z pakietu");
		OpenFileFromPkg pkg = screen(board, OpenFileFromPkg.class);
		EditText filter = pkg.findViewById(R.id.OFFilter);
		// Filtering by zu and pressing Enter starts the search screen.
		filter.setText("zu");
		filter.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Set before SearchInPackages is built, so any AsyncTask it starts runs at once on this
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SearchInPackages search = screen(pkg, SearchInPackages.class);
		row(search, "zupa");
		// Results travel back one screen at a time: from the search to the package browser, then
		// from the browser to the board, which then starts the form.
		back(pkg, search);
		back(board, pkg);
		NewButtonUser nb = screen(board, NewButtonUser.class);
		// The name is filled in from the chosen symbol.
		assertEquals("zupa", ((TextView) nb.findViewById(R.id.NBName)).getText().toString());
		color(nb, R.id.NBButtonColor, R.id.CSColor5);
		color(nb, R.id.NBFrameColor, R.id.CSColor1);
		nb.findViewById(R.id.NBSize4).performClick();
		save(nb, null);

		assertEquals(Arrays.asList("ja", "chcę", "jedzenie", "pić", "zupa"), reopen());
		BoardItem it = board.getDispItem(4);
		assertEquals("Podstawowy:/img/zupa.png", it.getmSymbolPath());
		// Colours are stored as signed ARGB ints widened to long.
		assertEquals(-65536L, it.getmSolidColor());
		assertEquals(-4662160L, it.getmBorderColor());
		// NBSize4 is stored as size 125.
		assertEquals(125, it.getSize());
		// No reference: a plain button, not a link.
		assertNull(it.getmReference());
	}

	@Test
	public void addsBeforeAnItemAnImageFromAFile() throws Exception {
		edit();
		File dir = new File(Constants.STORAGE_FOLDER, "Obrazy");
		png(new File(dir, "kot.png"));
		cell(1);
		choose("Dodaj przed", "Przycisk", "z dysku");
		// Built by hand rather than through screen(), so its preferences can hold the starting
		// folder before setup reads them.
		ActivityController<OpenFile> files = Robolectric.buildActivity(OpenFile.class,
				shadowOf(board).getNextStartedActivity());
		files.get().getPreferences(0).edit().putString("path", dir.getPath()).commit();
		row(files.setup().get(), "kot.png");
		back(board, files.get());
		save(screen(board, NewButtonUser.class), "kot");
		// Dodaj przed on position 1 puts kot before chcę.
		assertEquals(Arrays.asList("ja", "kot", "chcę", "jedzenie", "pić"), reopen());
	}

	@Test
	public void aPhotoButtonLeadsToANewBoardAndIsSaid() throws Exception {
		edit();
		// Registered under MediaStore's authority so that the app's call to the media store
		// reaches MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		cell(4);
		choose("Przycisk prowadzi do kolejnej tablicy", "Tak", "zrób zdjęcie");
		Intent camera = shadowOf(board).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a real image where the camera intent asked for its output, as a camera would
		// before returning.
		png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(board).receiveResult(camera, Activity.RESULT_OK, new Intent());
		idle();
		save(screen(board, NewButtonUser.class), "dom");

		assertEquals("dom", reopen().get(4));
		// The new board is stored as a user board named after the button, with _0 appended.
		assertEquals("$:/dom_0", board.getDispItem(4).getmReference());
		cell(4);
		assertEquals("Główna/dom/", ((TextView) board.findViewById(R.id.SPPath)).getText().toString());
		// Opening the new board also puts dom into the sentence.
		assertEquals("dom", app.getSentence().get(0).getmName());
	}

	@Test
	public void editsAnOwnItemIntoALinkMappedToAPackage() throws Exception {
		startBehindLicence();
		// a second package to map to: the bundled one under another name of the same length
		String pkg = new String(Files.readAllBytes(Paths.get(Constants.TEST_PACKAGE)), ISO_8859_1);
		Files.write(Paths.get(Constants.STORAGE_PACKAGES, "Zwierzatka.mpkg"),
				pkg.replace("/Podstawowy/", "/Zwierzatka/").getBytes(ISO_8859_1));
		openEditing();
		addOwn();
		cell(4);
		choose("Edytuj");
		// Built by hand so that it can be recreated below.
		ActivityController<NewButtonUser> form = Robolectric.buildActivity(NewButtonUser.class,
				shadowOf(board).getNextStartedActivity()).setup();
		form.get().findViewById(R.id.NBBoard).performClick();
		NewButtonUser nb = form.recreate().get(); // the device turned
		assertEquals("ja", ((TextView) nb.findViewById(R.id.NBName)).getText().toString());
		// After recreation the form still treats the button as a link, so mapping is enabled.
		assertTrue(nb.findViewById(R.id.NBMapBoard).isEnabled());
		nb.findViewById(R.id.NBMapBoard).performClick();
		MapPackageName map = screen(nb, MapPackageName.class);
		row(map, "Zwierzatka");
		back(nb, map);
		save(nb, "zwierzęta");

		assertEquals(Arrays.asList("ja", "chcę", "jedzenie", "pić", "zwierzęta"), reopen());
		// The link now points at the second package's home board.
		assertEquals("Zwierzatka:/home", board.getDispItem(4).getmReference());
	}

	@Test
	public void movesAnItem() {
		edit();
		cell(0);
		choose("Przenieś");
		// The second tap chooses the target: ja moves to position 2.
		cell(2);
		assertEquals(Arrays.asList("chcę", "jedzenie", "ja", "pić"), reopen());
	}

	@Test
	public void hidesAndShowsAnItem() {
		edit();
		cell(1);
		choose("Ukryj");
		assertEquals(Arrays.asList("ja", "jedzenie", "pić"), reopen());
		// Back into edit mode, where the hidden chcę is still at position 1 and can be shown
		// again.
		shadowOf(board).clickMenuItem(SpeechBoard.MenuItems.EDITOR.ordinal());
		cell(1);
		choose("Nie ukrywaj");
		assertEquals(HOME, reopen());
	}

	@Test
	public void deletesAnOwnItemAfterItsQuestion() {
		edit();
		addOwn();
		// First No, which keeps the item, then Yes, which deletes it.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			cell(4);
			choose("Usuń");
			assertEquals("Czy na pewno usunąć element?", message());
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			idle();
		}
		// Edit mode shows five cells again, so the own item is gone.
		assertEquals(5, cells());
		assertEquals(HOME, reopen());
	}

	@Test
	public void refusesToDeleteAPackageItemWithItsMessage() {
		edit();
		cell(0);
		board.onContextItemSelected(new RoboMenuItem(2)); // the code's CONTEXTM_DELETE
		// Confirming is what leads to the refusal.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Nie można usuwać elementów pochodzących z pakietów.", message());
		assertEquals(HOME, reopen());
	}

	@Test
	public void aSymbolTouchedRightAfterTheKeyboardButtonJoinsTheSentence() {
		startBehindLicence();
		AppSettings.getInstance().setKeyboardVisibility(true);
		open();
		board.findViewById(R.id.SpKeyboard).performClick();
		cell(0);
		assertEquals(2, ((ViewGroup) board.findViewById(R.id.SpOutHolder)).getChildCount());
	}

	@Test
	public void anImageThatFailsToImportShowsItsErrorAndNoWaiting() throws Exception {
		start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File img = new File(Constants.STORAGE_FOLDER, "Obrazy/kot.png");
		png(img);
		// Built directly with a path under EDITOR_FOLDER, with no board screen involved.
		NewButton nb = Robolectric.buildActivity(NewButton.class, new Intent(app, NewButton.class)
				.putExtra(NewButton.PARAM_PATH, Constants.EDITOR_FOLDER + "/Dom")).setup().get();
		nb.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1)); // "Obraz z pliku"
		// The file chooser's answer gives the image's path in the path extra.
		shadowOf(nb).receiveResult(shadowOf(nb).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("path", img.getPath()));
		img.delete(); // gone before the save
		nb.findViewById(R.id.NBButtonSave).performClick();
		// Runs what the save posted, including the failure's dialog.
		idle();
		assertEquals("Przepraszamy, nie udało się importować tej grafiki.", message());
		// The waiting indicator must not stay up after the failure.
		assertFalse(nb.isShowingWaiting());
	}

	/** the device's media scanner, which gives the camera's file back as a file Uri */
	public static class MediaScanner extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Whatever method is called, arg is taken as a file path and returned as a file Uri under
		 * EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * The remaining operations do nothing, giving null or 0.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private void edit() {
		startBehindLicence();
		openEditing();
	}

	/**
	 * The tests using this set no edit PIN, so the menu click enters edit mode without a Pinpad.
	 */
	private void openEditing() {
		open();
		shadowOf(board).clickMenuItem(SpeechBoard.MenuItems.EDITOR.ordinal());
	}

	/**
	 * Each call builds a new SpeechBoard and makes it the one the helpers act on.
	 */
	private void open() {
		board = Robolectric.buildActivity(SpeechBoard.class).setup().get();
	}

	/** an own item "ja" at the end, its symbol browsed to in the package */
	private void addOwn() {
		cell(4);
		choose("Przycisk", "z pakietu");
		OpenFileFromPkg pkg = screen(board, OpenFileFromPkg.class);
		// Rows are clicked in order: the package, its img folder, then the file.
		for (String r : new String[] { "Podstawowy", "img", "ja.png" })
			row(pkg, r);
		back(board, pkg);
		save(screen(board, NewButtonUser.class), null);
	}

	/**
	 * A null name keeps the name the form already shows.
	 */
	private void save(NewButtonUser nb, String name) {
		if (name != null)
			((EditText) nb.findViewById(R.id.NBName)).setText(name);
		nb.findViewById(R.id.NBButtonSave).performClick();
		back(board, nb);
	}

	private static void color(NewButtonUser nb, int button, int color) {
		nb.findViewById(button).performClick();
		ColorSelect cs = screen(nb, ColorSelect.class);
		cs.findViewById(color).performClick();
		back(nb, cs);
	}

	/**
	 * Creates any missing parent folders, then writes an 8 × 8 RGB image, all black, as PNG.
	 */
	private static void png(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	private static void idle() {
		// Unlike a plain idle, this advances the clock by a second, so work posted with a delay of
		// up to a second runs too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private int cells() {
		// Counts the adapter's entries, not the laid-out children.
		return ((GridView) board.findViewById(R.id.SPGrid)).getAdapter().getCount();
	}

	private void cell(int pos) {
		GridView g = board.findViewById(R.id.SPGrid);
		// Clicks the laid-out child, so pos must be on screen.
		g.performItemClick(g.getChildAt(pos), pos, pos);
		idle();
	}

	private static String message() {
		// Reads the latest dialog, which may be left over from an earlier step.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** picks items by title in the context menu on screen, and in the menus they open */
	private static void choose(String... titles) {
		// Each title is looked up in the newest dialog, since picking one item may open another
		// menu. A title that is absent runs i past the list and fails inside getItem.
		for (String t : titles) {
			ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
			int i = 0;
			while (!t.equals(((MenuItem) lv.getAdapter().getItem(i)).getTitle().toString()))
				i++;
			shadowOf(lv).performItemClick(i);
			idle();
		}
	}

	/**
	 * Asserts that the next started activity is of the given type before building it with setup.
	 */
	private static <T extends Activity> T screen(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static void row(Activity s, String text) {
		// MapPackageName lists packages in SelPkgList; the file screens use OFList.
		ListView lv = s.findViewById(s instanceof MapPackageName ? R.id.SelPkgList : R.id.OFList);
		shadowOf(lv).clickFirstItemContainingText(text);
		idle();
	}

	private static void back(Activity from, Activity s) {
		// s must have finished; its result code and data are then delivered to from, for s's own
		// intent.
		assertTrue(s.isFinishing());
		shadowOf(from).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		idle();
	}

	/** the board opened again from storage */
	private List<String> reopen() {
		// Clearing the path makes the new board start from the top and load it from storage.
		app.clearPath();
		open();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < cells(); i++)
			names.add(board.getDispItem(i).getmName());
		return names;
	}
}
