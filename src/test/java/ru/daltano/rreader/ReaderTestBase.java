package ru.daltano.rreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import ru.daltano.rreader.data.FileTextImage;
import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.util.Word;
import ru.daltano.rreader.ui.status.StaticElement;
import ru.daltano.rreader.ui.status.StatusBar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers shared by the reader's tests: books on external storage, the reader started on one,
 * waiting for its loading, the page's text, touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class ReaderTestBase {

	protected File books;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		books = new File(Environment.getExternalStorageDirectory(), "books");
		books.mkdirs();
	}

	protected File writeBook(String name, String text, String charset) throws IOException {
		return writeBytes(name, text.getBytes(Charset.forName(charset)));
	}

	protected File writeBytes(String name, byte[] bytes) throws IOException {
		File file = new File(books, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	/**
	 * A Russian text of numbered paragraphs, each word of which tells its paragraph.
	 */
	protected static String story(int paragraphs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= paragraphs; i++) {
			sb.append("Абзац ").append(i).append(". Жили-были дед да баба, и была у них курочка Ряба. ")
					.append("Снесла курочка яичко, не простое, а золотое.\n");
		}
		return sb.toString();
	}

	protected ActivityController<StartReader> startController(File book) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartReader.class);
		if (book != null) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(book));
		}
		return Robolectric.buildActivity(StartReader.class, intent).setup();
	}

	/**
	 * The reader started on the book, once its loading is done.
	 */
	protected ActivityController<StartReader> reading(File book) {
		ActivityController<StartReader> controller = startController(book);
		waitLoaded(controller.get());
		return controller;
	}

	protected StartReader open(File book) {
		return reading(book).get();
	}

	/**
	 * A tap in the lower half: the next page, once it is loaded.
	 */
	protected static void nextPage(StartReader reader) {
		tap(reader, 180, 500);
		waitLoaded(reader);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the text is parsed and the contents are filled.
	 */
	protected static void waitLoaded(StartReader reader) {
		ReaderApp app = reader.getApp();
		long until = System.currentTimeMillis() + 20000;
		do {
			sleep(50);
			idle();
		} while ((app.isBlocked() || (app.getCurrentFile() != null && app.isTextEmpty())
				|| (app.getDetector() != null && app.getDetector().isFillRunning()))
				&& System.currentTimeMillis() < until);
		sleep(50);
		idle();
		assertTrue("loading did not finish", !app.isBlocked());
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected static String lineText(Line line) {
		StringBuilder sb = new StringBuilder();
		for (Word word : line.getWords()) sb.append(word.getWord()).append(' ');
		return sb.toString().trim();
	}

	/**
	 * The lines that the page shows.
	 */
	protected static List<String> page(StartReader reader) {
		ReaderApp app = reader.getApp();
		List<String> lines = new ArrayList<String>();
		int first = app.getCurrentLine();
		for (int i = first; i < Math.min(app.getText().size(), first + reader.getView().getLinesOnScreen()); i++) {
			lines.add(lineText(app.getText().get(i)));
		}
		return lines;
	}

	protected static String pageText(StartReader reader) {
		return String.join(" ", page(reader));
	}

	/**
	 * The file browser's list, a row of it by its text, a click on a row.
	 */
	protected static ListView list(Activity browser) {
		return (ListView) browser.findViewById(R.id.lvFiles);
	}

	protected static int row(Activity browser, String text) {
		ListAdapter adapter = list(browser).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((FileTextImage) adapter.getItem(i)).getText().equals(text)) return i;
		}
		return -1;
	}

	protected static void click(Activity browser, int row) {
		list(browser).performItemClick(null, row, row);
		idle();
	}

	/**
	 * A tap (short press) at x, y of the view, dispatched as the window would.
	 */
	protected static void tap(Activity activity, float x, float y) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	protected static void swipe(Activity activity, float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	/**
	 * The reader goes to the settings (where the user spends a while, and the cache written on pause
	 * is done) and comes back in front: the settings screen's result, then the window's focus.
	 */
	protected static void backFromSettings(ActivityController<StartReader> controller, int changes) {
		StartReader reader = controller.get();
		shadowOf(reader).clickMenuItem(R.id.mi_options);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		controller.pause().stop();
		sleep(300);
		controller.restart();
		shadowOf(reader).receiveResult(intent, Activity.RESULT_OK, new Intent()
				.putExtra(Constants.RETURN_RELOAD, changes != 0).putExtra(Constants.RETURN_RELOAD_VALUE, changes));
		controller.resume();
		waitLoaded(reader);
		ModesAndDialogsTest.refocus(reader);
	}

	/**
	 * A text that a drawing put on the canvas (or a bitmap, with no text): where, and in which
	 * colour.
	 */
	protected static class Drawn {
		String text;
		float x, y;
		int color;
	}

	protected static List<Drawn> drawn(View view) {
		final List<Drawn> drawn = new ArrayList<Drawn>();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				Drawn d = new Drawn();
				d.text = text;
				d.x = x;
				d.y = y;
				d.color = paint.getColor();
				drawn.add(d);
				super.drawText(text, x, y, paint);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				Drawn d = new Drawn();
				d.x = left;
				d.y = top;
				drawn.add(d);
				super.drawBitmap(bitmap, left, top, paint);
			}
		});
		return drawn;
	}

	/**
	 * The value that the status bar element under name shows at the last drawing.
	 */
	@SuppressWarnings("unchecked")
	protected static String status(StartReader reader, String name) throws Exception {
		TxtView view = reader.getView();
		drawn(view);
		Field map = StatusBar.class.getDeclaredField("elementMap");
		map.setAccessible(true);
		Object element = ((Map<String, Object>) map.get(view.status)).get(name);
		if (element == null) return null;
		Field value = StaticElement.class.getDeclaredField("value");
		value.setAccessible(true);
		return (String) value.get(element);
	}
}
