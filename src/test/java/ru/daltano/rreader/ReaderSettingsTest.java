/*
 * Tests that settings change the reader's layout and behaviour once the reader comes back from the
 * settings screen. Each test writes preferences through SettingScreenTest.prefs() and then calls
 * backFromSettings on the running controller. It compares the laid-out lines in the app's text
 * with what the test helpers record as drawn, measured with the view's paintTxt. The settings
 * covered are font size and face, line spacing, paddings and the info bar, an external font,
 * justification, hyphenation, long-tap time, the light lock, the action bar, and the file
 * browser's font size and margins.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.util.Word;
import ru.daltano.rreader.view.FileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderSettingsTest extends ReaderTestBase {

	/**
	 * Every word of the page is drawn inside the text area.
	 */
	private static void assertPageFits(StartReader reader) {
		// Adds up the width of each word plus a space, plus a four-space indent for paragraph
		// lines, then removes one trailing space. With an indent of 40 and words of 60 and 30
		// including their spaces, a 10-wide space leaves 120. The result must be no more than the
		// screen width plus 2, which allows for rounding in the int casts.
		TxtView view = reader.getView();
		for (int i = 0; i < page(reader).size(); i++) {
			Line line = reader.getApp().getText().get(reader.getApp().getCurrentLine() + i);
			int width = line.isParagraph() ? (int) view.paintTxt.measureText("    ") : 0;
			for (Word word : line.getWords()) width += (int) view.paintTxt.measureText(word.getWord() + " ");
			assertTrue(lineText(line), width - view.paintTxt.measureText(" ") <= view.getScreenWidth() + 2);
		}
	}

	@Test
	public void fontSizeAndFaceLayTheBookOutAgain() throws Exception {
		ActivityController<StartReader> controller = reading(writeBook("shrift.txt", story(200), "utf-8"));
		StartReader reader = controller.get();
		// Line count before the change; size 30 must fit fewer lines on the screen.
		int lines = reader.getView().getLinesOnScreen();
		SettingScreenTest.prefs().edit().putString(Constants.OPT_FONT_SIZE, "30")
				.putString(Constants.OPT_SYS_FONTS, "Serif").commit();
		backFromSettings(controller, 1);
		assertEquals(30f, reader.getView().paintTxt.getTextSize(), 0.1f);
		assertEquals(Typeface.SERIF, reader.getView().paintTxt.getTypeface());
		assertTrue(reader.getView().getLinesOnScreen() < lines);
		// After layout runs again the reader is still at the first paragraph.
		assertTrue(page(reader).get(0).startsWith("Абзац 1."));
		assertPageFits(reader);
	}

	/**
	 * Any drawn piece without text is taken as the info bar.
	 */
	private static boolean statusDrawn(StartReader reader) {
		for (Drawn d : drawn(reader.getView())) {
			if (d.text == null) return true;
		}
		return false;
	}

	@Test
	public void spacingPaddingsAndInfoBarPlaceTheText() throws Exception {
		ActivityController<StartReader> controller = reading(writeBook("polya.txt", story(200), "utf-8"));
		StartReader reader = controller.get();
		int lines = reader.getView().getLinesOnScreen();
		assertTrue(statusDrawn(reader));
		// Spacing 10, left padding 30, right padding 20, top padding 40.
		SettingScreenTest.prefs().edit().putInt(Constants.OPT_SPACE_LINE, 10).putInt(Constants.OPT_PAD_LEFT, 30)
				.putInt(Constants.OPT_PAD_RIGHT, 20).putInt(Constants.OPT_PAD_TOP, 40).commit();
		backFromSettings(controller, 1);
		TxtView view = reader.getView();
		// Text width is the view width minus 30 + 20.
		assertEquals(view.getWidth() - 50, view.getScreenWidth());
		int spaced = view.getLinesOnScreen();
		assertTrue(spaced < lines);
		List<Drawn> drawn = drawn(view);
		Line first = reader.getApp().getText().get(reader.getApp().getCurrentLine());
		// The first word starts at the left padding, plus the four-space indent when the line is a
		// paragraph.
		assertEquals(30 + (first.isParagraph() ? (int) view.paintTxt.measureText("    ") : 0), drawn.get(0).x, 0.5f);
		// The font's top is negative, so the first baseline must sit at least that far below the
		// top padding.
		assertTrue(drawn.get(0).y >= 40 - view.paintTxt.getFontMetrics().top);
		// Each justified line must be full: adding the next line's first word would take it beyond
		// the width, less 5 pixels of slack.
		for (int i = reader.getApp().getCurrentLine(); i < reader.getApp().getCurrentLine() + spaced - 1; i++) {
			Line line = reader.getApp().getText().get(i);
			String next = reader.getApp().getText().get(i + 1).getWords().get(0).getWord();
			String full = (line.isParagraph() ? "    " : "") + lineText(line) + " " + next + " ";
			if (line.getAlign() == Line.JUSTIFY) assertTrue(full, view.paintTxt.measureText(full) > view.getScreenWidth() - 5);
		}
		// The next-to-last drawn piece lies on the page's last line. Its y gap from the first
		// line, divided by the lines minus one, must equal the rounded font height plus the
		// spacing of 10; a height of 35.3 gives 45.
		float pitch = drawn.get(drawn.size() - 2).y - drawn.get(0).y;
		assertEquals((int) (view.paintTxt.getFontMetrics().descent - view.paintTxt.getFontMetrics().ascent + 0.5f) + 10,
				pitch / (page(reader).size() - 1), 1f);
		assertPageFits(reader);

		SettingScreenTest.prefs().edit().putBoolean(Constants.OPT_VIEW_INFO_BAR, false).commit();
		backFromSettings(controller, 0);
		assertFalse(statusDrawn(reader));
		// Without the info bar, no textless piece is drawn, and at least as many lines fit.
		assertTrue(reader.getView().getLinesOnScreen() >= spaced);
	}

	/**
	 * A font of the Robolectric runtime put in the fonts folder as Rukopis.ttf.
	 */
	static void installFont() throws Exception {
		// Copies ComingSoon.ttf from the test classpath into the fonts folder as Rukopis.ttf,
		// replacing any copy from an earlier run.
		File fonts = new File(StartReader.FONTS_DIRECTORY);
		fonts.mkdirs();
		try (InputStream font = ReaderSettingsTest.class.getClassLoader().getResourceAsStream("fonts/ComingSoon.ttf")) {
			Files.copy(font, new File(fonts, "Rukopis.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void externalFontComesFromFontsFolder() throws Exception {
		installFont();
		ActivityController<StartReader> controller = reading(writeBook("rukopis.txt", story(50), "utf-8"));
		StartReader reader = controller.get();
		// Measured with the old face, so that a changed width shows that the new font is in use.
		float width = reader.getView().paintTxt.measureText("Абзац курочка");
		SettingScreenTest.prefs().edit().putBoolean(Constants.OPT_USE_SYS_FONTS, false)
				.putString(Constants.OPT_EXT_FONTS, "Rukopis.ttf").commit();
		backFromSettings(controller, 1);
		Typeface face = reader.getView().paintTxt.getTypeface();
		assertNotNull(face);
		assertFalse(face.equals(Typeface.SANS_SERIF) || face.equals(Typeface.SERIF) || face.equals(Typeface.MONOSPACE));
		assertTrue(width != reader.getView().paintTxt.measureText("Абзац курочка"));
		assertPageFits(reader);
	}

	/**
	 * Where the last word of the page's first full line (a justified one) ends.
	 */
	private static float lineEnd(StartReader reader) {
		// Skips forward from the page's first line to the first justified line with at least three
		// words. Its last word's index in the drawn list is the word count of the earlier page
		// lines plus its own place. The drawn text there must match, and the word's right edge is
		// returned.
		int first = reader.getApp().getCurrentLine();
		int i = first;
		while (reader.getApp().getText().get(i).getAlign() != Line.JUSTIFY || reader.getApp().getText().get(i).getWords().size() < 3) i++;
		List<Word> words = reader.getApp().getText().get(i).getWords();
		Word last = words.get(words.size() - 1);
		int index = 0;
		for (int k = first; k < i; k++) index += reader.getApp().getText().get(k).getWords().size();
		Drawn d = drawn(reader.getView()).get(index + words.size() - 1);
		assertEquals(last.getWord(), d.text);
		return d.x + last.getWidth();
	}

	@Test
	public void justifyOffKeepsPlainSpaces() throws Exception {
		ActivityController<StartReader> controller = reading(writeBook("rovno.txt", story(50), "utf-8"));
		StartReader reader = controller.get();
		int right = reader.getView().getWidth() - 1;
		// A justified line must end at the view's last pixel, within 1.
		assertEquals(right, lineEnd(reader), 1f);
		SettingScreenTest.prefs().edit().putBoolean(Constants.OPT_JUSTIFY, false).commit();
		backFromSettings(controller, 0);
		// Without justification, ordinary spaces leave the line more than 5 pixels short.
		assertTrue(lineEnd(reader) < right - 5);
		assertPageFits(reader);
	}

	@Test
	public void hyphenationBreaksLongWordsAtLineEnds() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			// Zero to eight extra "и " per sentence shift the long words to different places, so
			// some of them land at line ends.
			text.append("Удивительные приключения ").append("и ".repeat(i % 9)).append("замечательного путешественника продолжались. ");
		}
		ActivityController<StartReader> controller = reading(writeBook("perenos.txt", text.toString(), "utf-8"));
		StartReader reader = controller.get();
		assertFalse(pageText(reader).contains("- "));
		SettingScreenTest.prefs().edit().putBoolean(Constants.OPT_TRANSFER, true).commit();
		backFromSettings(controller, 2);
		List<String> lines = page(reader);
		int broken = 0;
		for (int i = 0; i < lines.size() - 1; i++) {
			// A hyphen is never left standing alone after a space at a line end.
			assertFalse(lines.get(i), lines.get(i).endsWith(" -"));
			if (lines.get(i).endsWith("-")) {
				broken++;
				String[] head = lines.get(i).split(" ");
				String tail = lines.get(i + 1).split(" ")[0];
				// Joins the part before the hyphen with the next line's first word: "путешест-"
				// followed by "венника" gives "путешественника", which must occur in the text.
				String word = head[head.length - 1].replace("-", "") + tail;
				assertTrue(word, text.toString().contains(word + " ") || text.toString().contains(word + "."));
				// The next line's position must be the UTF-8 byte offset of its first word's part:
				// "венника" is 7 Cyrillic letters, 14 bytes.
				int position = reader.getApp().getText().get(reader.getApp().getCurrentLine() + i + 1).getPosition();
				assertEquals(tail, new String(text.toString().getBytes("utf-8"), position, tail.getBytes("utf-8").length, "utf-8"));
			}
		}
		assertTrue(broken > 0);
		assertPageFits(reader);
	}

	@Test
	public void longTapTimeLightLockAndActionBarFollowSettings() throws Exception {
		ActivityController<StartReader> controller = reading(writeBook("dolgo.txt", story(50), "utf-8"));
		StartReader reader = controller.get();
		// Long-tap time 10, the light lock on, and the action bar shown.
		SettingScreenTest.prefs().edit().putInt(Constants.OPT_LONG_TAP_TIME, 10).putBoolean(Constants.OPT_LOCK_LIGHT, true)
				.putBoolean(Constants.OPT_VIEW_ACTION_BAR, true).commit();
		backFromSettings(controller, 0);
		long down = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 180, 500, 0));
		// With these settings, a 700 ms press at (180, 500) must turn the page rather than switch
		// to fullscreen.
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 180, 500, 0));
		assertFalse(reader.getApp().isFullscreen());
		assertTrue(reader.getApp().getPosition() > 0);
		// The same wake lock object is checked again after the lock setting is turned off, and it
		// must be released.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertTrue(reader.getActionBar().isShowing());

		SettingScreenTest.prefs().edit().putBoolean(Constants.OPT_LOCK_LIGHT, false)
				.putBoolean(Constants.OPT_VIEW_ACTION_BAR, false).commit();
		backFromSettings(controller, 0);
		assertFalse(lock.isHeld());
		assertFalse(reader.getActionBar().isShowing());
	}

	@Test
	public void fileBrowserTakesItsFontSizeAndSpacing() throws Exception {
		// The browser's font size is in scaled pixels, so 30 is multiplied by scaledDensity, while
		// the margin of 12 becomes the top and bottom padding of each row.
		SettingScreenTest.prefs().edit().putString(Constants.OPT_MAN_FONT_SIZE, "30").putInt(Constants.OPT_MAN_MARGIN, 12).commit();
		writeBook("odna.txt", "один", "utf-8");
		StartReader reader = open(null);
		shadowOf(reader).clickMenuItem(R.id.mi_load);
		Activity browser = Robolectric.buildActivity(FileBrowser.class,
				shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
		ListView list = list(browser);
		View row = list.getAdapter().getView(0, null, list);
		TextView label = (TextView) row.findViewById(R.id.rowText);
		assertEquals(30 * browser.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.1f);
		assertEquals(12, row.getPaddingTop());
		assertEquals(12, row.getPaddingBottom());
	}
}
