/*
 * Gives each Robolectric test a device as a fresh install would have it. Before every test it
 * makes the package folder, resets the static fields of the listed app classes to the values first
 * recorded for them, and deletes the database file. Tests then drive the app as a user would: they
 * launch from the manifest's launcher intent, follow the intents the app starts, click views and
 * press dialog buttons. After each of these steps the main looper is drained, so posted work has
 * run before any assertion.
 */
package com.lorlavex.cryptogramtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test on a fresh device: the package folder made, no database, and the app's static
 * state as a new process has it. Screens start as Android starts them, from the intents the app
 * sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * The database file path. Its parent's parent is the package folder, which freshDevice
	 * creates.
	 */
	static final String DB = "/data/data/com.lorlavex.cryptogramtrial/databases/crypto.db";
	/**
	 * Only the static fields of these classes are reset between tests. A class with static state
	 * that is left out of this list carries that state from one test into the next.
	 */
	private static final Class<?>[] STATEFUL = { CryptoApp.class, CryptoMain.class, CryptoPuzzle.class,
			Letter.class, BlinkHandler.class, Translate.class };
	/**
	 * Keyed by field. The first value seen for each field is kept and put back on every later
	 * newProcess call.
	 */
	private static final Map<Field, Object> firstValues = new HashMap<>();

	@Before
	public void freshDevice() throws Exception {
		// Only the package folder is made. The app is left to make the databases folder below it,
		// as it would on a phone.
		new File(DB).getParentFile().getParentFile().mkdirs();
		// newProcess runs before the delete, so any CryptoDatabase held in a static field is
		// closed before its file is removed.
		newProcess();
		new File(DB).delete();
	}

	/** Static state back to its first values, as when Android starts the process again. */
	static void newProcess() throws Exception {
		for (Class<?> c : STATEFUL) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Final fields can't be set, and non-static fields belong to instances, so both
				// are skipped. The field named TRIAL is skipped too and keeps whatever value it
				// has.
				if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || f.getName().equals("TRIAL")) {
					continue;
				}
				f.setAccessible(true);
				// An open database stored in a static field is closed before the field is
				// overwritten, so no connection stays open on a file that is about to be deleted.
				if (f.get(null) instanceof CryptoDatabase) {
					((CryptoDatabase) f.get(null)).close();
				}
				// The first visit stores a copy of the field's value and later visits restore a
				// copy of it. The copy keeps a test that writes into a restored array from
				// changing the value saved for the next test.
				if (firstValues.containsKey(f)) {
					f.set(null, copy(firstValues.get(f)));
				} else {
					firstValues.put(f, copy(f.get(null)));
				}
			}
		}
		Letter.clear();
	}

	/**
	 * Copies only the top level of an array. The elements, including nested arrays, stay shared,
	 * and any value that is not an array comes back unchanged.
	 */
	private static Object copy(Object value) {
		if (value == null || !value.getClass().isArray()) {
			return value;
		}
		Object out = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
		System.arraycopy(value, 0, out, 0, Array.getLength(value));
		return out;
	}

	/** Starts the launcher activity of the manifest, as the home screen does. */
	static CryptoMain launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks that the manifest's launcher is CryptoMain, which makes the cast below valid.
		assertEquals(CryptoMain.class.getName(), intent.getComponent().getClassName());
		return (CryptoMain) show(CryptoMain.class, intent).get();
	}

	static <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume with a visible window. idle
		// then runs whatever those steps posted, such as dialogs.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	/** Starts the screen of that type which the activity asked for. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent intent;
		// Takes started intents off the queue in order and discards any that open a different
		// screen. The assertion fails once the queue is empty and no intent for the wanted type
		// has turned up.
		do {
			intent = shadowOf(from).getNextStartedActivity();
			assertNotNull("not started: " + type.getSimpleName(), intent);
		} while (!type.getName().equals(intent.getComponent().getClassName()));
		return show(type, intent);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether the screen shows the string in one of its text views. */
	static boolean shows(Activity activity, int stringId) {
		return shows(activity.getWindow().getDecorView(), activity.getString(stringId));
	}

	/**
	 * Depth-first search. A TextView with matching text decides the result by isShown, which is
	 * false when the view or any ancestor is hidden.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view.isShown();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static AlertDialog dialog() {
		// Returns the latest dialog created, even one already dismissed, so callers check
		// isShowing where that matters.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void idle() {
		// Runs every task that is due now on the main looper. Tasks delayed into the future stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
