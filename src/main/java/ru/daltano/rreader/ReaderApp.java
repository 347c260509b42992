/*
 * Application-wide reader state: the open file, read position, loaded text lines, table of
 * contents, remarks, search state, key and gesture bindings, and display settings. It also saves
 * that state to files under a data directory: a settings file, a key map, per-file position files,
 * per-width JSON caches and a JSON reading history. setFs must be called before setDataDir,
 * because setDataDir resolves the stored file path through the file system. setDataDir must run
 * before save, saveKeyMap or writeHistory can use their paths. finish() is the shutdown step; it
 * writes the position first and then the history entry built from that position.
 */
package ru.daltano.rreader;

import android.app.Application;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import ru.daltano.rreader.container.Container;
import ru.daltano.rreader.container.IContainer;
import ru.daltano.rreader.controller.MainController;
import ru.daltano.rreader.data.Actions;
import ru.daltano.rreader.data.Cache;
import ru.daltano.rreader.data.Dirs;
import ru.daltano.rreader.data.History;
import ru.daltano.rreader.data.HistoryLink;
import ru.daltano.rreader.data.KeyAction;
import ru.daltano.rreader.data.KeyTypes;
import ru.daltano.rreader.fs.FileSystemException;
import ru.daltano.rreader.fs.IFileSystem;
import ru.daltano.rreader.fs.LibFile;
import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.detector.FormatDetector;
import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.util.FileUtil;
import ru.daltano.rreader.util.IteratorFunction;
import ru.daltano.rreader.util.Log;
import ru.daltano.rreader.util.ThreadUtil;
import ru.daltano.rreader.util.Util;
import ru.daltano.rreader.util.Version;

public class ReaderApp extends Application implements Constants {

	/**
	 * writeHistory drops links whose index is greater than this value and clears their file-system
	 * data, so it caps how long the reading history gets.
	 */
	public static final int HISTORY_LIMIT = 40;
	/**
	 * Built lazily and only once, by getContainer.
	 */
	private IContainer container;

	public long getOldOffset() {
		return oldOffset;
	}

	public void setOldOffset(final long oldOffset) {
		this.oldOffset = oldOffset;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(final int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public boolean isProgress() {
		return progress;
	}

	/**
	 * Resets the counter so the next incProgress returns 1.
	 */
	public void startProgress() {
		progressCount = 0;
		progress = true;
	}

	public void stopProgress() {
		progress = false;
		progressCount = 0;
	}

	/**
	 * Cycles through 1, 2, 3, 0, then 1 again: after startProgress, four calls return 1, 2, 3, 0.
	 */
	public int incProgress() {
		progressCount++;
		if (progressCount == 4) {
			progressCount = 0;
		}
		return progressCount;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public synchronized void setBlocked(final boolean blocked) {
		this.blocked = blocked;
	}

	public String getTitleBook() {
		return titleBook;
	}

	public void setTitleBook(final String titleBook) {
		this.titleBook = titleBook;
	}

	public int getScreenState() {
		return screenState;
	}

	/**
	 * Unlike the other setters, this one saves the settings file at once.
	 */
	public void setScreenState(final int screenState) {
		this.screenState = screenState;
		save();
	}

	/**
	 * screenState holds a window flag value, and 0 means not fullscreen; setDataDir also falls
	 * back to 0 when the stored value won't parse.
	 */
	public boolean isFullscreen() {
		return screenState == WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(final int orientation) {
		this.orientation = orientation;
	}

	public List<TreeContentLink> getContent() {
		return content;
	}

	public void setContent(final List<TreeContentLink> content) {
		this.content = content;
	}

	public List<Remark> getRemarks() {
		return remarks;
	}

	public void setRemarks(final List<Remark> remarks) {
		this.remarks = remarks;
	}

	/**
	 * Linear scan that returns the first remark whose id matches, or null if none does; a null id
	 * throws NullPointerException, because equals is called on it.
	 */
	public Remark getRemark(final String id) {
		Remark r = null;
		for (final Remark remark : remarks) {
			if (id.equals(remark.getId())) {
				r = remark;
				break;
			}
		}
		return r;
	}

	public IFileSystem getFs() {
		return fs;
	}

	public void setFs(final IFileSystem fs) {
		this.fs = fs;
	}

	public String getDataDirPath() {
		return dataDir;
	}

	/**
	 * dataDir and the two file paths must be set before readKeyMap and loadLinks, since both build
	 * their paths from them. If the old SETTINGS_DIR still exists, settings are read from there
	 * and then moved to the data directory.
	 */
	public void setDataDir(final String dataDir) {
		this.dataDir = dataDir;
		final File dir = new File(SETTINGS_DIR);
		settingsFile = dataDir + "/" + "settings.dat";
		keymapFile = dataDir + "/" + "keymap.dat";
		readKeyMap();
		loadLinks();
		final boolean old = dir.exists();
		if (old) {
			opt = new File(SETTINGS_DIR, SETTINGS_FILE);
		} else {
			opt = new File(settingsFile);
		}
		if (!opt.exists()) {
			try {
				opt.createNewFile();
			} catch (final IOException e) {
				Log.e("RusReader", e);
			}
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(opt), "utf-8"), 8192);
			final String file = br.readLine();
			currentFile = fs.getFile(file);
			// the second line is not used
			br.readLine();
			final String _codepage = br.readLine();
			final String _cm = br.readLine();
			final String _fss = br.readLine();
			br.close();
			// A blank or missing codepage line leaves charset as it was, UTF-8 by default.
			if (_codepage != null && _codepage.trim().length() > 0) {
				charset = CharsetUtil.createCharset(_codepage);
			}
			// A missing line reaches here as null, and parseInt then throws; that case and any
			// non-numeric text fall back to 0.
			try {
				colorMode = Integer.parseInt(_cm);
			} catch (final Exception e) {
				colorMode = 0;
			}
			try {
				screenState = Integer.parseInt(_fss);
			} catch (final Exception e) {
				screenState = 0;
			}
			// Migration: the old file and its directory are deleted, opt is pointed at the new
			// path, and save rewrites the values just read there.
			if (old) {
				opt.delete();
				opt = new File(settingsFile);
				dir.delete();
				save();
			}
		} catch (final FileNotFoundException e) {
			Log.e("RusReader", e);
		} catch (final UnsupportedEncodingException e) {
			Log.e("RusReader", e);
		} catch (final IOException e) {
			Log.e("RusReader", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * The encoding is inverted: stored 0 means true, and setColorMode(false) stores 1.
	 */
	public boolean isColorMode() {
		return colorMode == 0;
	}

	public void setColorMode(final boolean colorMode) {
		this.colorMode = colorMode ? 0 : 1;
		save();
	}

	/**
	 * Toggles the colour mode, and setColorMode saves it at once.
	 */
	public void regime() {
		setColorMode(!isColorMode());
	}

	public List<KeyAction> getKeyActions() {
		return keyActions;
	}

	/**
	 * Gesture entries go to the gesture map and key entries to the key map. Other types are kept in the
	 * list but never looked up. A repeated value keeps the last action.
	 */
	public void setKeyActions(final List<KeyAction> keyActions) {
		// Both maps are rebuilt from scratch, so bindings from an earlier list don't carry over.
		this.keyActions = keyActions;
		gestures = new HashMap<Integer, Integer>();
		keys = new HashMap<Integer, Integer>();
		for (final KeyAction ka : keyActions) {
			if (ka.getType() == KeyTypes.KT_GESTURE) {
				gestures.put(ka.getValue(), ka.getAction());
			}
			if (ka.getType() == KeyTypes.KT_KEY) {
				keys.put(ka.getValue(), ka.getAction());
			}
		}
	}

	/**
	 * Returns 0 when no binding exists or when setKeyActions hasn't run yet and the map is still
	 * null.
	 */
	public int getActionByGest(final int val) {
		Integer r = null;
		if (gestures != null) {
			r = gestures.get(val);
		}
		return r == null ? 0 : r;
	}

	public int getActionByKey(final int val) {
		Integer r = null;
		if (keys != null) {
			r = keys.get(val);
		}
		return r == null ? 0 : r;
	}

	/**
	 * Writes one "type,value,action" line per binding, the format readKeyMap parses back;
	 * keymapFile must already be set by setDataDir.
	 */
	public void saveKeyMap() {
		BufferedWriter bw = null;
		try {
			final File kfl = new File(keymapFile);
			kfl.createNewFile();
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(kfl), "utf-8"), 512);
			for (final KeyAction ka : keyActions) {
				bw.write(ka.getType() + "," + ka.getValue() + "," + ka.getAction());
				bw.newLine();
			}
			bw.flush();
			bw.close();
		} catch (final UnsupportedEncodingException e) {
			Log.e("RusReader", e);
		} catch (final FileNotFoundException e) {
			Log.e("RusReader", e);
		} catch (final IOException e) {
			Log.e("RusReader", e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * Lines that don't split into exactly three fields, or whose fields aren't integers, are
	 * skipped without logging.
	 */
	public void readKeyMap() {
		final List<KeyAction> kas = new ArrayList<KeyAction>();
		final File kfl = new File(keymapFile);
		if (kfl.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(kfl), "utf-8"), 8192);
				while (true) {
					final String line = br.readLine();
					if (line == null) {
						break;
					}
					final String[] data = line.split(",");
					if (data.length == 3) {
						try {
							final KeyAction ka = new KeyAction();
							ka.setType(Integer.parseInt(data[0]));
							ka.setValue(Integer.parseInt(data[1]));
							ka.setAction(Integer.parseInt(data[2]));
							kas.add(ka);
						} catch (final Exception e) {
						}
					}
				}
				br.close();
			} catch (final FileNotFoundException e) {
				Log.e("RusReader", e);
			} catch (final UnsupportedEncodingException e) {
				Log.e("RusReader", e);
			} catch (final IOException e) {
				Log.e("RusReader", e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (final IOException e) {
					}
				}
			}
		}
		// With fewer than four parsed bindings, the eight defaults are appended to whatever was
		// parsed rather than replacing it. For example, two stored bindings plus the defaults give
		// ten entries, and if one of the two uses the DPAD_DOWN key, the later default wins in
		// setKeyActions.
		if (kas.size() < 4) {
			final KeyAction ka = new KeyAction();
			ka.setType(KeyTypes.KT_GESTURE);
			ka.setValue(Dirs.DIR_DOWN);
			ka.setAction(Actions.ACTION_NEXT_PAGE);
			kas.add(ka);
			final KeyAction ka1 = new KeyAction();
			ka1.setType(KeyTypes.KT_GESTURE);
			ka1.setValue(Dirs.DIR_UP);
			ka1.setAction(Actions.ACTION_PREV_PAGE);
			kas.add(ka1);
			final KeyAction ka2 = new KeyAction();
			ka2.setType(KeyTypes.KT_GESTURE);
			ka2.setValue(Dirs.DIR_LEFT);
			ka2.setAction(Actions.ACTION_PREV_FILE);
			kas.add(ka2);
			final KeyAction ka3 = new KeyAction();
			ka3.setType(KeyTypes.KT_GESTURE);
			ka3.setValue(Dirs.DIR_RIGHT);
			ka3.setAction(Actions.ACTION_NEXT_FILE);
			kas.add(ka3);
			final KeyAction ka4 = new KeyAction();
			ka4.setType(KeyTypes.KT_KEY);
			ka4.setValue(KeyEvent.KEYCODE_DPAD_DOWN);
			ka4.setAction(Actions.ACTION_NEXT_PAGE);
			kas.add(ka4);
			final KeyAction ka5 = new KeyAction();
			ka5.setType(KeyTypes.KT_KEY);
			ka5.setValue(KeyEvent.KEYCODE_DPAD_UP);
			ka5.setAction(Actions.ACTION_PREV_PAGE);
			kas.add(ka5);
			final KeyAction ka6 = new KeyAction();
			ka6.setType(KeyTypes.KT_KEY);
			ka6.setValue(KeyEvent.KEYCODE_VOLUME_DOWN);
			ka6.setAction(Actions.ACTION_NEXT_PAGE);
			kas.add(ka6);
			final KeyAction ka7 = new KeyAction();
			ka7.setType(KeyTypes.KT_KEY);
			ka7.setValue(KeyEvent.KEYCODE_VOLUME_UP);
			ka7.setAction(Actions.ACTION_PREV_PAGE);
			kas.add(ka7);
		}
		setKeyActions(kas);
	}

	/**
	 * Returns the same value as getPosition.
	 */
	public long getPositionForInfo() {
		return position;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(final long position) {
		this.position = position;
	}

	public int getCurrentLine() {
		return currentLine;
	}

	public void setCurrentLine(final int currentLine) {
		this.currentLine = currentLine;
	}

	/**
	 * Read-once: returns the pending command and resets it to -1. After setCommand(5), the first
	 * call returns 5 and the next returns -1.
	 */
	public int getCommand() {
		final int c = command;
		command = -1;
		return c;
	}

	public void setCommand(final int command) {
		this.command = command;
	}

	public int getCommandExtend() {
		return commandExtend;
	}

	public void setCommandExtend(final int commandExtend) {
		this.commandExtend = commandExtend;
	}

	public boolean isSearchMode() {
		return searchMode;
	}

	public void setSearchMode(final boolean searchMode) {
		this.searchMode = searchMode;
	}

	public Set<Integer> getSearchLines() {
		return searchLines;
	}

	public void setSearchLines(final Set<Integer> searchLines) {
		this.searchLines = searchLines;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(final String searchText) {
		this.searchText = searchText;
	}

	/**
	 * Position goes first, then history; writeHistory records the current position and its
	 * percentage in the new link.
	 */
	public void finish() {
		writePosition();
		writeHistory();
	}

	/**
	 * Returns the charset's canonical name, which may differ from the string passed to
	 * setCodepage.
	 */
	public String getCodepage() {
		return charset.name();
	}

	public void setCodepage(final String codepage) {
		charset = CharsetUtil.createCharset(codepage);
	}

	public Charset getCharset() {
		return charset;
	}

	private void save() {
		BufferedWriter bw = null;
		try {
			if (opt == null) {
				opt = new File(settingsFile);
			}
			opt.createNewFile();
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(opt), "utf-8"), 512);
			bw.write(currentFile != null ? currentFile.getViewPath() : "");
			bw.newLine();
			bw.write("");
			bw.newLine();
			bw.write("");
			bw.newLine();
			bw.write(String.valueOf(colorMode));
			bw.newLine();
			bw.write(String.valueOf(screenState));
			bw.newLine();
			bw.flush();
			bw.close();
		} catch (final UnsupportedEncodingException e) {
			Log.e("RusReader", e);
		} catch (final FileNotFoundException e) {
			Log.e("RusReader", e);
		} catch (final IOException e) {
			Log.e("RusReader", e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	public boolean isChangeFont() {
		return true;
	}

	public LibFile getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(final LibFile currentFile) {
		this.currentFile = currentFile;
		Log.i("currentFile = " + currentFile);
		save();
	}

	/**
	 * The per-file position file takes precedence; readPosition returns -1 when that file is
	 * missing, blank or unreadable. The history links are then searched, matching the path
	 * directly or with "/mnt" prefixed. For example, a link "/sdcard/a.txt" matches the view path
	 * "/mnt/sdcard/a.txt". With no match, the result is 0.
	 */
	public long getStoredPos(final LibFile filename) {
		if (filename != null) {
			final long readPosition = readPosition(filename);
			if (readPosition == -1) {
				for (final HistoryLink lnk : links) {
					if (filename.getViewPath().equals(lnk.getFilename()) || filename.getViewPath().equals("/mnt" + lnk.getFilename())) {
						return lnk.getPosition();
					}
				}
				return 0;
			}
			return readPosition;
		}
		return 0;
	}

	public List<HistoryLink> getLinks() {
		return links;
	}

	public void setLinks(final List<HistoryLink> links) {
		this.links = links;
	}

	public String getCachedFormat() {
		return cachedFormat;
	}

	public long getCachedOffset() {
		return cachedOffset;
	}

	public int getCachedLine() {
		return cachedLine;
	}

	/**
	 * The flag is inverted before it reaches fs.clear.
	 */
	public void invalidateCache(final boolean deleteContent) throws FileSystemException {
		if (currentFile != null) {
			getFs().clear(currentFile, !deleteContent);
		}
	}

	/**
	 * Copies every cached field into the live state, replacing charset and text as well; when no
	 * cache exists, nothing changes and false is returned.
	 */
	public boolean readCache(final int width) {
		Log.i("readCache w=" + width);
		boolean r = false;
		final Cache cache = loadCache(width);
		if (cache != null) {
			cachedFormat = cache.getFormat();
			cachedOffset = cache.getOffset();
			cachedLine = cache.getCurrentLine();
			topLimit = cache.getBodyBegin();
			bottomLimit = cache.getBodyEnd();
			charset = CharsetUtil.createCharset(cache.getCharset());
			text = cache.getText();
			r = true;
		}
		return r;
	}

	/**
	 * Needs a non-null currentFile. A read or parse error is logged and yields null, the same as a
	 * missing cache file.
	 */
	public Cache loadCache(final int width) {
		final File fl = currentFile.getCacheFile(width);
		if (fl.exists()) {
			try {
				return FileUtil.readJson(fl, Cache.class);
			} catch (final Exception e) {
				Log.e("RusReader", e);
			}
		}
		return null;
	}

	/**
	 * Does nothing without a current file or when its length is 0. The Cache object is filled from
	 * the current fields on the calling thread, and only the JSON write is handed to
	 * ThreadUtil.run. A directory that can't be created throws IOException, while a failed write
	 * is only logged.
	 */
	public void writeCache(final int width, final long offset) throws IOException {
		if (currentFile != null && currentFile.length() != 0) {
			Log.i("writeCache " + width);
			final File fl = currentFile.getCacheFile(width);
			if (!fl.getParentFile().exists() && !fl.getParentFile().mkdirs()) {
				throw new IOException("Can't create directory: " + fl.getParentFile().getAbsolutePath());
			}
			final Cache cache = new Cache();
			cache.setText(text);
			cache.setBodyBegin(topLimit);
			cache.setBodyEnd(bottomLimit);
			cache.setCharset(charset.name());
			cache.setCurrentLine(currentLine);
			// The format is the detector's class name, or the literal text "null" when no detector
			// is set.
			cache.setFormat(detector != null ? detector.getClass().getName() : "null");
			cache.setOffset(offset);
			ThreadUtil.run(new Runnable() {

				public void run() {
					final long t = System.currentTimeMillis();
					try {
						FileUtil.writeJson(fl, cache);
					} catch (final Exception e) {
						Log.e("RusReader", e);
					}
					Log.i(String.format("Write cache %s ms", System.currentTimeMillis() - t));
				}
			});
		}
	}

	/**
	 * Any failure, including a missing file or non-numeric text, gives -1, the sentinel
	 * getStoredPos checks for.
	 */
	public long readPosition(final LibFile filename) {
		final File fl = filename.getPositionFile();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fl), "utf-8"));
			final String line = br.readLine();
			if (line != null && line.trim().length() > 0) {
				return Long.parseLong(line);
			} else {
				return -1;
			}
		} catch (final Exception e) {
			return -1;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the position as decimal text followed by a newline; write errors are ignored without
	 * logging.
	 */
	public void writePosition() {
		if (currentFile != null) {
			Log.i("Write position " + position + ": " + currentFile);
			final File fl = currentFile.getPositionFile();
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fl), "utf-8"));
				bw.write(position + "");
				bw.newLine();
				bw.flush();
			} catch (final Exception e) {
			} finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (final IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Percentage of the body range from topLimit to bottomLimit, with fileLen as the end when
	 * bottomLimit isn't positive. For example, top 100, bottom 1100 and position 600 give
	 * 500*100/1000 = 50. When the end equals topLimit, the double division yields Infinity or NaN
	 * instead of throwing.
	 */
	public double getPositionPercent() {
		final double d = bottomLimit > 0 ? bottomLimit : fileLen;
		return (position - topLimit) * 100 / (d - topLimit);
	}

	/**
	 * Existing entries for the same path (compared without case) and entries with a null filename
	 * are removed first, so the file appears once, at the front. The title is the last path
	 * segment: "/sdcard/books/a.txt" gives "a.txt".
	 */
	public void writeHistory() {
		if (currentFile != null) {
			try {
				Util.iterate(links, new IteratorFunction<HistoryLink>() {

					public void call(final HistoryLink item, final Iterator<HistoryLink> iterator) {
						if (currentFile.getViewPath().equalsIgnoreCase(item.getFilename())
								|| item.getFilename() == null) {
							iterator.remove();
						}
					}
				});
				final String[] nms = currentFile.getViewPath().split("/");
				final String title = nms[nms.length - 1];
				final HistoryLink newLink = new HistoryLink(title, currentFile.getViewPath(), position, fileLen,
						getPositionPercent(), new Date());
				links.add(0, newLink);
				Util.iterate(links, new IteratorFunction<HistoryLink>() {

					public void call(final HistoryLink item, final Iterator<HistoryLink> iterator) {
						// indexOf is evaluated while the list is being modified, so each position
						// is taken after any earlier removals in this pass.
						if (links.indexOf(item) > HISTORY_LIMIT) {
							iterator.remove();
							try {
								getFs().clear(getFs().getFile(item.getFilename()), false);
							} catch (final FileSystemException e) {
								Log.e("RusReader", e);
							}
						}
					}
				});
				// Gathers the filenames still in history and passes them to fs.service.
				final List<String> actual = new ArrayList<String>();
				Util.iterate(links, new IteratorFunction<HistoryLink>() {

					public void call(final HistoryLink item, final Iterator<HistoryLink> iterator) {
						actual.add(item.getFilename());
					}
				});
				getFs().service(actual);
				final History history = new History();
				history.setLinks(links);
				// The whole list is rewritten as links.json, the file loadLinks reads first.
				final File file = new File(dataDir + "/" + LINKS_FILE);
				FileUtil.writeJson(file, history);
			} catch (final JSONException je) {
				Log.e("RusReader", je);
			} catch (final IOException e) {
				Log.e("RusReader", e);
			}
		}
	}

	/**
	 * links.json takes precedence. Only when it is absent is the line-based links.dat migrated,
	 * and the old file is deleted afterwards, so the migration runs once.
	 */
	private void loadLinks() {
		final File file = new File(dataDir + "/" + LINKS_FILE);
		if (file.exists()) {
			try {
				final History history = FileUtil.readJson(file, History.class);
				links = history.getLinks();
			} catch (final IOException e) {
				Log.e("RusReader", e);
			} catch (final JSONException e) {
				Log.e("RusReader", e);
			}
		} else {
			final File old = new File(dataDir + "/" + LINKS_FILE_OLD);
			if (old.exists()) {
				loadLinksOld();
				for (final HistoryLink link : links) {
					link.setPositionPercent(link.getPosition() * 100.0 / link.getLength());
				}
				old.delete();
			}
		}
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(final Version version) {
		this.version = version;
	}

	/**
	 * The old format repeats groups of three lines: title, position and file path. cnt steps 0, 1,
	 * 2 and is then set to -1, so the increment brings it back to 0. A group is added only when
	 * its file still exists, and its length and percentage are taken from that file. Any parse
	 * error stops reading but keeps the groups already added.
	 */
	private void loadLinksOld() {
		final File flinks = new File(dataDir + "/" + LINKS_FILE_OLD);
		if (flinks.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(flinks), "utf-8"), 8192);
				int cnt = 0;
				HistoryLink lnk = null;
				while (true) {
					try {
						final String line = br.readLine();
						if (line == null) {
							break;
						}
						if (cnt == 0) {
							lnk = new HistoryLink(line, "", 0, 0, 0, null);
						}
						if (cnt == 1) {
							lnk.setPosition(Long.parseLong(line));
						}
						if (cnt == 2) {
							lnk.setFilename(line);
							cnt = -1;
							final File fl = new File(line);
							if (fl.exists()) {
								lnk.setLength(fl.length());
								lnk.setPositionPercent(lnk.getPosition() * 100.0 / lnk.getLength());
								links.add(lnk);
							}
						}
						cnt++;
					} catch (final Exception e) {
						break;
					}
				}
				br.close();
			} catch (final FileNotFoundException e) {
				Log.e("RusReader", e);
			} catch (final UnsupportedEncodingException e) {
				Log.e("RusReader", e);
			} catch (final IOException e) {
				Log.e("RusReader", e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (final IOException e) {
					}
				}
			}
		}
	}

	public List<Line> getText() {
		return text;
	}

	public void setText(final List<Line> text) {
		this.text = text;
	}

	public long getBottomLimit() {
		return bottomLimit;
	}

	public void setBottomLimit(final long bottomLimit) {
		Log.i("BottomLimit2 = " + bottomLimit);
		this.bottomLimit = bottomLimit;
	}

	public long getFileLen() {
		return fileLen;
	}

	public void setFileLen(final long fileLen) {
		this.fileLen = fileLen;
	}

	public long getTopLimit() {
		return topLimit;
	}

	public void setTopLimit(final long topLimit) {
		this.topLimit = topLimit;
	}

	public FormatDetector getDetector() {
		return detector;
	}

	public void setDetector(final FormatDetector detector) {
		this.detector = detector;
	}

	public int getLightRegulatorWidth() {
		return lightRegulatorWidth;
	}

	public void setLightRegulatorWidth(final int lightRegulatorWidth) {
		this.lightRegulatorWidth = lightRegulatorWidth;
	}

	public boolean isLightRegulator() {
		return lightRegulator;
	}

	public void setLightRegulator(final boolean lightRegulator) {
		this.lightRegulator = lightRegulator;
	}

	public boolean isMenuBarHighlight() {
		return menuBarHighlight;
	}

	public void setMenuBarHighlight(final boolean menuBarHighlight) {
		this.menuBarHighlight = menuBarHighlight;
	}

	public boolean isMenuBar() {
		return menuBar;
	}

	public void setMenuBar(final boolean menuBar) {
		this.menuBar = menuBar;
		menuBarHighlight = menuBar;
	}

	/**
	 * True for both a null list and an empty one.
	 */
	public boolean isTextEmpty() {
		return text == null || text.size() == 0;
	}

	/**
	 * The first call builds the container with MainController registered, and later calls reuse
	 * it.
	 */
	public IContainer getContainer() {
		if (container == null) {
			final Container c = new Container(this);
			c.register(MainController.class);
			c.build();
			container = c;
		}
		return container;
	}

	long position = 0;
	List<HistoryLink> links = new ArrayList<HistoryLink>();
	List<Line> text = new ArrayList<Line>();
	List<KeyAction> keyActions;
	private int orientation = 0;
	private String titleBook = null;
	private boolean blocked = false;
	private int screenState = 0;
	private int progressCount = 0;
	private boolean progress = false;
	private long oldOffset = 0;
	private int batteryLevel;
	private Version version;
	private IFileSystem fs;
	private LibFile currentFile;
	private String dataDir = "";
	private int colorMode = 0;
	/**
	 * -1 means no command is pending; getCommand resets it to that value.
	 */
	private int command = -1;
	private int commandExtend = 0;
	private int currentLine = 0;
	private String searchText = "";
	private boolean searchMode = false;
	private Set<Integer> searchLines = null;
	private Map<Integer, Integer> gestures;
	private Map<Integer, Integer> keys;
	private long cachedOffset = 0;
	private int cachedLine = 0;
	private String cachedFormat = "";
	/**
	 * Starts at 1 so getPositionPercent has a non-zero divisor before a real length is set, as
	 * long as topLimit stays 0.
	 */
	private long fileLen = 1;
	private long topLimit = 0;
	/**
	 * Stays 0 until it is set or read from a cache, and getPositionPercent then uses fileLen
	 * instead.
	 */
	private long bottomLimit;
	private FormatDetector detector = null;
	private int lightRegulatorWidth = 0;
	private boolean lightRegulator = false;
	private List<TreeContentLink> content = new ArrayList<TreeContentLink>();
	private List<Remark> remarks = new ArrayList<Remark>();
	private LibFile previousFile;
	private boolean menuBarHighlight;
	private boolean menuBar;
	/**
	 * Replaced by a codepage in the settings, by readCache or by setCodepage.
	 */
	private Charset charset = Charset.forName("UTF-8");
	String settingsFile;
	String keymapFile;
	/**
	 * The settings file being read or written; it points at the old location only until setDataDir
	 * migrates it.
	 */
	File opt;
	/**
	 * Old settings location; setDataDir checks whether it exists and migrates it.
	 */
	static String SETTINGS_DIR = "/sdcard/.rusreader/";
	static final String SETTINGS_FILE = "settings.dat";
	/**
	 * Line-based history file, read only when links.json is absent.
	 */
	static final String LINKS_FILE_OLD = "links.dat";
	static final String LINKS_FILE = "links.json";

}
