/*
 * Drives the reader's settings screen the way a user would: it opens the screen from the reader's
 * menu, clicks preference rows to get their dialogs, and moves seek bars or picks list items. It
 * then checks what the default shared preferences store, what the summaries show and what result
 * the screen returns on back. That result is handed to the reader, which must rebuild its text
 * with the new layout. A second test checks that a font switch is still reported after the screen
 * is recreated. The static helpers are reused by StatusSettingsTest.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.view.settings.SettingScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingScreenTest extends ReaderTestBase {

	/**
	 * The store that the settings screens write to and the tests read back; it is shared by the
	 * whole application, so values set by one step are seen by the next.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Scrolls to the row of the preference with this key and clicks it, as a finger on the
	 * settings list does.
	 */
	static Dialog clickPreference(PreferenceActivity screen, String key) {
		// The root adapter lists every row, category headers included, so rows that are not a
		// Preference are skipped. setSelection brings the row into the list before the click. For
		// a preference that opens no dialog, such as a checkbox, the returned dialog is not the
		// click's own.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				screen.getListView().setSelection(i);
				idle();
				screen.getListView().performItemClick(null, i, i);
				idle();
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no preference " + key);
	}

	static String summary(PreferenceActivity screen, String key) {
		// String.valueOf turns a null summary into the text "null" instead of throwing, so a
		// missing summary fails the comparison by value.
		return String.valueOf(screen.getPreferenceScreen().findPreference(key).getSummary());
	}

	static SeekBar seekBar(Dialog dialog) {
		// A dialog with its own layout keeps it under android.R.id.custom, and the seek bar is
		// searched for inside it at any depth.
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.custom);
		return find(content, SeekBar.class);
	}

	@SuppressWarnings("unchecked")
	static <T> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (type.isInstance(group.getChildAt(i))) return (T) group.getChildAt(i);
			if (group.getChildAt(i) instanceof ViewGroup) {
				T found = find((ViewGroup) group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void preferencesStoreAndSummariseAndReloadTheBook() throws Exception {
		File book = writeBook("nastroiki.txt", story(200), "utf-8");
		StartReader reader = open(book);
		// The line count at the default padding and font, compared at the end, when larger padding
		// and font must fit fewer lines.
		int lines = reader.getView().getLinesOnScreen();
		shadowOf(reader).clickMenuItem(R.id.mi_options);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		// The settings screen is built from the very intent the reader started for a result, so it
		// sees the same extras.
		SettingScreen screen = Robolectric.buildActivity(SettingScreen.class, intent).setup().get();

		assertEquals("Задержка: 3", summary(screen, Constants.OPT_LONG_TAP_TIME));
		Dialog dialog = clickPreference(screen, Constants.OPT_LONG_TAP_TIME);
		assertEquals(15, seekBar(dialog).getMax());
		assertEquals(3, seekBar(dialog).getProgress());
		seekBar(dialog).setProgress(7);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(7, prefs().getInt(Constants.OPT_LONG_TAP_TIME, 0));
		assertEquals("Задержка: 7", summary(screen, Constants.OPT_LONG_TAP_TIME));

		dialog = clickPreference(screen, Constants.OPT_PAD_LEFT);
		seekBar(dialog).setProgress(20);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, prefs().getInt(Constants.OPT_PAD_LEFT, 1));
		dialog = clickPreference(screen, Constants.OPT_PAD_LEFT);
		seekBar(dialog).setProgress(20);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(20, prefs().getInt(Constants.OPT_PAD_LEFT, 1));
		assertEquals("20", summary(screen, Constants.OPT_PAD_LEFT));
		screen.onBackPressed();
		// One accepted change so far, the left padding, and the result carries 1.
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra(Constants.RETURN_RELOAD_VALUE, 0));

		// A fresh screen from the same intent; its result below again carries 1, although the top
		// padding, font size and justification all change on it.
		screen = Robolectric.buildActivity(SettingScreen.class, intent).setup().get();
		dialog = clickPreference(screen, Constants.OPT_PAD_TOP);
		seekBar(dialog).setProgress(20);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("20", summary(screen, Constants.OPT_PAD_TOP));

		assertEquals("18", summary(screen, Constants.OPT_FONT_SIZE));
		dialog = clickPreference(screen, Constants.OPT_FONT_SIZE);
		((AlertDialog) dialog).getListView().performItemClick(null, 30 - 5, 30 - 5);
		idle();
		assertEquals("30", prefs().getString(Constants.OPT_FONT_SIZE, ""));
		assertEquals("30", summary(screen, Constants.OPT_FONT_SIZE));

		assertEquals(screen.getResources().getStringArray(R.array.orientationKeys)[0], summary(screen, Constants.OPT_SCREEN_ORIENTATION));
		// Justification is a toggle with no dialog: it reads true by default here, and one click
		// stores false.
		clickPreference(screen, Constants.OPT_JUSTIFY);
		assertEquals(false, prefs().getBoolean(Constants.OPT_JUSTIFY, true));

		screen.onBackPressed();
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(result.getBooleanExtra(Constants.RETURN_RELOAD, false));
		assertEquals(1, result.getIntExtra(Constants.RETURN_RELOAD_VALUE, 0));

		ModesAndDialogsTest.refocus(reader);
		List<Line> before = reader.getApp().getText();
		// Delivering the result makes the reader build a new list of lines, replacing the old one;
		// the page starts again at paragraph 1 and is filled to the new line count.
		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, result);
		waitLoaded(reader);
		assertNotSame(before, reader.getApp().getText());
		assertTrue(reader.getView().getLinesOnScreen() < lines);
		assertTrue(page(reader).get(0).startsWith("Абзац 1."));
		assertEquals(String.valueOf(reader.getView().getLinesOnScreen()), String.valueOf(page(reader).size()));
	}

	@Test
	public void switchingSystemFontsMarksReload() throws Exception {
		ReaderSettingsTest.installFont();
		// An external font is chosen and system fonts are off, so one click on the system-font
		// preference turns it on.
		prefs().edit().putBoolean(Constants.OPT_USE_SYS_FONTS, false).putString(Constants.OPT_EXT_FONTS, "Rukopis.ttf").commit();
		StartReader reader = open(null);
		shadowOf(reader).clickMenuItem(R.id.mi_options);
		ActivityController<SettingScreen> controller = Robolectric
				.buildActivity(SettingScreen.class, shadowOf(reader).getNextStartedActivityForResult().intent).setup();
		clickPreference(controller.get(), Constants.OPT_USE_SYS_FONTS);
		assertTrue(prefs().getBoolean(Constants.OPT_USE_SYS_FONTS, false));
		// The change is still reported after the screen is recreated, as on a rotation.
		SettingScreen screen = controller.recreate().get();
		screen.onBackPressed();
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(Constants.RETURN_RELOAD, false));
	}
}
