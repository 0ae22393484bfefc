/*
 * Robolectric tests go through the tools screens: the editor with its package picker, item dialogs
 * and package build, the activator and encryptor checks, the folder builder and the file and
 * search lists. Helpers stand in for the user: launch builds a screen from an intent, newButton
 * fills NewButton and hands its result to the editor, and idle runs the main looper after each
 * click. AsyncTask work is either run at once by overriding its executor with Runnable::run, or
 * collected in a list and run later on separate threads by runQueued, which shows the list views
 * are filled only on the UI thread. Built packages are copied into the packages folder and read
 * back through DataRouter and Board.
 */
package com.syrafen.spboard.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.spboard.AppTest;
import com.syrafen.spboard.Constants;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.DataRouter;
import com.syrafen.spboard.models.Board;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ToolsTest extends AppTest {

	/**
	 * Runs all work pending on the main looper, so clicks and results take effect before the
	 * checks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogText() {
		// Reads the message text of the latest AlertDialog through its android.R.id.message view.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static <T extends Activity> T launch(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Runs the searches queued so far on a thread of their own, as AsyncTask does, to their end. */
	private static void runQueued(List<Runnable> queued) throws InterruptedException {
		// Runs queued tasks one at a time in the order queued, each on its own thread joined to
		// its end; tasks queued while one runs are picked up by the same loop.
		while (!queued.isEmpty()) {
			Thread t = new Thread(queued.remove(0));
			t.start();
			t.join();
		}
	}

	/** Whether the list view has been told of every entry its adapter gives. */
	private static boolean inStep(ListView lv) {
		// Checked before idle(): a worker thread that changed the adapter without the UI thread
		// telling the list would leave the two counts apart.
		return lv.getCount() == lv.getAdapter().getCount();
	}

	private static void enter(EditText e) {
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The editor behind the licence: the test's own mangler, and "acck" as Activator stores it. */
	private EditorBoard openEditor() {
		startBehindLicence();
		// Stores DEVICE_CODE under "acck", so the editor skips Activator, and the AsyncTask
		// override makes background work run at once on the calling thread.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("acck", DEVICE_CODE).commit();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		EditorBoard editor = Robolectric.buildActivity(EditorBoard.class).setup().get();
		idle();
		return editor;
	}

	private static File png(String name) throws Exception {
		// Writes a blank 20 by 20 PNG into the user storage folder, creating the folder first.
		File f = new File(Constants.USER_STORAGE_FOLDER, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Fills NewButton as a user would and hands its result back to the editor. */
	private static void newButton(EditorBoard editor, Intent started, String image, String name, boolean board) {
		NewButton nb = launch(NewButton.class, started);
		if (image != null) {
			// Context item Menu.FIRST + 1 starts an image picker; the test answers it with the
			// image path under "path".
			nb.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1));
			shadowOf(nb).receiveResult(next(nb), Activity.RESULT_OK, new Intent().putExtra("path", image));
		}
		if (name != null)
			((EditText) nb.findViewById(R.id.NBName)).setText(name);
		click(nb, R.id.NBButtonColor);
		// Answers the colour picker with 0xFF00FF00; the size and board options are then clicked
		// before saving.
		shadowOf(nb).receiveResult(next(nb), Activity.RESULT_OK, new Intent().putExtra("result", 0xFF00FF00));
		nb.findViewById(R.id.NBSize4).performClick();
		if (board)
			nb.findViewById(R.id.NBBoard).performClick();
		click(nb, R.id.NBButtonSave);
		assertTrue(nb.isFinishing());
		// NewButton must finish on save; its result is then delivered to the editor as the answer
		// to the intent that started it.
		shadowOf(editor).receiveResult(started, shadowOf(nb).getResultCode(), shadowOf(nb).getResultIntent());
	}

	private static String home(String pkg) throws Exception {
		// Reads a package's home file from the editor folder as UTF-8 text.
		return new String(Files.readAllBytes(new File(Constants.EDITOR_FOLDER + "/" + pkg + "/home").toPath()), "UTF-8");
	}

	private static void gridClick(Activity a, int pos) {
		GridView g = (GridView) a.findViewById(R.id.SPGrid);
		// Clicks a grid cell by position, with the position also used as the row id.
		g.performItemClick(null, pos, pos);
		idle();
	}

	@Test
	public void toolsOpenTheirThreeScreens() {
		start();
		Tools tools = Robolectric.buildActivity(Tools.class).setup().get();
		click(tools, R.id.ToolsEdit);
		assertEquals(EditorBoard.class.getName(), next(tools).getComponent().getClassName());
		click(tools, R.id.ToolsBuildCat);
		assertEquals(Builder.class.getName(), next(tools).getComponent().getClassName());
		click(tools, R.id.ToolsMangler);
		assertEquals(Mangler.class.getName(), next(tools).getComponent().getClassName());
	}

	@Test
	public void withoutTheKeyTheEditorAndManglerStopAtTheEncryptor() {
		start();
		launch(Mangler.class, null);
		// Without the stored key Mangler shows a dialog naming the encryptor.
		assertTrue(dialogText().contains("enkryptora"));

		EditorBoard editor = Robolectric.buildActivity(EditorBoard.class).setup().get();
		idle();
		assertTrue(editor.isFinishing());
		// The application may have started other screens first, so the loop skips them until it
		// reaches the ErrMessage start.
		Intent err;
		do
			err = shadowOf(app).getNextStartedActivity();
		while (!ErrMessage.class.getName().equals(err.getComponent().getClassName()));
		assertTrue(err.getStringExtra(ErrMessage.MSG).startsWith("Nie udało się uruchomić enkryptora"));
	}

	@Test
	public void editorAsksForTheCodeAndActivatorRefusesAWrongOne() {
		startBehindLicence();
		EditorBoard editor = Robolectric.buildActivity(EditorBoard.class).setup().get();
		idle();
		Intent asked = next(editor);
		assertEquals(Activator.class.getName(), asked.getComponent().getClassName());
		// The editor passes the device key to Activator under "devkey".
		assertEquals(DEVICE_KEY, asked.getStringExtra("devkey"));

		// Robolectric prepares a managed dialog only once, so each refusal gets its own screen.
		for (String[] c : new String[][] {{"ABC", "Prawidłowy klucz powinien mieć 8 znaków"},
				{"ZZZZZZZZ", "Podany kod jest nieprawidłowy!"}}) {
			Activator act = launch(Activator.class, asked);
			assertEquals(DEVICE_KEY, ((TextView) act.findViewById(R.id.actUserKey)).getText().toString());
			((EditText) act.findViewById(R.id.actCode)).setText(c[0]);
			// A short code is refused for its length and an 8-character wrong code as invalid;
			// either way the result stays cancelled and nothing is stored under "acck".
			click(act, R.id.actGo);
			assertEquals(c[1], dialogText());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
		}
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("acck", ""));
	}

	@Test
	public void editorCreatesAPackageAddsAndEditsAnItemAndBuildsIt() throws Exception {
		EditorBoard editor = openEditor();
		Intent pick = next(editor);
		SelectPackageNameOrNew sel = launch(SelectPackageNameOrNew.class, pick);
		((ListView) sel.findViewById(R.id.SelPkgList)).performItemClick(null, 0, 0);
		Intent askName = next(sel);
		NewPackageName np = launch(NewPackageName.class, askName);
		((EditText) np.findViewById(R.id.NewPackageName)).setText("Dom");
		click(np, R.id.NewPackageOK);
		// The name flows back in two steps: NewPackageName to the selector, which returns it as
		// "new_name" to the editor.
		shadowOf(sel).receiveResult(askName, shadowOf(np).getResultCode(), shadowOf(np).getResultIntent());
		assertEquals("Dom", shadowOf(sel).getResultIntent().getStringExtra("new_name"));
		shadowOf(editor).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		// Creating the package writes a home file holding the home board's name.
		assertTrue(home("Dom").contains("Główna"));

		File img = png("kot.png");
		// Menu item 0 turns on edit mode, where cell 0 is the tile that adds an item.
		shadowOf(editor).clickMenuItem(0); // "Tryb edycji"
		gridClick(editor, 0); // the "Dodaj" tile
		newButton(editor, next(editor), img.getAbsolutePath(), null, true);
		String saved = home("Dom");
		// No name was typed, so the item takes kot from the image file kot.png; the colour is the
		// one newButton answered.
		assertTrue(saved, saved.contains("\"n\":\"kot\""));
		assertTrue(saved, saved.contains("\"i\":\"Dom:\\/importowane\\/file_"));
		assertTrue(saved, saved.contains("\"z\":125"));
		assertTrue(saved, saved.contains("\"s\":" + 0xFF00FF00));
		assertTrue(saved, saved.contains("\"r\":\"##Dom:\\/kot_0\""));
		// Ticking NBBoard makes the item open a board of its own, saved as the file kot_0 next to
		// home.
		assertTrue(new File(Constants.EDITOR_FOLDER + "/Dom/kot_0").exists());

		gridClick(editor, 0);
		editor.onContextItemSelected(new RoboMenuItem(5)); // "Edytuj"
		// Editing renames the item but keeps its link to kot_0.
		newButton(editor, next(editor), null, "kotek", true);
		saved = home("Dom");
		assertTrue(saved, saved.contains("\"n\":\"kotek\"") && saved.contains("\"r\":\"##Dom:\\/kot_0\""));

		shadowOf(editor).clickMenuItem(3); // "Zbuduj..."
		PkgBuilder builder = launch(PkgBuilder.class, next(editor));
		click(builder, R.id.BuildStart);
		// The build button's text turns to "OK!" and one file named after the package with digits
		// and .mpkg appears in the results folder.
		assertEquals("OK!", ((TextView) builder.findViewById(R.id.BuildStart)).getText().toString());
		File[] built = new File(Constants.BUILD_RESULTS).listFiles();
		assertEquals(1, built.length);
		assertTrue(built[0].getName().matches("Dom\\d+\\.mpkg"));

		// Copying the build into the packages folder lets DataRouter read it like an installed
		// package.
		Files.copy(built[0].toPath(), new File(Constants.STORAGE_PACKAGES, built[0].getName()).toPath());
		DataRouter router = new DataRouter();
		Board b = new Board();
		b.load("Dom", "home", router.read("Dom", "home"));
		assertEquals("kotek", b.get(0).getmName());
		byte[] copied = router.getFileStream(b.get(0).getmSymbolPath()).readAllBytes();
		// The packed image read back must be byte-for-byte the source PNG.
		assertArrayEquals(Files.readAllBytes(img.toPath()), copied);
	}

	@Test
	public void editorMovesDeletesAndPreviewsItemsOfAPickedPackage() throws Exception {
		EditorBoard editor = openEditor();
		new File(Constants.EDITOR_FOLDER, "Zoo").mkdirs();
		// With Zoo the only package folder, position 0 of SelectPackageName returns it under
		// "name".
		SelectPackageName plain = launch(SelectPackageName.class, null);
		((ListView) plain.findViewById(R.id.SelPkgList)).performItemClick(null, 0, 0);
		assertEquals("Zoo", shadowOf(plain).getResultIntent().getStringExtra("name"));
		Intent pick = next(editor);
		SelectPackageNameOrNew sel = launch(SelectPackageNameOrNew.class, pick);
		((ListView) sel.findViewById(R.id.SelPkgList)).performItemClick(null, 1, 1);
		shadowOf(editor).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals("Edytujesz: Zoo", ((TextView) editor.findViewById(R.id.EditorIndicator1)).getText().toString());

		shadowOf(editor).clickMenuItem(0);
		gridClick(editor, 0);
		newButton(editor, next(editor), png("pies.png").getAbsolutePath(), null, false);
		gridClick(editor, 1);
		newButton(editor, next(editor), png("las.png").getAbsolutePath(), null, true);
		gridClick(editor, 1);
		// Move takes the item selected at position 1 and places it where the next click lands,
		// cell 0, so las comes before pies.
		editor.onContextItemSelected(new RoboMenuItem(6)); // "Przenieś"
		gridClick(editor, 0);
		String saved = home("Zoo");
		assertTrue(saved, saved.indexOf("\"las\"") < saved.indexOf("\"pies\""));

		shadowOf(editor).clickMenuItem(0); // back to the preview
		// In the preview, clicking las opens its board and adds its word; back returns to the home
		// board, where pies is now at position 1.
		gridClick(editor, 0);
		assertEquals("Główna/las/", ((TextView) editor.findViewById(R.id.SPPath)).getText().toString());
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		gridClick(editor, 1);
		click(editor, R.id.SPSentence);
		// Tapping the sentence shows its words in a toast starting "SAY:", in the order added.
		assertEquals("SAY: las pies", ShadowToast.getTextOfLatestToast());

		shadowOf(editor).clickMenuItem(0);
		gridClick(editor, 0);
		// Delete removes the selected item, las, from the home file and keeps pies.
		editor.onContextItemSelected(new RoboMenuItem(2)); // "Usuń"
		saved = home("Zoo");
		assertTrue(saved, !saved.contains("\"las\"") && saved.contains("\"pies\""));
	}

	@Test
	public void builderPacksAPickedFolderThatTheBoardScreenOffers() throws Exception {
		start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File src = new File(Constants.STORAGE_FOLDER, "Zrodla/Ogrod");
		new File(src, "img").mkdirs();
		// A minimal source package: a home file with a name and no entries, and one image under
		// img.
		Files.write(new File(src, "home").toPath(), "{\"n\":\"Ogród\",\"e\":[]}".getBytes("UTF-8"));
		Files.copy(png("kwiat.png").toPath(), new File(src, "img/kwiat.png").toPath());

		Builder builder = Robolectric.buildActivity(Builder.class).setup().get();
		click(builder, R.id.BuildFindFolder);
		Intent find = next(builder);
		OpenFolder of = launch(OpenFolder.class, find);
		// Position 0 of Zrodla is its only folder, Ogrod, and the builder takes that folder name
		// as the package name.
		of.setPath(src.getParent()); // as its path button does
		((ListView) of.findViewById(R.id.OFList)).performItemClick(null, 0, 0);
		click(of, R.id.OpenFolderOk);
		shadowOf(builder).receiveResult(find, shadowOf(of).getResultCode(), shadowOf(of).getResultIntent());
		assertEquals("Ogrod", ((EditText) builder.findViewById(R.id.BuilderPacketName)).getText().toString());
		click(builder, R.id.BuildStart);
		String log = ((TextView) builder.findViewById(R.id.BuildLog)).getText().toString();
		assertTrue(log, log.contains("OK!"));
		File[] built = new File(Constants.BUILD_RESULTS).listFiles();
		assertTrue(built[0].getName().matches("Ogrod\\d+\\.mpkg"));

		Files.copy(built[0].toPath(), new File(Constants.STORAGE_PACKAGES, built[0].getName()).toPath());
		// MapPackageName lists the copied build, and the built home keeps the name Ogród from the
		// source file.
		MapPackageName map = launch(MapPackageName.class, null);
		ListView lv = (ListView) map.findViewById(R.id.SelPkgList);
		lv.performItemClick(null, 0, 0);
		assertEquals("Ogrod", shadowOf(map).getResultIntent().getStringExtra("name"));
		Board home = new Board();
		home.load("Ogrod", "home", app.getRouter().read("Ogrod", "home"));
		assertEquals("Ogród", home.getName());
	}

	@Test
	public void openFileListsAFolderSortedAndReturnsThePickedImage() throws Exception {
		start();
		png("b.png");
		png("a.jpg");
		OpenFile of = launch(OpenFile.class, null);
		// The listing is sorted by name, so a.jpg comes before b.png and position 0 returns it.
		of.setPath(Constants.USER_STORAGE_FOLDER); // as its path buttons do
		ListView lv = (ListView) of.findViewById(R.id.OFList);
		assertEquals(2, lv.getCount());
		lv.performItemClick(null, 0, 0);
		assertEquals(Constants.USER_STORAGE_FOLDER + "/a.jpg", shadowOf(of).getResultIntent().getStringExtra(OpenFile.RESULT));
	}

	@Test
	public void searchInFoldersFillsItsListOnTheUiThreadFindsTypedNamesAndRestartsOnRotation() throws Exception {
		start();
		List<Runnable> queued = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		for (String n : new String[] {"zolw.png", "kot.png", "koza.jpg"})
			png(n);
		Intent i = new Intent(app, SearchInFolders.class).putExtra(SearchInFolders.BASE, Constants.USER_STORAGE_FOLDER)
				.putExtra(SearchInFolders.PHRASE, "ko");
		ActivityController<SearchInFolders> c = Robolectric.buildActivity(SearchInFolders.class, i).setup();
		ListView lv = (ListView) c.get().findViewById(R.id.OFList);
		// The search runs off the UI thread; the list count changes only when the posted update
		// runs on idle.
		runQueued(queued);
		assertTrue(inStep(lv));
		idle();
		assertEquals(2, lv.getCount());

		EditText filter = (EditText) c.get().findViewById(R.id.OFFilter);
		// The typed ŻÓŁ finds zolw.png, so matching ignores case and Polish letter marks.
		filter.setText("ŻÓŁ");
		// Enter restarts the search with the filter text, queued like the first one.
		enter(filter);
		runQueued(queued);
		idle();
		assertEquals(1, lv.getCount());
		lv.performItemClick(null, 0, 0);
		assertEquals(Constants.USER_STORAGE_FOLDER + "/zolw.png", shadowOf(c.get()).getResultIntent().getStringExtra(SearchInFolders.RESULT));

		c = Robolectric.buildActivity(SearchInFolders.class, i).setup();
		// The activity is recreated before its queued search runs; after the search the new
		// instance still lists both matches.
		c.recreate(); // turned while the search runs
		runQueued(queued);
		idle();
		assertEquals(2, ((ListView) c.get().findViewById(R.id.OFList)).getCount());
	}

	@Test
	public void searchInPackagesFillsItsListOnTheUiThread() throws Exception {
		start();
		List<Runnable> queued = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		OpenFileFromPkg from = launch(OpenFileFromPkg.class, null);
		EditText filter = (EditText) from.findViewById(R.id.OFFilter);
		filter.setText("ch");
		enter(filter);
		// Enter in OpenFileFromPkg starts SearchInPackages with the filter text.
		SearchInPackages s = launch(SearchInPackages.class, next(from));
		ListView lv = (ListView) s.findViewById(R.id.OFList);
		runQueued(queued);
		assertTrue(inStep(lv));
		idle();
		assertEquals(2, lv.getCount()); // chce, chleb
	}
}
