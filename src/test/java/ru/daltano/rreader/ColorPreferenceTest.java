/*
 * Robolectric test of SettingScreen's colour preferences. It checks what the dialog's text field
 * accepts, that OK stores an opaque colour and Cancel stores nothing, and that the row swatch
 * follows the stored value. It then checks that an open reader draws text, background and the note
 * link in the stored day colours until the mode is switched.
 */
package ru.daltano.rreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.daltano.rreader.view.settings.SettingScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class ColorPreferenceTest extends ReaderTestBase {

	private static final String DAY_TEXT = Constants.OPT_COLOR_TEXT_DAY;

	/**
	 * Sends a single ACTION_DOWN, with no move or up, at the given view coordinates.
	 */
	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/**
	 * The colour that the preference's row shows.
	 */
	private static int rowColor(SettingScreen screen, String key) {
		// Walks the root adapter to the row whose Preference has this key, builds that row's view
		// and reads the colour of its selectedColor swatch; a key with no row fails the test.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				View row = adapter.getView(i, null, screen.getListView());
				return ((ColorDrawable) row.findViewById(R.id.selectedColor).getBackground()).getColor();
			}
		}
		throw new AssertionError(key);
	}

	@Test
	public void pickedAndTypedColoursAreStoredAndDrawn() throws Exception {
		ActivityController<StartReader> reading = reading(writeBook("cvet.fb2", Fb2ReadingTest.fb2(10, true), "utf-8"));
		StartReader reader = reading.get();
		SettingScreen screen = Robolectric.buildActivity(SettingScreen.class).setup().get();
		assertEquals(Color.BLACK, rowColor(screen, DAY_TEXT));

		AlertDialog dialog = (AlertDialog) SettingScreenTest.clickPreference(screen, DAY_TEXT);
		EditText typed = (EditText) dialog.findViewById(R.id.etColor);
		assertEquals("#000000", typed.getText().toString());
		// Deleting the '#' leaves "00aaff", so the field adds no '#' on its own. Then 'z' after
		// "#10203" is refused, and the final '0' makes "#102030", which is stored opaque as
		// 0xFF102030.
		typed.setText("#00aaff");
		typed.getText().delete(0, 1);
		assertEquals("00aaff", typed.getText().toString());
		typed.setText("#10203");
		typed.append("z");
		assertEquals("#10203", typed.getText().toString());
		typed.append("0");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0xFF102030, SettingScreenTest.prefs().getInt(DAY_TEXT, 0));
		assertEquals(0xFF102030, rowColor(screen, DAY_TEXT));

		dialog = (AlertDialog) SettingScreenTest.clickPreference(screen, Constants.OPT_COLOR_BACK_DAY);
		typed = (EditText) dialog.findViewById(R.id.etColor);
		// A plain decimal is accepted too: 16776960 is 0xFFFF00, stored as 0xFFFFFF00, and an
		// appended '9' is refused.
		typed.setText("16776960");
		assertEquals("16776960", typed.getText().toString());
		typed.append("9");
		assertEquals("16776960", typed.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0xFFFFFF00, SettingScreenTest.prefs().getInt(Constants.OPT_COLOR_BACK_DAY, 0));

		dialog = (AlertDialog) SettingScreenTest.clickPreference(screen, Constants.OPT_COLOR_REMARK_DAY);
		typed = (EditText) dialog.findViewById(R.id.etColor);
		View hue = dialog.findViewById(R.id.hue);
		View square = dialog.findViewById(R.id.gradient);
		// White has no hue: the hue picked on it, and kept through another white, colours the next pick.
		touch(square, 0, 0);
		// After the hue touch two thirds down the bar, the square's top-right touch must give full
		// value and a hue of 120 within 3 degrees.
		touch(hue, 2, hue.getHeight() * 2 / 3f);
		touch(square, 0, 0);
		touch(square, square.getWidth() - 1, 0);
		float[] hsv = new float[3];
		Color.colorToHSV(Color.parseColor(typed.getText().toString()), hsv);
		assertEquals(120f, hsv[0], 3f);
		assertEquals(1f, hsv[2], 0.02f);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		int remark = SettingScreenTest.prefs().getInt(Constants.OPT_COLOR_REMARK_DAY, 0);
		// The low 24 bits of the stored remark colour, printed as #rrggbb, must equal the field
		// text.
		assertEquals(typed.getText().toString(), String.format("#%06x", remark & 0xFFFFFF));

		dialog = (AlertDialog) SettingScreenTest.clickPreference(screen, DAY_TEXT);
		typed = (EditText) dialog.findViewById(R.id.etColor);
		typed.setText("#ffffff");
		// Cancel after typing white keeps the stored value, and reopening shows the stored colour,
		// not the discarded text.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0xFF102030, SettingScreenTest.prefs().getInt(DAY_TEXT, 0));
		dialog = (AlertDialog) SettingScreenTest.clickPreference(screen, DAY_TEXT);
		assertEquals("#102030", ((EditText) dialog.findViewById(R.id.etColor)).getText().toString());

		// The reader must draw the stored text and background colours, with '[1]' in the remark
		// colour; mi_regime switches the text to white.
		ModesAndDialogsTest.refocus(reader);
		assertEquals(0xFF102030, ModesAndDialogsTest.textColor(reader));
		assertEquals(0xFFFFFF00, reader.getView().paint.getColor());
		int note = 0;
		for (Drawn d : drawn(reader.getView())) {
			if ("[1]".equals(d.text)) note = d.color;
		}
		assertEquals(remark, note);
		shadowOf(reader).clickMenuItem(R.id.mi_regime);
		ModesAndDialogsTest.refocus(reader);
		assertNotEquals(0xFF102030, ModesAndDialogsTest.textColor(reader));
		assertEquals(Color.WHITE, ModesAndDialogsTest.textColor(reader));
	}
}
