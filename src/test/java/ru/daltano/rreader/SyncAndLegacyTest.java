/*
 * Covers the sync plugin menu and two kinds of older saved state. The sync item stays hidden and
 * its action shows an error toast until an activity of another package answers the sync actions;
 * then writing sends the current book, and reading opens at the byte position returned. The legacy
 * tests plant an old settings folder or old preference keys and check that the reader moves or
 * converts them on start, and converts keys only once.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import ru.daltano.rreader.fs.LibFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncAndLegacyTest extends ReaderTestBase {

	/**
	 * The outside sync app is not rebuilt: an activity of another package answers its actions.
	 */
	private static void installSyncPlugin() {
		// The intent filters carry CATEGORY_DEFAULT, which an implicit activity start requires for
		// a match.
		ComponentName plugin = new ComponentName("ru.daltano.rreader.plugin.dropboxsync", "ru.daltano.rreader.plugin.dropboxsync.Sync");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(plugin);
		for (String action : new String[] { Constants.PLUGIN_ACTION_SYNCHRONIZER, Constants.PLUGIN_ACTION_SYNCHRONIZER_GET }) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			packages.addIntentFilterForActivity(plugin, filter);
		}
	}

	@Test
	public void syncItemsOnlyWithPluginAndOpenReturnedPosition() throws Exception {
		File book = writeBook("sinhro.txt", story(200), "utf-8");
		StartReader reader = open(book);
		assertFalse(shadowOf(reader).getOptionsMenu().findItem(R.id.mi_dropbox).isVisible());
		// With no plugin, the write item shows the not-found toast and starts nothing.
		shadowOf(reader).clickMenuItem(R.id.mi_dropbox_write);
		assertEquals(reader.getString(R.string.errNotFoundSync), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reader).getNextStartedActivity());

		installSyncPlugin();
		// A new reader is opened after the install, and its menu shows the sync item.
		reader = open(book);
		assertTrue(shadowOf(reader).getOptionsMenu().findItem(R.id.mi_dropbox).isVisible());
		shadowOf(reader).clickMenuItem(R.id.mi_dropbox_write);
		Intent write = shadowOf(reader).getNextStartedActivity();
		assertEquals(Constants.PLUGIN_ACTION_SYNCHRONIZER, write.getAction());
		assertEquals(book.getPath(), ((LibFile) write.getExtras().get("filename")).getViewPath());

		shadowOf(reader).clickMenuItem(R.id.mi_dropbox_read);
		Intent read = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(Constants.PLUGIN_ACTION_SYNCHRONIZER_GET, read.getAction());
		String paragraph = "Абзац 60. ";
		// The position is a byte offset: the UTF-8 length of the 59 paragraphs before "Абзац 60.
		// ". Cyrillic letters take two bytes each, so it is larger than the character index.
		long position = story(200).substring(0, story(200).indexOf(paragraph)).getBytes("utf-8").length;
		shadowOf(reader).receiveResult(read, Activity.RESULT_OK, new Intent().putExtra(Constants.RETURN_POS, position));
		waitLoaded(reader);
		assertEquals(position, reader.getApp().getPosition());
		assertTrue(pageText(reader).startsWith("Абзац 60."));
	}

	@Test
	public void oldSettingsFolderIsCarriedOver() throws Exception {
		// The old folder sits beside the books folder on external storage.
		File oldDir = new File(books.getParentFile(), ".rusreader");
		oldDir.mkdirs();
		File book = writeBook("prezhnyaya.txt", story(20), "utf-8");
		try (FileWriter out = new FileWriter(new File(oldDir, "settings.dat"))) {
			// The first line is the book's path; with the remaining lines as given, the reader
			// ends up out of colour mode with white text.
			out.write(book.getPath() + "\n\n\n1\n0\n");
		}
		String dir = ReaderApp.SETTINGS_DIR;
		// SETTINGS_DIR is a static field, so it is pointed at the old folder only for this test
		// and restored in finally.
		ReaderApp.SETTINGS_DIR = oldDir.getPath() + "/";
		try {
			StartReader reader = open(null);
			// The old folder is gone once its settings file has been carried into the data folder.
			assertFalse(oldDir.exists());
			assertEquals(book.getPath(), reader.getApp().getCurrentFile().getViewPath());
			assertFalse(reader.getApp().isColorMode());
			assertTrue(new File(reader.getApp().getDataDirPath(), "settings.dat").exists());
			assertEquals(Color.WHITE, ModesAndDialogsTest.textColor(reader));
		} finally {
			ReaderApp.SETTINGS_DIR = dir;
		}
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void oldColoursAndFontSizeAreConvertedOnce() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Old keys keep colours as strings: one parses, the other does not.
		prefs.edit().putString("colorDText", "#102030").putString("colorNBack", "не цвет")
				.putString(Constants.OPT_FONT_SIZE, "27").commit();
		open(null);
		// "#102030" becomes an int with full alpha, the unparsable night background leaves its new
		// key absent, and the stored 27 comes back as 18, which is 27 divided by the hdpi density
		// 1.5.
		assertEquals(0xFF102030, prefs.getInt(Constants.OPT_COLOR_TEXT_DAY, 0));
		assertFalse(prefs.contains(Constants.OPT_COLOR_BACK_NIGHT));
		assertEquals("18", prefs.getString(Constants.OPT_FONT_SIZE, ""));

		// A second start converts nothing again: the new size stays 27 and the day text colour
		// keeps its first converted value.
		prefs.edit().putString(Constants.OPT_FONT_SIZE, "27").putString("colorDText", "#405060").commit();
		open(null);
		assertEquals("27", prefs.getString(Constants.OPT_FONT_SIZE, ""));
		assertEquals(0xFF102030, prefs.getInt(Constants.OPT_COLOR_TEXT_DAY, 0));
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void freshInstallKeepsDefaultFontSize() {
		// At xxhdpi, density 3, the default size 18 is drawn at 54 pixels.
		assertEquals(18 * 3, (int) open(null).getView().paintTxt.getTextSize());
	}
}
