/*
 * Checks that status-bar settings reach a running reader. The reader is started on a book, a
 * StatusSettings screen is built apart from it, and its font size, clock, title and day colour are
 * changed. The reader then returns from settings with a reload count of 0, and its status elements
 * and status paint are read again.
 */
package ru.daltano.rreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.daltano.rreader.view.settings.StatusSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StatusSettingsTest extends ReaderTestBase {

	@Test
	public void statusBarFollowsItsSettings() throws Exception {
		ActivityController<StartReader> controller = reading(writeBook("stroka.txt", story(50), "utf-8"));
		StartReader reader = controller.get();
		// status draws the view first, so the value is the one of the latest drawing; before any
		// change the clock element is present and the status paint is blue.
		assertNotNull(status(reader, "time"));
		assertEquals(Color.BLUE, reader.getView().paintStatus.getColor());

		PreferenceActivity settings = Robolectric.buildActivity(StatusSettings.class).setup().get();
		assertEquals("14 pt", SettingScreenTest.summary(settings, Constants.OPT_STATUS_FONT_SIZE));
		AlertDialog dialog = (AlertDialog) SettingScreenTest.clickPreference(settings, Constants.OPT_STATUS_FONT_SIZE);
		// The status font list also starts at 5, so index 20 - 5 = 15 picks 20 pt.
		dialog.getListView().performItemClick(null, 20 - 5, 20 - 5);
		idle();
		assertEquals("20 pt", SettingScreenTest.summary(settings, Constants.OPT_STATUS_FONT_SIZE));
		// Clock and title are toggles; one click each turns them off, so after the return those
		// two elements are gone while battery and position remain.
		SettingScreenTest.clickPreference(settings, Constants.OPT_STATUS_CLOCK);
		SettingScreenTest.clickPreference(settings, Constants.OPT_STATUS_TITLE);
		dialog = (AlertDialog) SettingScreenTest.clickPreference(settings, Constants.OPT_COLOR_STATUS_DAY);
		((EditText) dialog.findViewById(R.id.etColor)).setText("#aa0000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		backFromSettings(controller, 0);
		assertNull(status(reader, "time"));
		assertNull(status(reader, "title"));
		assertNotNull(status(reader, "battery"));
		assertNotNull(status(reader, "pos"));
		assertEquals(20, reader.getView().paintStatus.getFontSize());
		// The colour typed as "#aa0000" comes back with full alpha, hence 0xFFAA0000.
		assertEquals(0xFFAA0000, reader.getView().paintStatus.getColor());
	}
}
