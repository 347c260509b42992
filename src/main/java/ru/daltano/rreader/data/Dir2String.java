/*
 * Maps the direction bit flags from Dirs to display labels from string resources, with codes and
 * labels paired by array index.
 */
package ru.daltano.rreader.data;

import android.content.Context;

import ru.daltano.rreader.R;

public class Dir2String implements Dirs {
	private int[] dirs = { DIR_UP, DIR_DOWN, DIR_RIGHT, DIR_LEFT };

	private String strDirs[] = new String[dirs.length];

	public Dir2String(Context cx) {
		strDirs[0] = cx.getString(R.string.lbDirUp);
		strDirs[1] = cx.getString(R.string.lbDirDown);
		strDirs[2] = cx.getString(R.string.lbDirRight);
		strDirs[3] = cx.getString(R.string.lbDirLeft);
	}

	/**
	 * Returns the label of the first listed flag set in pos, checked in up, down, right, left
	 * order: 0x06 (DOWN|RIGHT) yields lbDirDown, while DIR_FIRE or 0 yields an empty string.
	 */
	public String getNameDir(int pos) {
		for (int i = 0; i < dirs.length; i++)
			if ((dirs[i] & pos) != 0)
				return strDirs[i];
		return "";
	}

	public int[] getDirs() {
		return dirs;
	}

	public void setDirs(int[] dirs) {
		this.dirs = dirs;
	}

	public String[] getStrDirs() {
		return strDirs;
	}

	public void setStrDirs(String[] strDirs) {
		this.strDirs = strDirs;
	}
}
