package ru.daltano.rreader;

import java.util.regex.Pattern;

import ru.daltano.rreader.loader.Logger;

public class Archiver {
	private Logger log;

	public Archiver(Logger log) {
		this.log = log;
	}

	Pattern patternMath;
	{
		// Matches only a file directly inside a ".rlib" directory with at least one character
		// before it, e.g. "/books/.rlib/a.txt".
		patternMath = Pattern.compile(".+?(/\\.rlib/){1}?[^/]+?$");
	}

	public boolean isUnpacked(String path) {
		return (path!=null)&&patternMath.matcher(path).matches();
	}

}
