package ru.daltano.rreader.fs;

import java.io.File;

/**
 * Контекст, в которой существует файловое хранилище.
 */
public interface FileSystemContext {

	/**
	 * Возвращает разположение кэша приложения.
	 * @return кэш приложения.
	 */
	File getCacheDir();

	/**
	 *	Возвращает размещение данных приложения.
	 *	@return данные приложения.
	 */
	File getDataDir();

}
