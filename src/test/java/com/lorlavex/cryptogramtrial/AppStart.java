/*
 * Starts the app on an empty data folder through whatever launcher activity the manifest names,
 * with native graphics so real pixels are drawn. It prints the application class, the launcher,
 * the visible views, any dialog that is showing and the screens the launch opened. It then draws
 * the window to target/main-menu.png. It is a diagnostic run and makes no assertions.
 */
package com.lorlavex.cryptogramtrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on a fresh device as Android does (the manifest's launcher activity, CryptoApp as
 * application), prints what the main screen shows and draws it to target/main-menu.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// On a phone Android makes the package folder; the code makes only its databases folder.
		new File("/data/data/com.lorlavex.cryptogramtrial").mkdirs();
		// Deletes any database a previous run left behind, so this start is a first launch.
		new File("/data/data/com.lorlavex.cryptogramtrial/databases/crypto.db").delete();

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is read from the launch intent rather than named in the code, so the output
		// follows whatever the manifest declares.
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
		// Drains the main looper so posted work, such as dialogs and started screens, exists
		// before printing.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Application: " + context.getClass().getSimpleName()
				+ ", launcher: " + launcher.getSimpleName());
		print(main.findViewById(android.R.id.content), "  ");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// getLatestDialog can return a dialog that has already been dismissed, so only one still
		// showing is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		}
		List<String> opened = new ArrayList<>();
		Intent next;
		// Intents come off the queue in the order they were started. Adding each at index 0 lists
		// the most recent first.
		while ((next = shadowOf(main).getNextStartedActivity()) != null) {
			opened.add(0, next.getComponent().getShortClassName());
		}
		System.out.println("Opened: " + opened);

		View root = main.getWindow().getDecorView();
		// The size is the decor view's size after setup laid it out. A width or height of 0 would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory, so the target folder has to
		// exist when the test runs.
		try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn: target/main-menu.png");
	}

	/**
	 * A hidden view is skipped along with everything under it. Button is tested before TextView
	 * because Button extends TextView, and children print at the same indent as their parent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Button) {
			System.out.println(indent + "[" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof Spinner) {
			System.out.println(indent + "<" + ((Spinner) view).getSelectedItem() + ">");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
