/*
 * Tells whether a path names a file sitting directly inside a ".rlib" directory; a null path
 * counts as not unpacked.
 */
package ru.daltano.rreader;

import java.util.regex.Pattern;

import ru.daltano.rreader.loader.Logger;

public class Archiver {
	private Logger log;

	public Archiver(Logger log) {
		this.log = log;
	}

	Pattern patternMatch;
	{
		// "/books/.rlib/a.txt" matches, but "/books/.rlib/sub/a.txt" does not, because the last
		// segment may hold no slash.
		patternMatch = Pattern.compile(".+?(/\\.rlib/){1}?[^/]+?$");
	}

	public boolean isUnpacked(String path) {
		return (path!=null)&&patternMatch.matcher(path).matches();
	}

}
