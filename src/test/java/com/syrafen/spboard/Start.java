package com.syrafen.spboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrafen.spboard.view.SpeechBoard;
import com.syrafen.spboard.view.Tools;
import com.syrafen.stubs.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, not a test: Robolectric plays the host. It mounts the SD card, creates App from
 * the manifest, gives the phone's IMEI, runs the update server stand-in, starts the manifest's
 * launcher activity (SpeechBoard, or Tools with -Dscreen=tools) and every screen the app asks
 * for, runs the main looper until the app's update check has ended, then prints the screen
 * showing with its texts and the dialog that came up, and writes a screenshot to target/.
 * See README.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// JUnitCore is used so that Robolectric's runner sets up the Android environment. The exit
		// code is 0 only when run() passed.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(AppTest.IMEI);
		// The update server runs until after the update check has ended.
		UpdateServer server = new UpdateServer(80);
		String launcher = ("tools".equals(System.getProperty("screen")) ? Tools.class : SpeechBoard.class).getName();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Intent intent = null;
		// The launcher is taken from the manifest's MAIN/LAUNCHER activities, so a class not
		// declared there fails at once.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
			if (info.activityInfo.name.equals(launcher))
				intent = new Intent(main).setClassName(app, launcher);
		if (intent == null)
			throw new IllegalStateException(launcher + " is no launcher in the manifest");

		Activity shown = null;
		// Each round starts the screen the previous one asked for. There are at most 10 rounds.
		for (int i = 0; intent != null && i < 10; i++) {
			// as on a device, an activity that finishes in onCreate goes no further
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			Activity started = controller.get();
			// A screen that finished in onCreate gets no start or resume.
			if (!started.isFinishing())
				controller.start().postCreate(null).resume().visible();
			shadowOf(Looper.getMainLooper()).idle();
			// The screen printed is the last one still open after its queued work ran.
			if (!started.isFinishing())
				shown = started;
			intent = shadowOf(app).getNextStartedActivity();
			// Intents with no component cannot be built as an activity here and are skipped.
			while (intent != null && intent.getComponent() == null)
				intent = shadowOf(app).getNextStartedActivity();
		}

		// This waits for the update check's result, whichever screen it came during.
		AppTest.waitFor(() -> AppTest.updateCheckEnded((App) app));
		server.stop();

		System.out.println("Screen: " + shown.getClass().getSimpleName());
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
			System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " / "
					+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The bitmap takes the decor view's size after layout. Drawing into it needs GraphicsMode
		// NATIVE.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "start-" + shown.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getPath());
	}

	private static void printTexts(View view) {
		// An invisible view hides its whole subtree, so the recursion stops there.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
