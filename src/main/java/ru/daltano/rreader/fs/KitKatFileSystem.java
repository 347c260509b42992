/*
 * Maps book files to LibFile descriptors whose helper files live under the app's own data and
 * cache directories. Each book's directory name is an alias: URL-safe Base64 of a SHA-256 digest
 * over its absolute path and length. preOpen copies a position file left in the .rlib folder
 * beside the book into the new location, then deletes that folder's files for the book. service
 * deletes helper files whose directories no longer belong to any given link.
 */
package ru.daltano.rreader.fs;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.daltano.rreader.util.FileUtil;

/**
 * Файловая система уровня KitKat.
 */
public class KitKatFileSystem extends AbstractFileSystem {

	/** Возраст в днях для файлов позиции.*/
	public final static int DAY_AGE = 60;
	/** Оболочка для работы с SHA.*/
	private MessageDigest digest;
	/** Кодировка.*/
	private Charset charset = Charset.forName("utf-8");

	public  KitKatFileSystem(FileSystemContext context) {
		super(context);
		try {
			// Every getAlias call reuses this one digest instance.
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** Фильтр папок. */
	FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			// Accepts directories and also paths that are neither a file nor a directory, such as
			// ones that do not exist.
			return pathname.isDirectory() || !pathname.isFile();
		}
	};

	/** Фильтр файлов. */
	FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			// Accepts regular files and also any path that is not a directory.
			return pathname.isFile() || !pathname.isDirectory();
		}
	};

	@Override
	public LibFile getFile(File file) {
		LibFile result;
		String name = file.getName();
		// A path that is not a directory counts as a file even when it does not exist, so a stored
		// link to a missing book still yields helper paths.
		if (file.isFile() || !file.isDirectory())
		{
			String path = file.getPath();
			String ext = extractExt(file.getName());
			if (ext.equalsIgnoreCase(EXT_FB2_ZIP)) {
				// An fb2.zip inside a .rlib folder is mapped to the same name one level up, so the
				// alias is taken from the book's location. Example: /books/.rlib/a.fb2.zip becomes
				// /books/a.fb2.zip.
				boolean sub = path.substring(0, path.length() - file.getName().length() - 1).toLowerCase().endsWith(LIB_DIRECTORY);
				if (sub) {
					file = new File(file.getParentFile().getParentFile(), file.getName());
				}
			}
			boolean supported = isSupportedType(ext);
			boolean archive = isArchive(ext);
			// The alias includes the file length, so a book whose size changes gets new data and
			// cache directories.
			String alias = getAlias(file);
			File lib = getLibDirectory(alias);
			File cache = getCacheDirectory(alias);
			File direct = file;
			if (archive) {
				// Archives are unpacked into the book's data directory, so LibFile.getFile points
				// at the unpacked copy while viewFile stays the archive.
				direct = new File(lib, file.getName());
			}
			// lib receives the content, position and remarks files; cache receives the cache
			// files.
			result = new LibFile(file.getPath(), name, direct.getPath(), ext, archive, file.isHidden(), supported, lib, cache);
		}
		else
		{
			result = new LibFile(file.getPath(), name, file.getPath());
		}
		return result;
	}

	/**
	 * Папка данных для файла.
	 *
	 * @param alias
	 * @return
	 */
	private File getLibDirectory(String alias) {
		return new File(context.getDataDir(), alias);
	}

	/**
	 * Папка кэша для файла.
	 * @param alias
	 * @return
	 */
	private File getCacheDirectory(String alias) {
		return new File(context.getCacheDir(), alias);
	}

	/**
	 * Получение псевдонима файла по хешу пути и размера.
	 * @param file
	 * @return
	 */
	private String getAlias(File file) {
		String name = file.getAbsolutePath();
		try {
			// URL_SAFE avoids '/' and NO_WRAP avoids line breaks, so the alias is one valid
			// directory name. Example: "/sd/b.txt" of 100 bytes hashes "/sd/b.txt:100".
			return Base64.encodeToString(digest.digest((name + ":" + file.length()).getBytes("utf-8")), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void preOpen(LibFile file) throws FileSystemException {
		// The superclass creates the parent directories first, so the copy below has a target
		// directory.
		super.preOpen(file);

		/*Перенесем позицию из старой папки в новую*/
		File oldLib = new File(file.getViewFile().getParentFile(), LIB_DIRECTORY);
		File oldPosition = new File(oldLib, file.getPositionFile().getName());
		// Copies only when no new position exists, so it never overwrites a newer position.
		if (oldPosition.exists() && !file.getPositionFile().exists())
			try {
				FileUtil.copy(oldPosition, file.getPositionFile());
			} catch (IOException e) {
				throw new FileSystemException(e);
			}

		// Удалим старые файлы.
		final String name = file.getViewName();
		// Deletion runs only after a successful copy, because a failed copy throws first. Failed
		// deletes are ignored.
		File[] oldFiles = oldLib.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().startsWith(name);
			}
		});
		if (oldFiles != null) {
			for (File oldFile : oldFiles) {
				oldFile.delete();
			}
		}
	}

	/**
	 * Получить список файлов подходящих под фильтр.
	 * @param base - Папка.
	 * @param filter - Файл или не файл.
	 * @return
	 */
	private List<File> getFiles(File base, FileFilter filter) {
		File[] files = base.listFiles(filter);
		// listFiles returns null for a missing or unreadable directory, and that becomes an empty
		// list.
		return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
	}

	/**
	 * Удаление пустых папок.
	 * @param base - Папка.
	 */
	private void clearEmpties(File base) {
		// Looks one level deep only, and a directory that cannot be deleted is just logged.
		for (File directory : getFiles(base, directoryFilter)) {
			String[] files = directory.list();
			if ((files == null) || (files.length == 0)) {
				if (!directory.delete()) {
					Log.w("RusReader", "Can't delete folder: " + directory.getName());
				}
			}
		}
	}

	/**
	 * @param links - Список ссылок на файлы.
	 * @throws FileSystemException
	 */
	public void service(List<String> links) throws FileSystemException{

		List<LibFile> linkFiles = new ArrayList<LibFile>();
		for (String link : links) {
			// Blank links give null from getFile(String), and the loop below skips those.
			linkFiles.add(getFile(link));
		}

		Set<File> exist = new HashSet<File>();
		for (LibFile linkFile : linkFiles) {
			if (linkFile != null) {
				if (linkFile.getPositionFile() != null)
					exist.add(linkFile.getPositionFile().getParentFile());
				// Keeps both the data directory (parent of the position file) and the cache
				// directory of each linked book.
				exist.add(linkFile.getCacheFile(0).getParentFile());
			}
		}
		for (File directory : getFiles(context.getCacheDir(), directoryFilter)) {
			if (!exist.contains(directory)) {
				for (File file : getFiles(directory, fileFilter))
					if (!file.delete())
						Log.w("RusReader", "Can't delete file: " + file.getAbsolutePath());
			}
		}
		// In unreferenced data directories, files ending in "pos" and modified no more than
		// DAY_AGE whole days ago are kept. Example: 60 days 23 hours truncates to 60 and is kept,
		// while 61 days is deleted.
		for (File directory : getFiles(context.getDataDir(), directoryFilter)) {
			if (!exist.contains(directory)) {
				for (File file : getFiles(directory, fileFilter))
					if (!(file.getAbsolutePath().endsWith("pos") &&
						(file.getAbsolutePath().endsWith("pos") &&
							((System.currentTimeMillis() - file.lastModified()) / (1000L * 60 * 60 * 24) <= DAY_AGE))) &&
						(!file.delete()))
						Log.w("RusReader", "Can't delete file: " + file.getAbsolutePath());
			}
		}
		// Runs last, so directories emptied by the loops above are removed as well.
		clearEmpties(context.getCacheDir());
		clearEmpties(context.getDataDir());
	}

}
