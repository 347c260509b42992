/*
 * Robolectric tests drive the StartReader activity over plain-text books written to disk in a
 * chosen charset. They check the first page and its layout, toasts for a missing book or a failed
 * cache directory, charset detection and manual choice, and paging forward and back across a large
 * file. They also cover swipes and keys, status bar fields, saved positions and cache reuse,
 * swipes to neighbour files, reloads, and the contents list. Each test writes its own books, opens
 * them through helpers inherited from ReaderTestBase, and reads state back from ReaderApp and
 * TxtView.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.detector.TxtDetector;
import ru.daltano.rreader.view.content.ContentBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TxtReadingTest extends ReaderTestBase {

	/**
	 * Collapses every run of whitespace to one space and trims, so text compares equal however it
	 * was split into lines or pages; for example "a\n  b " becomes "a b".
	 */
	private static String words(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	@Test
	public void opensBookOfViewIntent() throws Exception {
		// The heading line must stay a line of its own, ahead of the first paragraph.
		StartReader reader = open(writeBook("kniga.txt", "Пролог\n" + story(40), "utf-8"));
		assertEquals("Пролог", page(reader).get(0));
		assertTrue(page(reader).get(1).startsWith("Абзац 1. Жили-были"));
		// A full first page holds exactly as many lines as the view reports fitting on screen.
		assertEquals(reader.getView().getLinesOnScreen(), page(reader).size());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void denseScreenLaysOutWithTheFontItDraws() throws Exception {
		StartReader reader = open(writeBook("plotnyi.txt", story(40), "utf-8"));
		ModesAndDialogsTest.refocus(reader);
		TxtView view = reader.getView();
		// On an xhdpi screen the density is 2, so the text size is expected to be 18 * 2 = 36 px;
		// every drawn string, measured with that same paint, must end within the view width.
		assertEquals(18 * 2, (int) view.paintTxt.getTextSize());
		for (Drawn d : drawn(view)) {
			if (d.text != null) assertTrue(d.text, d.x + view.paintTxt.measureText(d.text) <= view.getWidth());
		}
	}

	@Test
	public void missingBookIsToldAndNothingShows() {
		// No file is written for net.txt, so the activity starts on a path that does not exist.
		StartReader reader = startController(new File(books, "net.txt")).get();
		idle();
		assertEquals("Файл не найден", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.getApp().isTextEmpty());
	}

	@Test
	public void failedCacheWriteIsTold() throws Exception {
		File book = writeBook("kesh.txt", story(40), "utf-8");
		// open(null) is used only to reach the file system helper; the cache file for width 0
		// gives the cache directory, and its parent is the cache root.
		File cacheDir = open(null).getFs().getFile(book).getCacheFile(0).getParentFile();
		File root = cacheDir.getParentFile();
		// Moves the cache root aside and puts a plain file at its path, so the cache directory
		// under it cannot be created; both steps must succeed before the book is opened.
		assertTrue(root.renameTo(new File(root.getPath() + ".old")) && root.createNewFile());
		open(book);
		assertEquals("Can't create directory: " + cacheDir.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ampersandAndTrailingSpacesKeepText() throws Exception {
		// The final "Конец " keeps its trailing space, so the line is expected to join the next
		// one as "Конец продолжение.".
		StartReader reader = open(writeBook("ampersand.txt", "Дед & баба\n" + story(3) + "Конец \nпродолжение.\n", "utf-8"));
		List<String> lines = page(reader);
		assertEquals("Дед & баба", lines.get(0));
		assertEquals("Конец продолжение.", lines.get(lines.size() - 1));
	}

	@Test
	public void detectsCodePagesAndTakesChosenOne() throws Exception {
		// Names are compared ignoring case, because the detected name may be spelled with
		// different case than the one used to write the file.
		for (String cp : new String[] { "cp866", "windows-1251", "KOI8-R", "UTF-8", "UTF-16LE", "UTF-16BE" }) {
			StartReader reader = open(writeBook(cp + ".txt", story(40), cp));
			assertTrue(cp, reader.getApp().getCodepage().equalsIgnoreCase(cp));
			assertEquals(cp, "Абзац 1. Жили-были дед да баба, и", page(reader).get(0));
		}

		StartReader reader = open(writeBook("koi.txt", story(40), "KOI8-R"));
		shadowOf(reader).clickMenuItem(R.id.mi_codepage);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// KOI8-R is expected to be checked at position 2; choosing position 1 switches to
		// windows-1251, which must no longer decode the word "Абзац".
		assertEquals(2, items.getCheckedItemPosition());
		items.performItemClick(null, 1, 1);
		dialog.dismiss();
		waitLoaded(reader);
		assertEquals("windows-1251", reader.getApp().getCodepage());
		assertFalse(pageText(reader).contains("Абзац"));

		shadowOf(reader).clickMenuItem(R.id.mi_codepage);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Choosing position 2 again must restore readable text from the same file.
		dialog.getListView().performItemClick(null, 2, 2);
		dialog.dismiss();
		waitLoaded(reader);
		assertTrue(pageText(reader).startsWith("Абзац 1."));
	}

	@Test
	public void pagesThroughFragmentsWithoutLosingText() throws Exception {
		String story = story(500);
		File book = writeBook("bolshaya.txt", story, "utf-8");
		StartReader reader = open(book);
		ReaderApp app = reader.getApp();
		// The book must exceed three fragments of DOWN_SIZE, so paging has to cross several loaded
		// parts.
		assertTrue(book.length() > 3 * reader.getView().getDOWN_SIZE());

		List<String> read = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
		// Records each page and its position until nextPage no longer moves the position, so the
		// end of the book is recorded once and the joined pages must equal the whole story.
		do {
			read.add(pageText(reader));
			positions.add(app.getPosition());
			nextPage(reader);
		} while (app.getPosition() != positions.get(positions.size() - 1));
		assertEquals(words(story), words(String.join(" ", read)));

		// Walks back from the second-to-last page with taps near the top; each backward page must
		// match the recorded position and text, so turning back reproduces the same page breaks.
		for (int i = positions.size() - 2; i >= 0; i--) {
			tap(reader, 180, 100);
			waitLoaded(reader);
			assertEquals(positions.get(i).longValue(), app.getPosition());
			assertEquals(read.get(i), pageText(reader));
		}
	}

	@Test
	public void swipesAndKeysTurnPages() throws Exception {
		StartReader reader = open(writeBook("srednyaya.txt", story(100), "utf-8"));
		ReaderApp app = reader.getApp();
		// An upward swipe turns forward and a downward swipe turns back to 0; the key pairs below
		// must reach the same positions on key release.
		swipe(reader, 180, 500, 180, 200);
		long second = app.getPosition();
		assertTrue(second > 0);
		swipe(reader, 180, 200, 180, 500);
		assertEquals(0, app.getPosition());
		int[][] keys = { { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP },
				{ KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP } };
		for (int[] pair : keys) {
			reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, pair[0]));
			assertEquals(second, app.getPosition());
			reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, pair[1]));
			assertEquals(0, app.getPosition());
		}
		// A key the reader does not handle must not be consumed.
		assertFalse(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void statusBarShowsTitlePercentClockAndBattery() throws Exception {
		File book = writeBook("status.txt", story(100), "utf-8");
		StartReader reader = open(book);
		// Sends a battery level of 57, then taps low on the screen so the position leaves 0.
		reader.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		idle();
		tap(reader, 180, 500);
		assertEquals("57", status(reader, "battery"));
		// The percent is position * 100 / file length in bytes with integer division; for example,
		// position 2500 in a 10000-byte file gives "25%".
		assertEquals(reader.getApp().getPosition() * 100 / book.length() + "%", status(reader, "pos"));
		assertNotEquals("0%", status(reader, "pos"));
		assertTrue(status(reader, "time").matches("\\d\\d:\\d\\d"));
		assertEquals(book.getPath(), status(reader, "title"));
	}

	@Test
	public void positionIsKeptAndCacheUsedWhenItHoldsIt() throws Exception {
		File first = writeBook("pervaya.txt", story(300), "utf-8");
		File second = writeBook("vtoraya.txt", story(30), "utf-8");
		ActivityController<StartReader> controller = reading(first);
		StartReader reader = controller.get();
		for (int i = 0; i < 3; i++) {
			nextPage(reader);
		}
		String shown = pageText(reader);
		long position = reader.getApp().getPosition();
		// Running the lifecycle through destroy must store the position, which readPosition then
		// returns for the file.
		controller.pause().stop().destroy();
		assertEquals(position, reader.getApp().readPosition(reader.getFs().getFile(first)));

		open(second);
		sleep(300);
		// Reopened after another book, the first book must not be blocked, must name TxtDetector
		// as its cached format, and must show the same page at the saved position.
		reader = startController(first).get();
		assertFalse(reader.getApp().isBlocked());
		assertEquals(TxtDetector.class.getName(), reader.getApp().getCachedFormat());
		assertEquals(position, reader.getApp().getPosition());
		assertEquals(shown, pageText(reader));

		// The cache file is keyed by display width; clearing with true must delete it, and a fresh
		// parse must still restore the same page.
		File cache = reader.getApp().getCurrentFile().getCacheFile(reader.getWindowManager().getDefaultDisplay().getWidth());
		reader.getFs().clear(reader.getFs().getFile(first), true);
		assertFalse(cache.exists());
		open(second);
		reader = open(first);
		assertEquals(position, reader.getApp().getPosition());
		assertEquals(shown, pageText(reader));
	}

	@Test
	public void swipesOpenNeighbourFilesAtTheirPositions() throws Exception {
		File a = writeBook("a.txt", story(30), "utf-8");
		// Replacing "Абзац" with "Глава" lets the page text tell the two books apart.
		File b = writeBook("b.txt", story(60).replace("Абзац", "Глава"), "utf-8");
		StartReader reader = open(b);
		List<TreeContentLink> bMarks = reader.getApp().getContent();
		nextPage(reader);
		String bPage = pageText(reader);
		long bPosition = reader.getApp().getPosition();

		// A right-to-left swipe asks in a dialog to open the neighbour file; confirming opens
		// a.txt at its start.
		swipe(reader, 300, 300, 40, 300);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitLoaded(reader);
		assertEquals(a.getPath(), reader.getApp().getCurrentFile().getViewPath());
		assertTrue(pageText(reader).startsWith("Абзац 1."));

		swipe(reader, 40, 300, 300, 300);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Declining the dialog must leave the current file unchanged.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(a.getPath(), reader.getApp().getCurrentFile().getViewPath());

		swipe(reader, 40, 300, 300, 300);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitLoaded(reader);
		// Returning to b.txt restores its saved position and page, the same number of contents
		// marks with the same last position, and a bottom limit equal to the file length.
		assertEquals(bPosition, reader.getApp().getPosition());
		assertEquals(bPage, pageText(reader));
		assertEquals(bMarks.size(), reader.getApp().getContent().size());
		assertEquals(bMarks.get(bMarks.size() - 1).getPosition(), reader.getApp().getContent().get(bMarks.size() - 1).getPosition());
		assertEquals(b.length(), reader.getApp().getBottomLimit());
	}

	@Test
	public void clearedCacheAndReloadParseAgainAtSamePlace() throws Exception {
		File book = writeBook("perechitat.txt", story(300), "utf-8");
		StartReader reader = open(book);
		for (int i = 0; i < 5; i++) {
			nextPage(reader);
		}
		String shown = pageText(reader);
		long position = reader.getApp().getPosition();
		File cache = reader.getApp().getCurrentFile().getCacheFile(reader.getWindowManager().getDefaultDisplay().getWidth());
		assertTrue(cache.exists());

		// Invalidating the cache from the menu and sending the reload broadcast must each build a
		// new text list, yet keep the position and the shown page.
		for (Runnable reload : new Runnable[] { () -> shadowOf(reader).clickMenuItem(R.id.mi_invalidateCache),
				() -> reader.sendBroadcast(new Intent(StartReader.INTENT_RELOAD)) }) {
			List<Line> before = reader.getApp().getText();
			reload.run();
			idle();
			waitLoaded(reader);
			assertNotSame(before, reader.getApp().getText());
			assertEquals(position, reader.getApp().getPosition());
			assertEquals(shown, pageText(reader));
		}
		// After both reloads, the latest toast must be the cache-cleared message.
		assertEquals(reader.getString(R.string.message_cache_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contentsMovesToChosenMark() throws Exception {
		File book = writeBook("soderzhanie.txt", story(300), "utf-8");
		StartReader reader = open(book);
		List<TreeContentLink> marks = reader.getApp().getContent();
		// The 300-paragraph book yields 30 marks named by percent, so the mark at index 15 reads
		// "50 %".
		assertEquals(30, marks.size());
		assertEquals("50 %", marks.get(15).getName());

		shadowOf(reader).clickMenuItem(R.id.mi_content);
		// The contents menu starts ContentBrowser for a result; it is built from that intent and
		// opens with "0 %" selected, because the reader is at the start.
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		ContentBrowser browser = Robolectric.buildActivity(ContentBrowser.class, intent).setup().get();
		assertEquals("0 %", ((TreeContentLink) browser.getListAdapter().getItem(0)).getName());
		assertTrue(((TreeContentLink) browser.getListAdapter().getItem(0)).isSelected());
		browser.getListView().performItemClick(null, 15, 15);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

		// Passes the browser's result back to the reader, as the system would on return.
		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		waitLoaded(reader);
		long mark = marks.get(15).getPosition();
		// The new page starts at or before the chosen mark, less than 200 bytes ahead of it, and
		// its text must occur in the book.
		assertTrue(reader.getApp().getPosition() <= mark);
		assertTrue(reader.getApp().getPosition() > mark - 200);
		String rest = new String(java.nio.file.Files.readAllBytes(book.toPath()), "utf-8");
		assertTrue(words(rest).contains(words(pageText(reader))));
	}
}
