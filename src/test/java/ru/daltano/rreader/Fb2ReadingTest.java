/*
 * Robolectric tests that open FB2 books, plain and zipped, through StartReader. They check layout
 * and paging, the contents tree, note links, hyphenation and the saved contents and notes files.
 * fb2 builds each test book as a string, and writeBook and open save and load it. The helpers read
 * lines, pages and drawn text back from ReaderApp and the view. Several expected byte positions
 * are derived from that same string, so a change to fb2 moves them as well.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.daltano.rreader.data.HistoryLink;
import ru.daltano.rreader.fs.LibFile;
import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.fb2.TestFB2Parser;
import ru.daltano.rreader.view.FileBrowser;
import ru.daltano.rreader.view.content.ContentBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Fb2ReadingTest extends ReaderTestBase {

	/**
	 * A book with a title, an epigraph, nested sections, a note link and a notes body; the last
	 * section has the given number of paragraphs.
	 */
	static String fb2(int paragraphs, boolean notes) {
		// Each generated paragraph carries its number, so no two are alike and a lost or repeated
		// page changes the joined text that laysOutAndPagesFb2 compares.
		StringBuilder more = new StringBuilder();
		for (int i = 1; i <= paragraphs; i++) {
			more.append("<p>Абзац ").append(i).append(". Репку посадил дед, выросла репка большая-пребольшая.</p>\n");
		}
		// With notes, the '[1]' link to #n1 has a matching section n1 in a second body named
		// notes. Without them, the link points at nothing, and bookWithoutNotesShowsNoDialog
		// relies on that.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">\n"
				+ "<description><title-info><book-title>Сказки</book-title><lang>ru</lang></title-info></description>\n"
				+ "<body>\n<title><p>Русские сказки</p></title>\n"
				+ "<epigraph><p>Сказка ложь, да в ней намёк.</p><text-author>Пушкин</text-author></epigraph>\n"
				+ "<section>\n<title><p>Часть первая</p></title>\n"
				+ "<section>\n<title><p>Курочка Ряба</p></title>\n"
				+ "<p>Жили-были дед да баба, и была у них курочка Ряба<a l:href=\"#n1\" type=\"note\">[1]</a>.</p>\n"
				+ "<p>Снесла курочка яичко, не простое, а золотое.</p>\n</section>\n"
				+ "<section>\n<title><p>Колобок</p></title>\n<p>Жил-был старик со старухой.</p>\n</section>\n</section>\n"
				+ "<section>\n<title><p>Часть вторая</p></title>\n" + more + "</section>\n</body>\n"
				+ (notes ? "<body name=\"notes\">\n<title><p>Примечания</p></title>\n"
						+ "<section id=\"n1\">\n<title><p>1</p></title>\n<p>Ряба значит пёстрая.</p>\n</section>\n</body>\n" : "")
				+ "</FictionBook>\n";
	}

	/**
	 * Returns the first laid-out line whose text is exactly the given string, or null, which makes
	 * a chained getAlign call throw.
	 */
	private static Line line(StartReader reader, String text) {
		for (Line line : reader.getApp().getText()) {
			if (lineText(line).equals(text)) return line;
		}
		return null;
	}

	@Test
	public void laysOutAndPagesFb2() throws Exception {
		String book = fb2(400, true);
		StartReader reader = open(writeBook("skazki.fb2", book, "utf-8"));
		ReaderApp app = reader.getApp();
		// The top limit is a byte offset: the UTF-8 length of everything up to and including the
		// first "<body>", where each Cyrillic letter counts two bytes.
		assertEquals(book.substring(0, book.indexOf("<body>") + "<body>".length()).getBytes("utf-8").length,
				app.getTopLimit());
		assertEquals(Line.CENTER, line(reader, "Русские сказки").getAlign());
		assertEquals(Line.RIGHT, line(reader, "Сказка ложь, да в ней намёк.").getAlign());
		assertEquals(Line.RIGHT, line(reader, "Пушкин").getAlign());
		assertEquals(Line.CENTER, line(reader, "Колобок").getAlign());
		assertTrue(line(reader, "Жил-был старик со старухой.").isParagraph());

		List<String> read = new ArrayList<String>();
		long last;
		// Pages until the position stops changing; the page where nextPage no longer moves is read
		// once and ends the loop.
		do {
			last = app.getPosition();
			read.add(pageText(reader));
			nextPage(reader);
		} while (app.getPosition() != last);
		// Only the first body is compared, so the pages must hold all of its text, with tags
		// stripped and whitespace collapsed, and nothing from the notes body.
		String body = book.substring(book.indexOf("<body>"), book.indexOf("</body>"));
		assertEquals(body.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(),
				String.join(" ", read).replaceAll("\\s+", " ").trim());
	}

	@Test
	public void opensFb2ZipFromLibFolder() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("skazki.fb2"));
			zip.write(fb2(20, true).getBytes("utf-8"));
		}
		File archive = writeBytes("skazki.fb2.zip", bytes.toByteArray());
		// A file with a .fb2.zip name whose bytes are not a zip at all.
		writeBytes("bitaya.fb2.zip", "не архив".getBytes("utf-8"));
		// The second half of the packed data is spoilt, so unpacking fails after the first writes.
		bytes = new ByteArrayOutputStream();
		ZipEntry entry = new ZipEntry("lomanaya.fb2");
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(entry);
			zip.write(fb2(3000, true).getBytes("utf-8"));
			zip.closeEntry();
		}
		byte[] broken = bytes.toByteArray();
		// 30 is the fixed size of a ZIP local header, so the end index is where the entry's packed
		// data ends when the header has no extra field.
		Arrays.fill(broken, broken.length / 2, 30 + entry.getName().length() + (int) entry.getCompressedSize(), (byte) 0);
		File lomanaya = writeBytes("lomanaya.fb2.zip", broken);

		StartReader reader = open(null);
		shadowOf(reader).clickMenuItem(R.id.mi_load);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		// Each try builds a new FileBrowser from the same intent that the load menu item started.
		Activity browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
		click(browser, row(browser, "books"));
		click(browser, row(browser, "bitaya.fb2.zip"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка открытия архива"));
		browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
		click(browser, row(browser, "books"));
		click(browser, row(browser, "lomanaya.fb2.zip"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка открытия архива"));
		// The broken archive must leave no unpacked file behind, even though part of it was
		// written first.
		assertFalse(reader.getFs().getFile(lomanaya).getFile().exists());

		browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
		click(browser, row(browser, "books"));
		click(browser, row(browser, "skazki.fb2.zip"));
		// The unpacked file sits beside its position file, yet the reader and the history both
		// record the archive's own path.
		LibFile file = (LibFile) shadowOf(browser).getResultIntent().getExtras().get(Constants.RETURN_FILE);
		assertTrue(file.getFile().exists());
		assertEquals(file.getPositionFile().getParentFile(), file.getFile().getParentFile());

		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		waitLoaded(reader);
		assertEquals(archive.getPath(), reader.getApp().getCurrentFile().getViewPath());
		assertTrue(pageText(reader).startsWith("Русские сказки"));
		reader.getApp().writeHistory();
		HistoryLink link = reader.getApp().getLinks().get(0);
		assertEquals("skazki.fb2.zip", link.getName());
		assertEquals(archive.getPath(), link.getFilename());
	}

	@Test
	public void bodyFarIntoTheFileIsFound() throws Exception {
		// The phrase is 34 bytes in UTF-8, so 6000 repeats put about 204000 bytes before the body;
		// the book must still open at its title.
		String annotation = "<annotation><p>" + "Пролог без начала. ".repeat(6000) + "</p></annotation>";
		StartReader reader = open(writeBook("dlinnoe.fb2", fb2(20, false).replace("</title-info>", annotation + "</title-info>"), "utf-8"));
		assertTrue(pageText(reader), pageText(reader).startsWith("Русские сказки"));
	}

	@Test
	public void contentsTreeOpensSectionsAndMovesReader() throws Exception {
		// The file starts with a blank line, which the contents reader must count.
		String book = "\n" + fb2(100, true);
		StartReader reader = open(writeBook("soderzhanie.fb2", book, "utf-8"));
		shadowOf(reader).clickMenuItem(R.id.mi_content);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		ContentBrowser browser = Robolectric.buildActivity(ContentBrowser.class, intent).setup().get();
		// Only the two top-level parts are listed at first, because the title and epigraph lie
		// outside any section.
		assertEquals(2, browser.getListAdapter().getCount());
		TreeContentLink first = (TreeContentLink) browser.getListAdapter().getItem(0);
		assertEquals("Часть первая", first.getName());
		// '<section>' plus its newline is 10 chars, so the position is the byte count just past
		// that line, which includes the leading blank line's byte.
		assertEquals(book.substring(0, book.indexOf("<section>") + 10).getBytes("utf-8").length, first.getPosition());
		assertEquals("Часть вторая", ((TreeContentLink) browser.getListAdapter().getItem(1)).getName());
		assertFalse(first.isSelected());

		// Opening the first part lists a root entry and its two subsections, which puts Колобок at
		// index 2.
		browser.getListView().performItemClick(null, 0, 0);
		assertEquals(3, browser.getListAdapter().getCount());
		assertTrue(((TreeContentLink) browser.getListAdapter().getItem(0)).isRoot());
		assertEquals("Колобок", ((TreeContentLink) browser.getListAdapter().getItem(2)).getName());
		browser.getListView().performItemClick(null, 2, 2);
		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		waitLoaded(reader);
		// The regex lets the page start either with the section title or with its first paragraph.
		assertTrue(pageText(reader), pageText(reader).trim().matches("(Колобок )?Жил-был старик .*"));

		shadowOf(reader).clickMenuItem(R.id.mi_content);
		intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		browser = Robolectric.buildActivity(ContentBrowser.class, intent).setup().get();
		// Reopened contents start inside the current part with Колобок selected; going up to the
		// top level marks the part itself as selected.
		assertEquals(3, browser.getListAdapter().getCount());
		assertTrue(((TreeContentLink) browser.getListAdapter().getItem(2)).isSelected());
		assertFalse(((TreeContentLink) browser.getListAdapter().getItem(1)).isSelected());
		browser.getListView().performItemClick(null, 0, 0);
		assertEquals(2, browser.getListAdapter().getCount());
		assertTrue(((TreeContentLink) browser.getListAdapter().getItem(0)).isSelected());
	}

	/**
	 * Draws the page and taps the upper part of the note link where it was drawn; returns its
	 * paint colour.
	 */
	private static int tapNote(StartReader reader) {
		for (Drawn d : drawn(reader.getView())) {
			if ("[1]".equals(d.text)) {
				tap(reader, d.x + 5, d.y - reader.getView().fontHeight * 3 / 4);
				return d.color;
			}
		}
		throw new AssertionError("no note link on the page");
	}

	@Test
	public void noteLinkShowsNote() throws Exception {
		StartReader reader = open(writeBook("primechaniya.fb2", fb2(20, true), "utf-8"));
		// Note links are painted blue. The dialog's message starts with the note title "1" and
		// contains the note text.
		assertEquals(Color.BLUE, tapNote(reader));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.startsWith("1"));
		assertTrue(message, message.contains("Ряба значит пёстрая."));
	}

	@Test
	public void notesCutAtChunkEndsAreReadWhole() throws Exception {
		StringBuilder notes = new StringBuilder();
		// Notes n2 to n60 each get i % 7 extra words, so their lengths vary. Each must come back
		// word for word through getRemark.
		for (int i = 2; i <= 60; i++) {
			notes.append("<section id=\"n").append(i).append("\"><title><p>").append(i).append("</p></title><p>Текст сноски")
					.append(" ещё".repeat(i % 7)).append(" номер ").append(i).append(".</p></section>\n");
		}
		// The new notes are placed at the end of the notes body, after n1.
		String book = fb2(5, true).replace("</body>\n</FictionBook>", notes + "</body>\n</FictionBook>");
		StartReader reader = open(writeBook("snoski.fb2", book, "utf-8"));
		for (int i = 2; i <= 60; i++) {
			assertEquals("Текст сноски" + " ещё".repeat(i % 7) + " номер " + i + ".", reader.getApp().getRemark("n" + i).getText());
		}
	}

	@Test
	public void hyphenationMovesWholeWordWhenNoSyllableFits() throws Exception {
		// Hyphenation is switched on under OPT_TRANSFER before the book opens, so the first layout
		// already uses it.
		SettingScreenTest.prefs().edit().putBoolean(Constants.OPT_TRANSFER, true).commit();
		StringBuilder text = new StringBuilder();
		// Adding 0 to 8 extra "и " shifts where the long words meet line ends. Some line must
		// break a word with "-", and none may end with a bare " -" left without a syllable.
		for (int i = 0; i < 40; i++) {
			text.append("<p>Удивительные приключения ").append("и ".repeat(i % 9)).append("замечательного путешественника.</p>\n");
		}
		// fb2(0, false) leaves the last section empty, and this replace puts the new paragraphs at
		// its end.
		StartReader reader = open(writeBook("perenos.fb2", fb2(0, false).replace("</section>\n</body>", text + "</section>\n</body>"), "utf-8"));
		for (int i = 0; i < 3; i++) nextPage(reader);
		assertTrue(pageText(reader).contains("- "));
		for (String line : page(reader)) assertFalse(line, line.endsWith(" -"));
	}

	@Test
	public void developersParserPrintsContents() throws Exception {
		File book = writeBook("razbor.fb2", fb2(5, true), "utf-8");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Swaps System.out for a UTF-8 stream and restores it in finally, even if parsing throws,
		// so the Cyrillic output can be read back.
		System.setOut(new PrintStream(printed, true, "utf-8"));
		try {
			TestFB2Parser.parse(book.getPath());
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("utf-8");
		// The printed contents must name both parts and the note id n1.
		assertTrue(text, text.contains("[Часть первая - ") && text.contains("Часть вторая - ") && text.contains("[n1]"));
	}

	@Test
	public void bookWithoutNotesShowsNoDialog() throws Exception {
		StartReader reader = open(writeBook("bez.fb2", fb2(20, false), "utf-8"));
		// The latest dialog from before the tap is kept, and tapping the dangling '[1]' must not
		// replace it.
		assertTrue(reader.getApp().getRemarks().isEmpty());
		AlertDialog changes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		tapNote(reader);
		assertSame(changes, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void savedContentsAndNotesAreReadBackWithoutScan() throws Exception {
		File book = writeBook("sohranit.fb2", fb2(20, true), "utf-8");
		StartReader reader = open(book);
		LibFile file = reader.getApp().getCurrentFile();
		// Opening the book writes both files. They are then edited by hand, so later opens can
		// prove they read the files rather than scanning the book again.
		assertTrue(file.getContentFile().exists());
		assertTrue(file.getRemarksFile().exists());
		replace(file.getContentFile(), "Колобок", "Колобок и лиса");
		replace(file.getRemarksFile(), "пёстрая", "рябенькая");

		// Another book is opened and, after a pause, this one again; the edited names must come
		// back.
		open(writeBook("drugaya.fb2", fb2(5, false), "utf-8"));
		sleep(300);
		reader = open(book);
		// The first part's second link is Колобок in the book itself.
		assertEquals("Колобок и лиса", reader.getApp().getContent().get(0).getLinks().get(1).getName());
		assertEquals("Ряба значит рябенькая.", reader.getApp().getRemark("n1").getText());

		// Even after the file system's clear(file, true), reopening must still show the edited
		// contents and note text.
		reader.getFs().clear(file, true);
		open(writeBook("drugaya.fb2", fb2(5, false), "utf-8"));
		reader = open(book);
		assertEquals("Колобок и лиса", reader.getApp().getContent().get(0).getLinks().get(1).getName());
		assertEquals("Ряба значит рябенькая.", reader.getApp().getRemark("n1").getText());
	}

	/**
	 * Fails when the text to change is missing, so an edit that matches nothing can't pass
	 * unnoticed.
	 */
	private static void replace(File file, String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()), "utf-8");
		assertTrue(text.contains(from));
		Files.write(file.toPath(), text.replace(from, to).getBytes("utf-8"));
	}
}
