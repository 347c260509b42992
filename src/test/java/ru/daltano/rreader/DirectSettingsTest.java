/*
 * Robolectric test of DirectSettings, where gestures and keys get actions. It rebinds the right
 * swipe and the space key to next page, sets Back to do nothing and deletes the volume-down row.
 * An already bound key must be refused. It then checks the lines keymap.dat holds after the screen
 * stops and how an open reader reacts to each input.
 */
package ru.daltano.rreader;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.daltano.rreader.data.Actions;
import ru.daltano.rreader.data.BackAction;
import ru.daltano.rreader.view.settings.DirectSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DirectSettingsTest extends ReaderTestBase {

	/**
	 * The action row of a key: the row after the one that shows the key's name.
	 */
	private static TableRow actionRow(DirectSettings settings, String label) {
		TableLayout keys = (TableLayout) settings.findViewById(R.id.row_key);
		// Stops one row short because the action row is taken from i + 1; a label that is missing
		// or sits on the last row gives null.
		for (int i = 0; i < keys.getChildCount() - 1; i++) {
			TextView key = (TextView) keys.getChildAt(i).findViewById(R.id.key);
			if (key != null && label.equals(key.getText().toString())) return (TableRow) keys.getChildAt(i + 1);
		}
		return null;
	}

	/**
	 * Sends a full down and up pair to the newest dialog, then idles so whatever the key caused is
	 * done before the checks.
	 */
	private static void pressInDialog(int keyCode) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	@Test
	public void gesturesKeysAndBackAreSavedAndFollowed() throws Exception {
		ActivityController<StartReader> reading = reading(writeBook("upravlenie.txt", story(100), "utf-8"));
		StartReader reader = reading.get();
		ActivityController<DirectSettings> controller = Robolectric.buildActivity(DirectSettings.class).setup();
		DirectSettings settings = controller.get();

		LinearLayout gestures = (LinearLayout) settings.findViewById(R.id.dirll);
		// The third of the four gesture tables holds the right-swipe label and spinner, which
		// starts at next file.
		assertEquals(4, gestures.getChildCount());
		Spinner right = (Spinner) ((TableLayout) gestures.getChildAt(2)).getChildAt(1);
		assertEquals(settings.getString(R.string.lbDirRight),
				((TextView) ((TableLayout) gestures.getChildAt(2)).getChildAt(0)).getText().toString());
		assertEquals(Actions.ACTION_NEXT_FILE, right.getSelectedItemPosition());
		right.setSelection(Actions.ACTION_NEXT_PAGE);
		((Spinner) settings.findViewById(R.id.cb_opt_back_key)).setSelection(BackAction.BACK_NONE);

		settings.findViewById(R.id.btn_add_key).performClick();
		// DPAD_DOWN is already bound, so a toast shows and the dialog stays open; SPACE is new, so
		// the dialog closes and a row is added.
		pressInDialog(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(settings.getString(R.string.settings_direct_exists_key), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		pressInDialog(KeyEvent.KEYCODE_SPACE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		TableRow space = actionRow(settings, settings.getString(R.string.KEY_SPACE));
		((Spinner) space.findViewById(R.id.action)).setSelection(Actions.ACTION_NEXT_PAGE);
		idle();

		TableRow volume = actionRow(settings, settings.getString(R.string.KEY_VOLUME_DOWN));
		volume.findViewById(R.id.delete).performClick();
		assertNull(actionRow(settings, settings.getString(R.string.KEY_VOLUME_DOWN)));
		controller.pause().stop();

		// Lines are type,value,action: type 0 with value 2 for the swipe, type 1 with the key code
		// for keys.
		List<String> saved = Files.readAllLines(new File(reader.getApp().getDataDirPath(), "keymap.dat").toPath());
		assertTrue(saved.contains("0,2," + Actions.ACTION_NEXT_PAGE));
		assertTrue(saved.contains("1," + KeyEvent.KEYCODE_SPACE + "," + Actions.ACTION_NEXT_PAGE));
		assertFalse(saved.contains("1," + KeyEvent.KEYCODE_VOLUME_DOWN + "," + Actions.ACTION_NEXT_PAGE));
		assertEquals(BackAction.BACK_NONE, SettingScreenTest.prefs().getInt(Constants.OPT_BACK_ACTION, 0));

		// A right swipe now turns a page and space moves further. Volume down is no longer
		// consumed, so dispatchKeyEvent returns false.
		swipe(reader, 40, 300, 300, 300);
		long first = reader.getApp().getPosition();
		assertTrue(first > 0);
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
		assertTrue(reader.getApp().getPosition() > first);
		assertFalse(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

		// With Back set to do nothing, the back key must not finish the reader.
		backFromSettings(reading, 0);
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(reader.isFinishing());
	}
}
