/*
 * Tests of the reading history and of search inside a book. History is checked for its order, its
 * row text, reopening a book at its saved place, its storage in links.json with a size cap, and a
 * one-time import of an older links.dat. Readers are driven through ActivityController lifecycles:
 * a reader is taken through pause, stop and destroy before the next book opens, so that both books
 * are in the history. Search arrives as an ACTION_SEARCH intent delivered to the running reader.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.daltano.rreader.data.HistoryLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryAndSearchTest extends ReaderTestBase {

	@Test
	public void historyListsBooksAndOpensOneAtItsPlace() throws Exception {
		File first = writeBook("pervaya.txt", story(200), "utf-8");
		ActivityController<StartReader> controller = reading(first);
		StartReader reader = controller.get();
		nextPage(reader);
		nextPage(reader);
		long position = reader.getApp().getPosition();
		String shown = pageText(reader);
		// The first reader is closed fully before the second opens, and the history list below is
		// expected to hold both books.
		controller.pause().stop().destroy();

		File second = writeBook("vtoraya.txt", story(30), "utf-8");
		controller = reading(second);
		reader = controller.get();
		controller.pause().resume();

		shadowOf(reader).clickMenuItem(R.id.mi_history);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		Activity history = Robolectric.buildActivity(HistoryBrowser.class, intent).setup().get();
		ListView list = (ListView) history.findViewById(R.id.links_list);
		// Newest first: vtoraya.txt is item 0 and pervaya.txt item 1.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("pervaya.txt", ((TextView) row.findViewById(R.id.rowText)).getText().toString());
		// The row's second text is the percentage with one decimal, then " - " and the path;
		// 12.345 would show as "12.3% - /…/pervaya.txt" in a locale with a dot separator.
		String percent = String.format("%.1f", reader.getApp().getLinks().get(1).getPositionPercent());
		assertEquals(percent + "% - " + first.getPath(), ((TextView) row.findViewById(R.id.rowSize)).getText().toString());
		assertTrue(reader.getApp().getLinks().get(1).getPositionPercent() > 0);
		assertEquals("vtoraya.txt", ((HistoryLink) list.getAdapter().getItem(0)).getName());

		// Clicking a history row asks first; the history screen stays open until the positive
		// button is pressed.
		list.performItemClick(null, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(history.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Once the result is handed back, the first book must come back at the exact byte position
		// and with the same page text it had two pages in.
		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		waitLoaded(reader);
		assertEquals(first.getPath(), reader.getApp().getCurrentFile().getViewPath());
		assertEquals(position, reader.getApp().getPosition());
		assertEquals(shown, pageText(reader));
	}

	@Test
	public void historyGivesPositionWhenPositionFileIsGone() throws Exception {
		File book = writeBook("istoriya.txt", story(200), "utf-8");
		ActivityController<StartReader> controller = reading(book);
		StartReader reader = controller.get();
		nextPage(reader);
		long position = reader.getApp().getPosition();
		controller.pause().stop().destroy();
		// The delete is asserted so that the test fails if the position file did not exist. After
		// the delete, the position can only come from the history.
		assertTrue(reader.getApp().getCurrentFile().getPositionFile().delete());
		assertEquals(position, open(book).getApp().getPosition());
	}

	@Test
	public void historyIsKeptInJsonAndCut() throws Exception {
		StartReader reader = open(null);
		ReaderApp app = reader.getApp();
		// The loop writes books kniga0 up to kniga(HISTORY_LIMIT+4). The names asserted below hold
		// when HISTORY_LIMIT is 40: kniga44 is newest, kniga4 is oldest, and kniga0 to kniga3 are
		// cut, which leaves 41 entries.
		for (int i = 0; i < ReaderApp.HISTORY_LIMIT + 5; i++) {
			app.setCurrentFile(reader.getFs().getFile(writeBook("kniga" + i + ".txt", "текст", "utf-8")));
			app.writeHistory();
		}
		assertEquals(ReaderApp.HISTORY_LIMIT + 1, app.getLinks().size());
		assertEquals("kniga44.txt", app.getLinks().get(0).getName());

		// Dropping the in-memory list and setting the data folder again makes the app load the
		// history back from disk, here links.json.
		app.setLinks(null);
		app.setDataDir(app.getDataDirPath());
		List<HistoryLink> links = app.getLinks();
		assertEquals(ReaderApp.HISTORY_LIMIT + 1, links.size());
		assertEquals("kniga44.txt", links.get(0).getName());
		assertEquals("kniga4.txt", links.get(ReaderApp.HISTORY_LIMIT).getName());
		assertTrue(new File(app.getDataDirPath(), "links.json").exists());
	}

	@Test
	public void legacyLinksAreImportedOnce() throws Exception {
		File book = writeBook("staraya.txt", story(10), "utf-8");
		String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
		File old = new File(dataDir, "links.dat");
		old.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(old)) {
			// Each legacy record is three lines: name, position, path. The first record's position
			// is half the file length, so about 50 percent is expected.
			out.write("Старая книга\n" + book.length() / 2 + "\n" + book.getPath() + "\n");
			// This record points to a file that does not exist and is expected to be dropped,
			// which leaves a single link.
			out.write("Пропавшая\n100\n" + new File(books, "net.txt").getPath() + "\n");
		}
		StartReader reader = open(null);
		List<HistoryLink> links = reader.getApp().getLinks();
		assertEquals(1, links.size());
		assertEquals("Старая книга", links.get(0).getName());
		assertEquals(50.0, links.get(0).getPositionPercent(), 0.5);
		// The old file is removed after import, so a later start has nothing to import again.
		assertFalse(old.exists());
	}

	/**
	 * A search that arrives at the running reader: Android pauses it, hands it the intent and
	 * resumes it.
	 */
	private static void search(ActivityController<StartReader> controller, String query) {
		controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).resume();
		waitLoaded(controller.get());
	}

	@Test
	public void searchMovesToFirstLineWithQuery() throws Exception {
		ActivityController<StartReader> controller = reading(writeBook("poisk.txt", story(200), "utf-8"));
		StartReader reader = controller.get();
		// Search ignores case: an upper-case query finds "Абзац 25.", and that line becomes the
		// first line of the page.
		search(controller, "АБЗАЦ 25.");
		assertTrue(page(reader).get(0).startsWith("Абзац 25."));
		search(controller, "абзац 40.");
		assertTrue(page(reader).get(0).startsWith("Абзац 40."));

		// "абзац 3." matches only paragraph 3, because the dot rules out 30 to 39. That paragraph
		// lies before the current page, so the page stays at paragraph 40 and the search does not
		// wrap around.
		search(controller, "абзац 3.");
		assertTrue(page(reader).get(0).startsWith("Абзац 40."));
	}
}
