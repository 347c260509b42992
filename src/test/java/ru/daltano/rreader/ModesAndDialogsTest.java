/*
 * Tests of reader modes and dialogs: day and night colours, fullscreen by menu and by long tap,
 * the rotate item, the brightness strip, the back key setting, the changes and about dialogs, and
 * the debug menu item. Settings are written to the default SharedPreferences before open starts a
 * fresh reader, so the new reader starts with them. Touch helpers send raw MotionEvent sequences
 * to the activity with chosen times and places, and the checks read window flags, window
 * attributes, the menu and the latest dialog.
 */
package ru.daltano.rreader;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModesAndDialogsTest extends ReaderTestBase {

	/**
	 * The application's default preferences, where the tests put settings and read back what the
	 * reader stored.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The colour that the page's first line is drawn in.
	 */
	static int textColor(StartReader reader) {
		// Takes the first word of the page's first line and returns the colour of the drawn piece
		// with that exact text. If none is found it returns 0, which differs from Color.BLACK,
		// whose alpha is full.
		String first = page(reader).get(0).split(" ")[0];
		for (Drawn d : drawn(reader.getView())) {
			if (first.equals(d.text)) return d.color;
		}
		return 0;
	}

	/**
	 * A menu window closes and the reader's window has the focus again.
	 */
	static void refocus(StartReader reader) {
		reader.getWindow().getDecorView().dispatchWindowFocusChanged(false);
		reader.getWindow().getDecorView().dispatchWindowFocusChanged(true);
	}

	@Test
	public void dayAndNightSwitchAndAreKept() throws Exception {
		File book = writeBook("noch.txt", story(30), "utf-8");
		ActivityController<StartReader> controller = reading(book);
		StartReader reader = controller.get();
		assertEquals(Color.BLACK, textColor(reader));
		shadowOf(reader).clickMenuItem(R.id.mi_regime);
		assertEquals(Color.WHITE, textColor(reader));
		// Night mode is stored as "1" on the fourth line, index 3, of settings.dat, and a new
		// reader on the same book reads it back.
		List<String> settings = Files.readAllLines(new File(reader.getApp().getDataDirPath(), "settings.dat").toPath());
		assertEquals("1", settings.get(3));
		controller.pause().stop().destroy();

		reader = open(book);
		assertEquals(Color.WHITE, textColor(reader));
	}

	private static void press(StartReader reader, long hold, boolean move) {
		// Down at (180, 300), an optional 1-pixel move at hold ms, and up at hold + 10 ms, all
		// with one down time.
		long down = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 180, 300, 0));
		if (move) reader.dispatchTouchEvent(MotionEvent.obtain(down, down + hold, MotionEvent.ACTION_MOVE, 181, 300, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down + hold + 10, MotionEvent.ACTION_UP, 181, 300, 0));
	}

	private static boolean fullscreen(StartReader reader) {
		return (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void fullscreenByMenuAndLongTap() throws Exception {
		StartReader reader = open(writeBook("ekran.txt", story(100), "utf-8"));
		shadowOf(reader).clickMenuItem(R.id.mi_fullScreen);
		assertTrue(fullscreen(reader));
		// A 610 ms press with no move turns fullscreen off.
		press(reader, 600, false);
		assertFalse(fullscreen(reader));
		// A 310 ms press with a small move turns it back on.
		press(reader, 300, true);
		assertTrue(fullscreen(reader));
		// A 110 ms press changes neither fullscreen nor the position, which stays 0.
		press(reader, 100, false);
		assertTrue(fullscreen(reader));
		assertEquals(0, reader.getApp().getPosition());

		// Fullscreen carries over to a new reader, and the action bar is hidden there.
		reader = open(null);
		assertTrue(fullscreen(reader));
		assertFalse(reader.getActionBar().isShowing());
	}

	@Test
	public void rotateTogglesFixedOrientationOnly() throws Exception {
		// With a fixed portrait setting, rotate switches to landscape and stores LANDSCAPE in the
		// preferences.
		prefs().edit().putString(Constants.OPT_SCREEN_ORIENTATION, Constants.PORTRAIT).commit();
		StartReader reader = open(null);
		Menu menu = shadowOf(reader).getOptionsMenu();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
		assertTrue(menu.findItem(R.id.mi_rotate).isEnabled());
		reader.onOptionsItemSelected(menu.findItem(R.id.mi_rotate));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		assertEquals(Constants.LANDSCAPE, prefs().getString(Constants.OPT_SCREEN_ORIENTATION, ""));

		// With no fixed orientation the reader follows the sensor, and the rotate item is
		// disabled.
		prefs().edit().putString(Constants.OPT_SCREEN_ORIENTATION, Constants.NONE).commit();
		reader = open(null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, reader.getRequestedOrientation());
		assertFalse(shadowOf(reader).getOptionsMenu().findItem(R.id.mi_rotate).isEnabled());
	}

	/**
	 * Drags at x = 10 from y1 to y2 and returns the window brightness after the finger is lifted.
	 */
	private static float drag(StartReader reader, float y1, float y2) {
		long down = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y1, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 10, y2, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 10, y2, 0));
		return reader.getWindow().getAttributes().screenBrightness;
	}

	@Test
	public void brightnessStripFollowsFingerUnlessOff() throws Exception {
		StartReader reader = open(writeBook("svet.txt", story(100), "utf-8"));
		int height = reader.getView().getScreenHeight();
		// The finger ends a quarter of the screen height from the top, and brightness is expected
		// at 0.75.
		assertEquals(0.75f, drag(reader, height / 2f, height / 4f), 0.01f);
		assertFalse(reader.getApp().isLightRegulator());

		prefs().edit().putBoolean(Constants.OPT_REGULATOR_LIGHT, false).commit();
		// With the regulator setting off, the same drag must leave the brightness where it was.
		reader = open(writeBook("svet.txt", story(100), "utf-8"));
		float before = reader.getWindow().getAttributes().screenBrightness;
		assertEquals(before, drag(reader, height / 2f, height / 4f), 0.001f);
	}

	@Test
	public void backKeyFollowsSettingAndExitCloses() {
		// Back actions 0 and 1 finish the reader; action 2 does not.
		boolean[] finishes = { true, true, false };
		for (int action = 0; action < finishes.length; action++) {
			prefs().edit().putInt(Constants.OPT_BACK_ACTION, action).commit();
			StartReader reader = open(null);
			// Only the key-up event is sent, so the back key is expected to act on release.
			reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertEquals("action " + action, finishes[action], reader.isFinishing());
		}
		StartReader reader = open(null);
		shadowOf(reader).clickMenuItem(R.id.mi_exit);
		assertTrue(reader.isFinishing());
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void changesOnceAboutWithVersion() throws Exception {
		StartReader reader = open(null);
		AlertDialog changes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(changes.isShowing());
		// The path is relative to the working directory, so this test must run from the module
		// root to find the assets file.
		String text = new String(Files.readAllBytes(new File("src/main/assets/changes.txt").toPath()), "utf-8");
		assertEquals(text.trim(), message(changes).trim());

		shadowOf(reader).clickMenuItem(R.id.mi_about);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(message(about).contains(" v.1.5.4 beta"));

		// A second reader shows no changes dialog, so the about dialog is still the latest one.
		open(null);
		assertSame(about, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void debugItemOnlyWithDebugFile() throws Exception {
		StartReader reader = open(null);
		assertFalse(shadowOf(reader).getOptionsMenu().findItem(R.id.mi_debug).isVisible());

		// The marker file on external storage makes the debug item visible. Selecting the item
		// flips its title from the disabled label to the enabled label.
		new File(Environment.getExternalStorageDirectory(), Constants.FILE_ON_DEBUG_MENU).createNewFile();
		reader = open(null);
		Menu menu = shadowOf(reader).getOptionsMenu();
		assertTrue(menu.findItem(R.id.mi_debug).isVisible());
		assertEquals(reader.getString(R.string.lbDebugDisabled), menu.findItem(R.id.mi_debug).getTitle().toString());
		reader.onOptionsItemSelected(menu.findItem(R.id.mi_debug));
		assertEquals(reader.getString(R.string.lbDebugEnabled), menu.findItem(R.id.mi_debug).getTitle().toString());
	}
}
