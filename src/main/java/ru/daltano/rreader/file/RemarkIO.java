package ru.daltano.rreader.file;

import java.io.File;
import java.util.Collections;
import java.util.List;

import ru.daltano.rreader.ReaderApp;
import ru.daltano.rreader.fs.LibFile;
import ru.daltano.rreader.loader.Logger;
import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.util.FileUtil;
import ru.daltano.rreader.util.Log;

/**
 * Loads and saves the remarks of a LibFile through a Remarks JSON wrapper.
 */
public class RemarkIO {

	private ReaderApp app;

	public RemarkIO(ReaderApp app, Logger log) {
		this.app = app;
	}

	/**
	 * Загрузка замечаний из файла в память.
	 * @param newfile
	 */
	public void init(LibFile newfile) {
		// An empty list is set first, so a failed read leaves no remarks from the previous book.
		app.setRemarks(Collections.<Remark>emptyList());
		List<Remark> remarks = read(newfile);
		// read turns any failure, including a missing file, into an empty list. This branch is
		// taken only when the parsed root yields null.
		if (remarks == null) {
			Log.i("remarks not found");
		} else {
			Log.i("remarks load");
			app.setRemarks(remarks);
		}
	}

	/**
	 * Чтение замечаний из файла.
	 * @param newfile - Имя файла.
	 * @return - Список замечаний.
	 */
	private List<Remark> read(LibFile newfile) {
		// Файл замечаний.
		File file = newfile.getRemarksFile();
		// Чтение замечаний из файла.
		List<Remark> remarks;
		// Every exception, not just I/O errors, ends in an empty list rather than null.
		try {
			Remarks root = FileUtil.readJson(file, Remarks.class);
			remarks = root.getRemarks();
		} catch (Exception e) {
			// Запишем ошибку в лог.
			Log.e("RusReader", e.getLocalizedMessage());
			remarks = Collections.emptyList();
		}
		return remarks;
	}

	/**
	 * Запись замечаний в файл.
	 * @param remarks - замечания.
	 * @param newfile - Имя файла для записи.
	 */
	public void write(List<Remark> remarks, LibFile newfile) {
		// Файл для записи.
		File file = newfile.getRemarksFile();
		// Errors are only logged, and the caller is not told.
		try {
			Remarks root = new Remarks();
			root.setRemarks(remarks);
			FileUtil.writeJson(file, root);
		} catch (Exception e) {
			Log.e("RusReader", e.getLocalizedMessage());
		}
	}

}
