package ru.daltano.rreader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.util.Word;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the reader under Robolectric, its host here; not a test. Run by name:
 * mvn test -Dtest=ReaderStart [-Dbook=/path/to/book.txt]. It opens the book (as the data of a VIEW
 * intent) or none, lets the loading finish, prints the lines of the page and the status percent
 * and draws the window into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReaderStart {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartReader.class);
		String book = System.getProperty("book", "");
		if (book.length() > 0) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(new File(book).getAbsoluteFile()));
		}
		StartReader reader = Robolectric.buildActivity(StartReader.class, intent).setup().get();
		ReaderApp app = reader.getApp();
		long until = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		} while ((app.isBlocked() || (book.length() > 0 && app.isTextEmpty()))
				&& System.currentTimeMillis() < until);

		TxtView view = reader.getView();
		List<Line> text = app.getText();
		for (int i = app.getCurrentLine(); i < Math.min(text.size(), app.getCurrentLine() + view.getLinesOnScreen()); i++) {
			StringBuilder sb = new StringBuilder();
			for (Word word : text.get(i).getWords()) sb.append(word.getWord()).append(' ');
			System.out.println(sb.toString().trim());
		}
		Field percent = TxtView.class.getDeclaredField("positionPercent");
		percent.setAccessible(true);
		System.out.println("status: " + percent.get(view));

		View window = reader.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File screen = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(screen)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + screen.getAbsolutePath());
	}
}
