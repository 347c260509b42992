/*
 * Lets the user walk the directory tree through the application's IFileSystem and pick a book,
 * returning it to the caller as the RETURN_FILE extra with RESULT_OK. onCreate binds the views and
 * starts at browseToRoot. Every navigation path (list click, refresh, parent button) ends in
 * browseTo, which lists a directory through fill or hands a file to openFile, either directly or
 * after a confirmation dialog. The stack of paths and currentDirectory hold the shared navigation
 * state, and fill uses the stack's top to choose the initially selected row.
 */
package ru.daltano.rreader.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import ru.daltano.rreader.Archiver;
import ru.daltano.rreader.Constants;
import ru.daltano.rreader.R;
import ru.daltano.rreader.ReaderApp;
import ru.daltano.rreader.data.FileTextImage;
import ru.daltano.rreader.fs.FileSystemException;
import ru.daltano.rreader.fs.IFileSystem;
import ru.daltano.rreader.fs.LibFile;
import ru.daltano.rreader.util.ALogger;
import ru.daltano.rreader.util.Log;
import ru.daltano.rreader.util.Util;

public class FileBrowser extends OrientationActivity implements Constants {

	// UI
	@Bind(R.id.tvCurrent)
	private TextView current;
	private IFileSystem fs;
	@Bind
	private ListView lvFiles;
	@Bind
	private ImageButton btnRefresh;
	@Bind
	private ImageButton btnParent;
	private File currentDirectory;
	/**
	 * Navigation trail of paths. Its top is the last path entered, and fill selects that path's
	 * row when the listing contains it.
	 */
	Stack<String> stack;
	String _oldpath = "";
	/**
	 * Rows of the current listing, rebuilt in place by fill. The click listener reads them by
	 * position, so they must stay in the adapter's order.
	 */
	private List<FileTextImage> directoryEntries = new ArrayList<FileTextImage>();
	// archiver
	private Archiver arch = new Archiver(new ALogger());
	/**
	 * Keeps at most one decimal digit, so 4.768 prints as 4.8 and 3000.0 as 3000.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#0.#");
	public static final String EXT_TXT = ".txt";
	public static final String EXT_FB2 = ".fb2";
	public static final String EXT_FB2_ZIP = ".fb2.zip";
	/**
	 * Extensions, with a leading dot, that open without the confirmation dialog; the icons map
	 * below uses the same names without the dot.
	 */
	private Set<String> excludeConfirm = Util.set(new String[] { ".txt", ".fb2", ".fb2.zip" });
	private Map<String, Integer> icons = Util.mapOf("txt", R.drawable.if_txt,
			"fb2", R.drawable.if_book, "fb2.zip", R.drawable.if_book);

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Fetched before browseToRoot runs, because browseTo lists directories through it.
		fs = ((ReaderApp) getApplication()).getFs();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_browser);
		// Must follow setContentView so the @Bind fields are found in the inflated layout; the
		// listeners below would otherwise be set on null views.
		Binder.bind(this);

		lvFiles.setOnItemClickListener(fileClick);
		btnRefresh.setOnClickListener(refresh);
		btnParent.setOnClickListener(parent);

		browseToRoot();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	View.OnClickListener parent = new View.OnClickListener() {
		public void onClick(View v) {
			upOneLevel();
		}
	};
	View.OnClickListener refresh = new View.OnClickListener() {
		public void onClick(View v) {
			// Re-lists the directory currently shown, picking up files added or removed since.
			browseTo(currentDirectory);
		}
	};

	/**
	 * Browses to the directory of the current file, or to the base path if
	 * no file is open.
	 */
	private void browseToRoot() {

		// A fresh trail is started each time the browser resets to its starting directory.
		stack = new Stack<String>();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		LibFile currentFile = ((ReaderApp) getApplication()).getCurrentFile();
		File dirFile;
		if (currentFile == null) {
			dirFile = new File(settings.getString("basePath", Environment
					.getExternalStorageDirectory().getPath()));
		} else {
			dirFile = currentFile.getViewFile().getParentFile();
		}
		// A parent path ending in .rlib is treated as a container, and the listing starts one
		// level above it.
		if (dirFile.getAbsolutePath().endsWith(".rlib")) {
			dirFile = dirFile.getParentFile();
		}
		// tmp holds dirFile followed by its ancestors up to the root. Pushing from the
		// second-to-last index down to 0 puts them on the stack outermost first, then dirFile is
		// pushed again so it sits on top. For /sdcard/books this pushes /sdcard, /sdcard/books and
		// /sdcard/books.
		List<File> tmp = new ArrayList<File>();
		File p = dirFile;
		while (p != null) {
			tmp.add(p);
			p = p.getParentFile();
		}
		if (tmp.size() > 1) {
			for (int i = tmp.size() - 2; i > -1; i--) {
				stack.push(tmp.get(i).getPath());
			}
		}
		stack.push(dirFile.getAbsolutePath());
		browseTo(dirFile);
	}

	/**
	 * This function browses up one level according to the field:
	 * currentDirectory
	 */
	private void upOneLevel() {
		// At the root getParent is null and nothing happens. The stack is left unchanged, so its
		// top is still the directory just left, and fill selects that directory in the parent
		// listing.
		if (currentDirectory.getParent() != null)
			this.browseTo(currentDirectory.getParentFile());
	}

	private void setCurrent(String c) {
		current.setText(c);
	}

	/**
	 * Browses to the passed in directory, or offers to open the passed in
	 * file.
	 * 
	 * @param aDirectory
	 *            The directory to browse to or the file to open.
	 */
	private void browseTo(final File aDirectory) {

		// The header shows the path for a chosen file as well as for a directory.
		setCurrent(aDirectory.getAbsolutePath());

		if (aDirectory.isDirectory()) {
			// Only directories become currentDirectory, which fill uses to strip the path prefix
			// from row names.
			currentDirectory = aDirectory;
			fill(fs.getFileList(aDirectory));

		} else {
			final LibFile file = fs.getFile(aDirectory);

			// Known book formats open straight away; any other file asks first.
			if (isIgnoreConfirm(file)) {
				openFile(file);

			} else {
				DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						openFile(file);
					}
				};

				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					// Do nothing but close the dialog
					public void onClick(DialogInterface arg0, int arg1) {
					}
				};

				// Ask before opening the file
				AlertDialog dialog = createFileOpenDialog(
						getString(R.string.Confirm),
						getString(R.string.Load_file) + "\n"
								+ file.getViewName(), getString(R.string.Yes),
						okButtonListener, getString(R.string.No),
						cancelButtonListener);
				dialog.show();
			}
		}
	}

	private boolean isIgnoreConfirm(LibFile file) {
		// The view extension is lowercased and given a leading dot before the lookup, so a file
		// with extension TXT matches ".txt" and skips the dialog.
		return excludeConfirm.contains("." + file.getViewExt().toLowerCase());
	}

	private AlertDialog createFileOpenDialog(String title, String message,
			String positive_text, DialogInterface.OnClickListener positive_listener,
			String negative_text, DialogInterface.OnClickListener negative_listener) {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setPositiveButton(positive_text, positive_listener);
		adb.setNegativeButton(negative_text, negative_listener);
		return adb.create();
	}

	AdapterView.OnItemClickListener fileClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Positions map straight into directoryEntries because the adapter was built on that
			// same sorted list.
			final File clickedFile = new File(directoryEntries.get(position)
					.getPath());
			// A file removed since the listing was built is ignored. Otherwise its path is pushed
			// before browseTo, so after entering a directory and going back up, that directory
			// becomes the selected row.
			if (clickedFile.exists()) {
				stack.push(clickedFile.getPath());
				browseTo(clickedFile);
			}
		}
	};

	/**
	 * Archives get fs.preOpen first. If that fails, the error is logged and shown in a toast, yet
	 * the file is still returned with RESULT_OK. Only a null file cancels, and the activity
	 * finishes either way.
	 */
	private void openFile(LibFile aFile) {

		LibFile rFile = aFile;
		if (rFile != null && aFile.isArchive()) {
			try {
				fs.preOpen(rFile);
			} catch (FileSystemException e) {
				Log.e("RusReader", e);
				Toast.makeText(
						this,
						"Ошибка открытия архива " + aFile.getViewPath() + "\n"
								+ e.getLocalizedMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (rFile != null) {
			Intent intent = new Intent();
			intent.putExtra("RETURN_FILE", rFile);
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
		}

		finish();
	}

	private void fill(List<LibFile> files) {

		SharedPreferences sett = PreferenceManager
				.getDefaultSharedPreferences(this);
		// This local fs is the font size parsed from a string preference, and inside fill it hides
		// the IFileSystem field. A non-numeric value throws NumberFormatException.
		final int fs = Integer.parseInt(sett.getString("man.fontsize", "20"));
		// Rows are spaced by this many pixels above and below their content.
		final int margin = sett.getInt("man.margin", 5);

		// Cleared before refilling, since the adapter and the click listener read this same list.
		this.directoryEntries.clear();

		if (files != null) {
			for (LibFile currentFile : files) {
				// Hidden entries are skipped. Type 2 marks directories, 3 files whose extension
				// has an icon, and 99 anything else. The sort below orders rows by this number, so
				// directories come first and unknown files last.
				if (!currentFile.isHidden()) {
					int currentIcon = R.drawable.if_unk;
					int type = 99;
					if (currentFile.isDirectory()) {
						currentIcon = R.drawable.if_folder;
						type = 2;
					}

					String ssize = "";
					String sreaded = "";

					if (type == 2) {
						String[] directoryFiles = currentFile.getFile().list();
						// The count shown is the number of entries returned by list(). A null
						// or empty listing shows 0.
						sreaded = ""
								+ ((directoryFiles != null && directoryFiles.length > 0) ? directoryFiles.length
										: 0) + " " + getString(R.string.br_files);
					} else {
						String ext = currentFile.getViewExt().toLowerCase();
						// The icon map is looked up with the lowercased extension, without a dot.
						if (icons.containsKey(ext)) {
							type = 3;
							currentIcon = icons.get(ext);
						}
					}

					// Sizes up to 4096 bytes stay in bytes, larger ones go to kilobytes, and past
					// 1024 KB to megabytes: 5,000,000 bytes gives 4882.8 KB and then 4.8 MB.
					if (type == 3) {
						double ds = currentFile.length();
						String sp = getString(R.string.bbyte);
						if (ds > 4096) {
							ds = ds / 1024.0;
							sp = getString(R.string.kbyte);
							if (ds > 1024) {
								ds = ds / 1024.0;
								sp = getString(R.string.mbyte);
							}
						}
						ssize = decimalFormat.format(ds) + " " + sp;

						// The position file holds the reading offset on its first line; a
						// percentage is shown only when that file exists and parses.
						File flPos = currentFile.getPositionFile();

						if (flPos.exists()) {
							BufferedReader br = null;
							BufferedReader br2 = null;
							try {
								br = new BufferedReader(new FileReader(flPos));
								String line;
								if ((line = br.readLine()) != null) {
									long pos = Long.parseLong(line);
									// Without a usable cache file, the percentage is the offset
									// over the whole file length.
									long end = currentFile.length();

									Display display = getWindowManager()
											.getDefaultDisplay();

									// The cache is looked up under the display width first, then
									// the height, so a cache made in either orientation can supply
									// it.
									File cache = currentFile.getCacheFile(display
											.getWidth());
									if (!cache.exists()) {
										cache = currentFile.getCacheFile(display
												.getHeight());
									}
									// The cache file's 4th and 5th lines hold the start and end offsets of the text
									if (cache.exists()) {
										try {
											br2 = new BufferedReader(
													new FileReader(cache));
											br2.readLine();
											br2.readLine();
											br2.readLine();
											long tl = Long.parseLong(br2
													.readLine());
											end = Long.parseLong(br2
													.readLine())
													- tl;
											// Offsets are made relative to the text start: offset
											// 1500, start 500 and end 2500 give 1000 of 2000,
											// shown as 50%. If reading the cache fails before both
											// values parse, the whole-file figures stay.
											pos = pos - tl;
										} catch (Exception e) {
											// ignore
										}
									}

									// The division is on longs and the result is truncated. A zero
									// end throws ArithmeticException, which is caught below and
									// leaves the cell blank.
									sreaded = ((int) (pos * 100 / end)) + "%";
								}
							} catch (Exception e) {
								// ignore
							} finally {
								if (br != null)
									try {
										br.close();
									} catch (IOException e) {
									}
								if (br2 != null)
									try {
										br2.close();
									} catch (IOException e) {
									}
							}
						}
					}

					// Row text is the view path minus the current directory and its separator: in
					// /sdcard, /sdcard/book.txt yields book.txt. At the root the length is taken
					// as 0, so only the leading slash is cut.
					int currentPathStringLength = currentDirectory
							.getAbsolutePath().length();
					if (currentDirectory.getAbsolutePath().equals("/")) {
						currentPathStringLength = 0;
					}

					directoryEntries.add(new FileTextImage(currentFile
							.getViewPath(), currentFile.getViewPath()
							.substring(currentPathStringLength + 1),
							currentIcon, type, ssize, sreaded));
				}
			}
		}

		// Within a type, rows compare by display text with String.compareTo, which is
		// case-sensitive, so uppercase names sort before lowercase ones.
		Collections.sort(directoryEntries, new Comparator<FileTextImage>() {
			@Override
			public int compare(FileTextImage object1, FileTextImage object2) {
				int r = object1.getFileType() - object2.getFileType();
				if (r == 0) {
					r = object1.getText().compareTo(object2.getText());
				}
				return r;
			}
		});

		// The stack's top is peeked by popping it and pushing it back. Its row, if listed, becomes
		// the selection; otherwise the list starts at row 0.
		int pos = 0;
		String up = null;
		if (!stack.isEmpty()) {
			up = stack.pop();
		}
		if (up != null) {
			stack.push(up);
			for (int i = 0; i < directoryEntries.size(); i++) {
				if (directoryEntries.get(i).getPath().equals(up)) {
					pos = i;
					break;
				}
			}
		}
		ArrayAdapter<FileTextImage> ad = new ArrayAdapter<FileTextImage>(this,
				R.layout.filerow, directoryEntries) {
			public View getView(int position, View row, ViewGroup parent) {
				// Rows are recycled, so padding, text size, color and content are set on every
				// call rather than only when a row is inflated.
				if (row == null) {
					row = getLayoutInflater().inflate(R.layout.filerow, parent,
							false);
				}
				row.setPadding(row.getPaddingLeft(), margin, row.getPaddingRight(), margin);
				TextView label = (TextView) row.findViewById(R.id.rowText);
				label.setTextSize(fs);
				TextView size = (TextView) row.findViewById(R.id.size);
				size.setText(this.getItem(position).getSize());
				TextView readed = (TextView) row.findViewById(R.id.readed);
				readed.setText(this.getItem(position).getReaded());
				// The entry whose path equals _oldpath is drawn in blue, and every other entry in
				// white.
				if (this.getItem(position).getPath().equals(_oldpath)) {
					label.setTextColor(Color.BLUE);
				} else {
					label.setTextColor(Color.WHITE);
				}
				label.setText(this.getItem(position).getText());
				ImageView icon = (ImageView) row.findViewById(R.id.rowIcon);
				icon.setImageResource(this.getItem(position).getIcon());
				return row;
			}
		};

		lvFiles.setAdapter(ad);
		lvFiles.setSelection(pos);
	}

}
