/*
 * Robolectric tests check that every activity the package manager lists for the app opens from one
 * shared intent and shows its key views, and that the board starts the terms screen until they are
 * accepted. The first test launches each declared activity while static Pack calls are mocked,
 * keeps the opened screens by simple class name, and then checks the values each one took from the
 * intent's extras. The other two tests build the board through boardWithoutTerms and feed the
 * terms screen's result back to it by hand through the activity shadows.
 */
package com.syrafen.spboard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.syrafen.spboard.AppTest;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.view.common.FontSizeView;
import com.syrafen.spboard.view.common.Pack;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends AppTest {

	/**
	 * Expected text of the dialog TermsAndConds shows when the user disagrees.
	 */
	private static final String REFUSED = "Aby móc używać aplikacji musisz zaakceptować warunki licencji.";

	@Test
	public void everyDeclaredScreenOpensFromAnIntentWithItsViews() throws Exception {
		startBehindLicence();
		// Keys are simple class names of the declared activities; each array lists view ids that
		// must exist once that screen is set up.
		Map<String, int[]> views = new HashMap<>();
		views.put("SpeechBoard", new int[] { R.id.SPGrid, R.id.SPPath, R.id.SPDialogBox, R.id.SPBackspace });
		views.put("Tools", new int[] { R.id.ToolsBuildCat, R.id.ToolsEdit, R.id.ToolsMangler });
		views.put("About", new int[] { R.id.AboutMailOffice, R.id.AboutShopLink });
		views.put("Activator", new int[] { R.id.actCode, R.id.actUserKey, R.id.actGo });
		views.put("Builder", new int[] { R.id.BuildLog, R.id.BuildStart, R.id.BuilderPacketName });
		views.put("CardPreview", new int[] { R.id.CardImage, R.id.CardDescription, R.id.CardClickable });
		views.put("ColorSelect", new int[] { R.id.CSFrame, R.id.CSColor0, R.id.CSColor9 });
		views.put("EditorBoard", new int[] { R.id.SPGrid, R.id.EditorIndicator1, R.id.SPDialogBox });
		views.put("ErrMessage", new int[] { R.id.MsgBody, R.id.MsgOk });
		views.put("Mangler", new int[] { R.id.mglUserKey, R.id.mglGo, R.id.mglResult });
		views.put("MapPackageName", new int[] { R.id.SelPkgList });
		views.put("NewButton", new int[] { R.id.NBImage, R.id.NBName, R.id.NBButtonSave });
		views.put("NewButtonUser", new int[] { R.id.NBMapBoard, R.id.NBName, R.id.NBButtonSave });
		views.put("NewPackageName", new int[] { R.id.NewPackageName, R.id.NewPackageOK });
		views.put("NoStorage", new int[] { R.id.NOSDExit });
		views.put("OpenFile", new int[] { R.id.OFList, R.id.OFFilter, R.id.OFButtonsHolder });
		views.put("OpenFileFromPkg", new int[] { R.id.OFList, R.id.OFFilter, R.id.OFButtonsHolder });
		views.put("OpenFolder", new int[] { R.id.OFList, R.id.OpenFolderOk });
		views.put("Pinpad", new int[] { R.id.PinpadPin, R.id.PinpadBtn0, R.id.PinpadBtnOK });
		views.put("PkgBuilder", new int[] { R.id.BuildStart, R.id.BuilderPacketName });
		views.put("SearchInFolders", new int[] { R.id.OFList, R.id.OFFilter });
		views.put("SearchInPackages", new int[] { R.id.OFList, R.id.OFFilter });
		views.put("SelectPackageName", new int[] { R.id.SelPkgList });
		views.put("SelectPackageNameOrNew", new int[] { R.id.SelPkgList });
		views.put("SettingsView", new int[] { R.id.BoardVerticalColumns, R.id.SettVolBar, R.id.SettingsVersion });
		views.put("TermsAndConds", new int[] { R.id.TermsAgree, R.id.TermsDisagree, R.id.TermsWebHolder });

		ActivityInfo[] declared = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// A manifest screen with no entry here fails this count, and a later views.get would
		// return null.
		assertEquals(views.size(), declared.length);
		Map<String, Activity> open = new HashMap<>();
		// CardPreview reads a card pack from assets this app does not ship: the test gives it one.
		try (MockedStatic<Pack> pack = Mockito.mockStatic(Pack.class)) {
			pack.when(() -> Pack.getInstance(Mockito.any())).thenReturn(mock(Pack.class));
			for (ActivityInfo info : declared) {
				// Takes the simple class name after the last dot, so it can index views and open.
				String name = info.name.substring(info.name.lastIndexOf('.') + 1);
				// One intent carries every extra any screen reads, so a single loop can launch
				// them all; a screen uses only the extras it knows.
				Intent intent = new Intent(app, Class.forName(info.name))
						.putExtra(Activator.DEV_KEY, DEVICE_KEY).putExtra(ErrMessage.MSG, "Komunikat")
						.putExtra(Pinpad.PARAM_LABEL, "PIN").putExtra(PkgBuilder.PATH,
								Environment.getExternalStorageDirectory() + "/Symbole");
				Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
						.setup().get();
				// The screen must neither refuse its intent nor close itself during setup.
				assertFalse(name, a.isFinishing());
				// The first child of the content frame is the inflated layout; isShown also
				// requires every ancestor to be visible.
				assertTrue(name, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).isShown());
				for (int id : views.get(name))
					assertNotNull(name + " " + a.getResources().getResourceEntryName(id), a.findViewById(id));
				open.put(name, a);
			}
		}
		// The SpeechBoard grid holds 4 cells at start.
		assertEquals(4, ((GridView) open.get("SpeechBoard").findViewById(R.id.SPGrid)).getCount());
		// Each screen below must show the extra it was given: Activator the device key, ErrMessage
		// the message, Pinpad the label.
		assertEquals(DEVICE_KEY, text(open.get("Activator"), R.id.actUserKey));
		assertEquals("Komunikat", text(open.get("ErrMessage"), R.id.MsgBody));
		assertEquals("PIN", text(open.get("Pinpad"), R.id.PinpadMsg));
		// PkgBuilder shows only the last path segment of the PATH extra, the folder name
		// "Symbole".
		assertEquals("Symbole", text(open.get("PkgBuilder"), R.id.BuilderPacketName));
		assertEquals(4f, ((FontSizeView) open.get("SettingsView").findViewById(R.id.BoardVerticalColumns)).getSize(), 0f);
		// The terms page is a WebView added at run time as the first child of its holder.
		WebView page = (WebView) ((ViewGroup) open.get("TermsAndConds").findViewById(R.id.TermsWebHolder)).getChildAt(0);
		// The loaded data is URL-decoded before the search, so finding "</html>" shows the whole
		// page reached the view.
		assertTrue(Uri.decode(shadowOf(page).getLastLoadData().data).contains("</html>"));
	}

	@Test
	public void boardOpensTermsUntilAgreedThenShows() {
		ActivityController<SpeechBoard> board = boardWithoutTerms();
		// On start the board asks for TermsAndConds instead of showing itself.
		Intent asked = shadowOf(board.get()).getNextStartedActivity();
		assertEquals(TermsAndConds.class.getName(), asked.getComponent().getClassName());

		TermsAndConds terms = Robolectric.buildActivity(TermsAndConds.class, asked).setup().get();
		terms.findViewById(R.id.TermsAgree).performClick();
		assertTrue(terms.isFinishing());
		// The result is delivered between pause and resume, as when the board comes back to the
		// front after the terms screen closes.
		board.pause();
		shadowOf(board.get()).receiveResult(asked, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		board.resume();
		// Runs the work the board posts while handling the result, before any checks.
		shadowOf(Looper.getMainLooper()).idle();

		// Agreeing stores the current licence number under ACCEPTED_LICENCE.
		assertEquals(SpeechBoard.THIS_LICENCE_NO,
				PreferenceManager.getDefaultSharedPreferences(app).getInt(SpeechBoard.ACCEPTED_LICENCE, -1));
		// Once the licence number is stored the board starts nothing more, and its path shows the
		// home board.
		assertNull(shadowOf(board.get()).getNextStartedActivity());
		assertEquals("Główna/", text(board.get(), R.id.SPPath));
	}

	@Test
	public void refusingTermsKeepsThemOpenAndACancelShowsTheError() {
		ActivityController<SpeechBoard> board = boardWithoutTerms();
		Intent asked = shadowOf(board.get()).getNextStartedActivity();
		TermsAndConds terms = Robolectric.buildActivity(TermsAndConds.class, asked).setup().get();

		terms.findViewById(R.id.TermsDisagree).performClick();
		// Disagreeing opens a dialog instead of closing the terms screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(REFUSED, shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// A full back press, down and up; the terms screen shows the dialog again and does not
		// finish.
		terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(terms.isFinishing());

		// A cancelled result stands in for the terms screen being closed without agreement.
		shadowOf(board.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent err = shadowOf(board.get()).getNextStartedActivity();
		// The board answers a cancel by starting ErrMessage, and no licence number is stored, so
		// -1 comes back.
		assertEquals(ErrMessage.class.getName(), err.getComponent().getClassName());
		assertEquals("Aby używać aplikacji musisz zaakceptować warunki licencji.", err.getStringExtra(ErrMessage.MSG));
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt(SpeechBoard.ACCEPTED_LICENCE, -1));
	}

	/** The board behind the licence key, with the terms not yet accepted. */
	private ActivityController<SpeechBoard> boardWithoutTerms() {
		startBehindLicence();
		// Removing the stored licence number makes the board start the terms screen again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove(SpeechBoard.ACCEPTED_LICENCE).commit();
		ActivityController<SpeechBoard> board = Robolectric.buildActivity(SpeechBoard.class).setup();
		// Runs the work posted during setup, so the TermsAndConds start is recorded before the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return board;
	}

	private static String text(Activity a, int id) {
		// Returns the shown text of a TextView as a String; the id must belong to a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
