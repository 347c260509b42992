/*
 * Loads and saves a book's table of contents as JSON through FileUtil, at the content file path
 * that the LibFile supplies. contentInit first clears the app's content. It then installs the
 * stored links and bottom limit, or asks the format detector to rebuild the contents when no
 * stored file could be read. writeContent stamps the current format version before writing, and
 * read or write errors are only logged.
 */
package ru.daltano.rreader.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.daltano.rreader.ReaderApp;
import ru.daltano.rreader.fs.LibFile;
import ru.daltano.rreader.loader.Logger;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.detector.FormatDetector;
import ru.daltano.rreader.util.FileUtil;
import ru.daltano.rreader.util.Log;

public class ContentIO {

	private ReaderApp app;
	public static final int CONTENT_FILE_VERSION = 2;

	public ContentIO(ReaderApp application, Logger log) {
		this.app = application;
	}

	public void contentInit(FormatDetector detector, LibFile newfile) {
		// Clearing first means the app never keeps earlier links while the stored contents are
		// missing or still being filled.
		app.setContent(new ArrayList<TreeContentLink>());
		Content content = readContent(newfile);
		// A null here covers both a missing file and one that failed to read or parse, and either
		// case triggers a rebuild.
		if (null == content) {
			Log.i("startLoad content not found, start fill content");
			if (detector != null && newfile != null) {
				// Points the detector at this file's path and the app's charset before it starts
				// filling.
				detector.reinit(newfile.getPath(), app.getCharset());
				detector.startFillContent();
			}
		} else {
			Log.i("startLoad content found");
			app.setBottomLimit(content.getBottom());
			app.setContent(content.getLinks());
		}
	}

	/**
	 * Запись содержимого в файл.
	 * @param list
	 * @param newfile
	 * @param bottomLimit
	 */
	public void writeContent(List<TreeContentLink> list, LibFile newfile,
			Long bottomLimit) {
		File contentFile = newfile.getContentFile();
		// bottomLimit is unboxed to long here, so callers must not pass null.
		Content content = new Content(list, bottomLimit);
		content.setVersion(CONTENT_FILE_VERSION);//Запишем версию формата файла оглавления.
		try {
			FileUtil.writeJson(contentFile, content, "selected");
		} catch (IOException e) {
			Log.e("RusReader", e);
		} catch (JSONException e) {
			Log.e("RusReader", e);
		}
	}

	/**
	 * Чтение содержимого из файла.
	 * @param filename - Имя читаемого файла.
	 * @return - Содержимое оглавления файла.
	 */
	private Content readContent(LibFile filename) {
		File contentFile = filename.getContentFile();
		if (contentFile.exists()) {
			try {
				return FileUtil.readJson(contentFile, Content.class);
			} catch (IOException e) {
				Log.e("RusReader", e);
			} catch (JSONException e) {
				Log.e("RusReader", e);
			}
		}
		// Reached when the file is absent or when reading it threw.
		return null;
	}

}
