package ru.daltano.rreader.fs;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import ru.daltano.rreader.util.Util;

/**
 * Абстрактная файловая система.
 */
public abstract class AbstractFileSystem implements IFileSystem {

	/** Разширение архива zip.*/
	private static final String EXT_ZIP = "zip";
	/** Имя папки для хранения вспомогательных файлов. */
	public static final String LIB_DIRECTORY = ".rlib";
	/** Поддерживаемые типы файлов.*/
	private static Set<String> supportedTypes = Util.set(new String[]{EXT_TXT, EXT_FB2, EXT_FB2_ZIP});

	protected final FileSystemContext context;

	protected AbstractFileSystem(FileSystemContext context) {
		this.context = context;
	}

	@Override
	public List<LibFile> getFileList(String directory) {
		return getFileList(new File(directory));
	}

	@Override
	public List<LibFile> getFileList(LibFile directory) {
		// A null directory gives an empty list.
		return (directory != null)
			? getFileList(new File(directory.getPath()))
			: Collections.<LibFile>emptyList();
	}

	/**
	 * Получение файла по имени.
	 * @param name - Имя файла.
	 * @return - Файл.
	 */
	public LibFile getFile(String name) {
		// A null or whitespace-only name gives null rather than a LibFile.
		if ((name == null) || (name.trim().length() == 0)) return null;
		return getFile(new File(name));
	}

	/**
	 * Получение списка файлов читалки из folder.
	 * @param dir - Имя папки.
	 * @return - Список файлов.
	 */
	public List<LibFile> getFileList(File dir) {
		List<LibFile> list = new ArrayList<LibFile>();
		// listFiles returns null for a non-directory or on an I/O error. The result is then an
		// empty list.
		File[] files = dir.listFiles();

		if (files != null) {
			for (File file : files) {
				// Entries that are neither a file nor a directory are skipped.
				if (file.isDirectory() || file.isFile()) {
					list.add(getFile(file));
				}
			}
		}
		return list;
	}

	/**
	 * Выделение расширения файла.
	 * @param name - Имя файла.
	 * @return - Расширение файла.
	 */
	protected String extractExt(String name) {
		// Scans from the end and stops at the first dot, unless the suffix so far is "zip". Then
		// it goes on to the next dot, so "Book.FB2.ZIP" gives "FB2.ZIP", "a.txt" gives "txt",
		// "a.zip" gives "zip" and "notes" gives an empty result.
		StringBuilder tmp = new StringBuilder();
		String ext = "";
		// Обработаем строку в обратную сторону.
		for (int i = name.length() - 1; i >= 0; i--) {
			char ch = name.charAt(i);
			if (ch == '.') {
				ext = new StringBuilder(tmp.toString()).reverse().toString();
				if (!ext.equalsIgnoreCase(EXT_ZIP)) {
					return ext;
				}
			}
			tmp.append(ch);
		}
		return ext;
	}

	/**
	 * Определение поддерживаемого типа файла.
	 * @param ext - Расширение файла.
	 * @return - Да/нет.
	 */
	protected boolean isSupportedType(String ext) {
		// The extension is lowercased before lookup, so "FB2" matches. ext must not be null.
		return supportedTypes.contains(ext.toLowerCase());
	}

	/**
	 * Проверка на архив.
	 * @param ext
	 * @return
	 */
	protected boolean isArchive(String ext) {
		// Only fb2.zip counts as an archive; a plain zip does not.
		return EXT_FB2_ZIP.equalsIgnoreCase(ext);
	}

	public Set<String> getSupportedTypes() {
		return supportedTypes;
	}

	/**
	 * Unless onlyCache is set, deletes the unpacked copy of an archive, the content file and the
	 * remarks file. The position file is never deleted here.
	 */
	public void clear(LibFile file, boolean onlyCache) throws FileSystemException {
		if (file == null) return;
		if (!onlyCache) {
			if (file.isArchive()) {
				clear(file.getFile());
			}
			clear(file.getContentFile());
			clear(file.getRemarksFile());
		}
		final File cf = file.getCacheFile(0);
		// Matches every file whose name starts with the width-0 cache name, so width variants such
		// as "x.cache720" are removed too.
		File[] caches = cf.getParentFile().listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && (pathname.getName().startsWith(cf.getName()));
			}
		});
		if (caches != null) {
			for (File cache : caches) {
				clear(cache);
			}
		}
	}

	private void clear(File file) throws FileSystemException {
		// Missing files are ignored. Only a failed delete of an existing file throws.
		if ((file != null) && (file.exists()) && (!file.delete())) {
			throw new FileSystemException("Can't delete: " + file.getAbsolutePath());
		}
	}

	/**
	 * Проверка на существование родительской папки файла и её создание.
	 * @param file - Целевой файл.
	 * @throws FileSystemException - Ошибка при создании папки.
	 */
	protected void checkParent(File file) throws FileSystemException {
		File parent = file.getParentFile();
		// file must have a parent path.
		if (!parent.exists() && !parent.mkdirs())
			throw new FileSystemException("Can't create directory: " + parent.getAbsolutePath());
	}

	/**
	 * Распоковка файла.
	 * @param src - Архивированный файл.
	 * @param dst - Распакованный файл.
	 * @throws FileSystemException - При ошибке распаковки.
	 */
	protected void unpack(File src, File dst) throws FileSystemException {
		InputStream input = null;
		OutputStream output = null;
		ZipFile zf = null;
		try {
			// Открыть поток для чтения файла.
			zf = new ZipFile(src);
			// Only the first entry is extracted. An archive with no entries makes nextElement
			// throw NoSuchElementException, which is not wrapped.
			ZipEntry ze = (ZipEntry) zf.entries().nextElement();
			input = zf.getInputStream(ze);
			// Открыть поток для записи файла.
			output = new FileOutputStream(dst);
			// Скопировать файл.
			byte[] buf = new byte[64 * 1024];
			for (;;) {
				int rb = input.read(buf);
				if (rb == -1) {
					break;
				}
				output.write(buf, 0, rb);
			}
			output.flush();
		} catch (ZipException e) {
			dst.delete();
			throw new FileSystemException(e);
		} catch (IOException e) {
			dst.delete();
			throw new FileSystemException(e);
		} finally {
			// Close errors are swallowed so they do not replace an exception already thrown.
			if (input != null) {
				try { input.close(); } catch (IOException ignored) {}
			}
			if (output != null) {
				try { output.close(); } catch (IOException ignored) {}
			}
			if (zf != null) {
				try { zf.close(); } catch (IOException ignored) {}
			}
		}
	}

	/**
	 * Обработка файла перед открытием.
	 * @param file - Открываемый файл.
	 * @throws FileSystemException - При ошибке операций над файлом.
	 */
	public void preOpen(LibFile file) throws FileSystemException {
		// A null file does nothing. An archive is unpacked only when its unpacked copy does not
		// exist yet, so an existing copy is reused.
		if (file != null) {
			if (file.isArchive()) {
				File unpacked = file.getFile();
				if (!unpacked.exists()) {
					checkParent(unpacked);
					unpack(file.getViewFile(), unpacked);
				}
			}
			checkParent(file.getPositionFile());
			checkParent(file.getRemarksFile());
			checkParent(file.getContentFile());
		}
	}

}
