/*
 * Keeps each book's helper files in a .rlib folder beside the book, and uses that one folder for
 * content, position, remarks and cache files alike. getFile describes existing regular files fully
 * and treats every other path as a directory. service does nothing here, so helper files are never
 * pruned.
 */
package ru.daltano.rreader.fs;

import java.io.File;
import java.util.List;

public class StandardFileSystem extends AbstractFileSystem {

	public StandardFileSystem(FileSystemContext context) {
		super(context);
	}

	@Override
	public LibFile getFile(File file) {

		LibFile result;

		String name = file.getName();

		// Unlike the KitKat variant, a path that does not exist is treated as a directory.
		if (file.isFile())
		{
			String path = file.getPath();
			String ext = extractExt(file.getName());
			if (ext.equalsIgnoreCase(EXT_FB2_ZIP)) {
				boolean sub = path.substring(0, path.length() - file.getName().length() - 1).toLowerCase().endsWith(LIB_DIRECTORY);
				if (sub) {
					file = new File(file.getParentFile().getParentFile(), file.getName());
				}
			}
			boolean supported = isSupportedType(ext);
			boolean archive = isArchive(ext);
			File lib = getLibDirectory(file);
			File direct = file;
			if (archive) {
				direct = new File(lib, file.getName());
			}
			// lib is passed as both data and cache directory, so cache files sit beside the
			// content and position files.
			result = new LibFile(file.getPath(), name, direct.getPath(), ext, archive, file.isHidden(), supported, lib, lib);
		}
		else
		{
			result = new LibFile(file.getPath(), name, file.getPath());
		}
		return result;
	}

	@Override
	public void service(List<String> links) throws FileSystemException {
	}

	private File getLibDirectory(File file) {
		return new File(file.getParentFile(), LIB_DIRECTORY);
	}

}
