package ru.daltano.rreader.fs;

import java.io.File;
import java.util.List;

/**
 * Implementations decide where the content, position, remarks and cache files of each book live.
 */
public interface IFileSystem {

	/** Поддерживаемые форматы файлов.*/
	final static String EXT_TXT = "txt";
	final static String EXT_FB2 = "fb2";
	/**
	 * A double extension: extractExt returns it whole for names ending in ".fb2.zip", in any case.
	 */
	final static String EXT_FB2_ZIP = "fb2.zip";

	/**
	 * Получение списка файлов в директории.
	 * @param directory - Путь к файлу папки.
	 * @return - Список файлов в папке.
	 */
	List<LibFile> getFileList(String directory);

	/**
	 * Получение списка файлов в директории.
	 * @param directory - Папка.
	 * @return - Список файлов в папке.
	 */
	List<LibFile> getFileList(LibFile directory);

	/**
	 * Получить фаил.
	 * @param file - Исходный фаил.
	 * @return Обработанный фаил.
	 */
	LibFile getFile(File file);

	/**
	 * Получение списка файлов из folder.
	 * @param dir - Объект File.
	 * @return - Список файлов.
	 */
	List<LibFile> getFileList(File dir);

	/**
	 * Получение файла по имени.
	 * @param name - Имя файла.
	 * @return - Файл.
	 */
	LibFile getFile(String name);

	/**
	 * Очистка служебных файлов.
	 * @param file
	 * @param onlyCache
	 * @throws FileSystemException
	 */
	void clear(LibFile file, boolean onlyCache) throws FileSystemException;

	/**
	 * Подготовка файла перед открытием.
	 *
	 * @param file
	 * @throws FileSystemException
	 */
	void preOpen(LibFile file) throws FileSystemException;

	/**
	 * Очистка служебных данных файлов, не входящих в список ссылок.
	 * @param links
	 * @throws FileSystemException
	 */
	void service(List<String> links) throws FileSystemException;

}
