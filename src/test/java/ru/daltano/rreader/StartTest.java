/*
 * Starts the reader with no book, then checks that the greeting string is among the texts drawn on
 * its view and that the options menu holds every listed item, with the load item titled by its
 * string resource.
 */
package ru.daltano.rreader;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsWithGreetingAndMenu() {
		StartReader reader = Robolectric.buildActivity(StartReader.class).setup().get();

		boolean greeting = false;
		// drawn records each drawText of one full draw, so the greeting is found only if it is
		// drawn as a single string.
		for (ReaderTestBase.Drawn d : ReaderTestBase.drawn(reader.getView())) {
			greeting |= reader.getString(R.string.main_hello).equals(d.text);
		}
		assertTrue(greeting);

		Menu menu = shadowOf(reader).getOptionsMenu();
		int[] items = { R.id.mi_regime, R.id.mi_load, R.id.mi_dropbox, R.id.mi_dropbox_write, R.id.mi_dropbox_read,
				R.id.mi_find_plugin, R.id.mi_history, R.id.mi_content, R.id.mi_fullScreen, R.id.mi_rotate,
				R.id.mi_codepage, R.id.mi_debug, R.id.mi_options, R.id.mi_exit, R.id.mi_other,
				R.id.mi_invalidateAll, R.id.mi_invalidateCache, R.id.mi_about };
		for (int id : items) assertNotNull(menu.findItem(id));
		assertEquals(reader.getString(R.string.btLoad), menu.findItem(R.id.mi_load).getTitle().toString());
	}
}
