/*
 * Robolectric tests for the file browser that the reader opens from its load menu item. The reader
 * starts the browser for a result, and the test builds a FileBrowser activity from that same
 * intent. It checks what the browser's rows show, clicks a row, and hands the browser's result
 * intent back to the reader with receiveResult, because Robolectric does not route it back by
 * itself. The books folder and the writing helpers come from ReaderTestBase.
 */
package ru.daltano.rreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.daltano.rreader.view.FileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileBrowserTest extends ReaderTestBase {

	/**
	 * Clicks the load menu item and returns the intent the reader started for a result, after
	 * checking that it targets FileBrowser. Callers reuse the same intent both to build the
	 * browser and to deliver its result back to the reader.
	 */
	private Intent loadIntent(StartReader reader) {
		shadowOf(reader).clickMenuItem(R.id.mi_load);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(FileBrowser.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Builds the row from the adapter with no recycled view, so the text is what the adapter
	 * renders for that row, not what a scrolled list happens to show.
	 */
	private static String shown(Activity browser, int row, int id) {
		ListView lv = list(browser);
		View view = lv.getAdapter().getView(row, null, lv);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void opensBookChosenInBrowser() throws Exception {
		File book = writeBook("skazka.txt", story(300), "utf-8");
		writeBook("zapiski.fb2", "<FictionBook/>", "utf-8");
		writeBook("drugaya.txt", story(20), "utf-8");
		// A subfolder holding two files: its row must come first and show the file count, "2"
		// followed by the files label.
		new File(books, "older").mkdirs();
		writeBook("older/one.txt", "раз", "utf-8");
		writeBook("older/two.txt", "два", "utf-8");

		ActivityController<StartReader> controller = reading(book);
		StartReader reader = controller.get();
		nextPage(reader);
		// The reader is paused before its position is read. The browser's percentage is expected
		// to be position * 100 / length in long division, so a position of 1234 in a 5000-byte
		// book shows "24%".
		controller.pause();
		long read = reader.getApp().getPosition() * 100 / book.length();
		controller.resume();

		Intent intent = loadIntent(reader);
		Activity browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
		assertEquals(books.getAbsolutePath(), ((TextView) browser.findViewById(R.id.tvCurrent)).getText().toString());
		// Expected order: the folder at row 0, then the files by name, so drugaya.txt is row 1,
		// skazka.txt row 2 and zapiski.fb2 row 3.
		assertEquals(0, row(browser, "older"));
		assertEquals("2 " + browser.getString(R.string.br_files), shown(browser, 0, R.id.readed));
		int skazka = row(browser, "skazka.txt");
		assertEquals(2, skazka);
		assertEquals(3, row(browser, "zapiski.fb2"));
		// The size is in kilobytes, with one decimal only when needed: 1536 bytes gives 1.5, and
		// 2048 bytes gives 2.
		assertEquals(new DecimalFormat("#0.#").format(book.length() / 1024.0) + " " + browser.getString(R.string.kbyte),
				shown(browser, skazka, R.id.size));
		assertEquals(read + "%", shown(browser, skazka, R.id.readed));

		// A .txt file is returned at once with RESULT_OK and no question; the pdf in the next test
		// asks first.
		click(browser, row(browser, "drugaya.txt"));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		waitLoaded(reader);
		assertEquals(new File(books, "drugaya.txt").getPath(), reader.getApp().getCurrentFile().getViewPath());
		assertTrue(page(reader).get(0).startsWith("Абзац 1."));
	}

	@Test
	public void otherFilesAskFirstAndButtonsBrowse() throws Exception {
		writeBook("notes.pdf", "%PDF", "utf-8");
		// With no book open, the browser shows the folder that holds books, because clicking the
		// "books" row moves into it.
		StartReader reader = open(null);
		Activity browser = Robolectric.buildActivity(FileBrowser.class, loadIntent(reader)).setup().get();
		TextView current = (TextView) browser.findViewById(R.id.tvCurrent);

		click(browser, row(browser, "books"));
		assertEquals(books.getAbsolutePath(), current.getText().toString());
		// A file written after the listing does not appear until Refresh rebuilds the list.
		assertEquals(-1, row(browser, "later.txt"));
		writeBook("later.txt", "позже", "utf-8");
		browser.findViewById(R.id.btnRefresh).performClick();
		assertTrue(row(browser, "later.txt") >= 0);

		// A file that is not a book format opens a dialog, and the browser stays open until the
		// positive button is pressed.
		click(browser, row(browser, "notes.pdf"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(!browser.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the button click posted before the result is checked.
		idle();
		assertTrue(browser.isFinishing());
		assertEquals("pdf", ((ru.daltano.rreader.fs.LibFile) shadowOf(browser).getResultIntent()
				.getExtras().get(Constants.RETURN_FILE)).getViewExt());

		// Like the first browser, this one opens at the folder holding books, so Parent moves one
		// level above that folder.
		browser = Robolectric.buildActivity(FileBrowser.class, loadIntent(reader)).setup().get();
		current = (TextView) browser.findViewById(R.id.tvCurrent);
		browser.findViewById(R.id.btnParent).performClick();
		assertEquals(books.getParentFile().getParent(), current.getText().toString());
	}
}
