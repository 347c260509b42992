/*
 * Builds an Archiver from the given logger when constructed and keeps it privately.
 */
package ru.daltano.rreader;

import ru.daltano.rreader.loader.Logger;

public class LibraryTool {

	private Archiver archiver;

	public LibraryTool(Logger log) {
		archiver = new Archiver(log);
	}

}
