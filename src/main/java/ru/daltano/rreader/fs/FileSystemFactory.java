/*
 * Chooses the implementation by API level: KitKat and newer get KitKatFileSystem, and older
 * versions get StandardFileSystem.
 */
package ru.daltano.rreader.fs;

import android.os.Build;

/**
 * Фабрика файловой системы.
 */
public class FileSystemFactory {

	public static IFileSystem getFileSystem(int androidVersion, FileSystemContext context) {
		return (androidVersion >= Build.VERSION_CODES.KITKAT)
			? new KitKatFileSystem(context)
			: new StandardFileSystem(context);
	}

}
