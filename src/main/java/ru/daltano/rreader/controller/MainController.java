/*
 * Holds the laid-out lines and the reading position for the book being read, and acts as the
 * callback for format detection and parsing. The constructor builds an FB2 detector and a
 * plain-text detector, gives each its parser, and passes this object to all of them. openFile
 * hands its work to ThreadUtil. That work finds the stored position, loads the line cache for the
 * current width and, when a cached line reaches the position, installs that text and position and
 * asks the activity to repaint. Otherwise it reads the start of the file for charset detection.
 * setApplication must come before openFile.
 */
package ru.daltano.rreader.controller;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import ru.daltano.rreader.ReaderApp;
import ru.daltano.rreader.StartReader;
import ru.daltano.rreader.container.IApplicationAware;
import ru.daltano.rreader.container.IContainer;
import ru.daltano.rreader.data.Cache;
import ru.daltano.rreader.fs.IFileSystem;
import ru.daltano.rreader.fs.LibFile;
import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.Logger;
import ru.daltano.rreader.loader.ParserCallback;
import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.detector.DetectorCallback;
import ru.daltano.rreader.loader.detector.FB2Detector;
import ru.daltano.rreader.loader.detector.FormatDetector;
import ru.daltano.rreader.loader.detector.TxtDetector;
import ru.daltano.rreader.loader.fb2.FB2Parser2;
import ru.daltano.rreader.loader.text.TextParser;
import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.util.ALogger;
import ru.daltano.rreader.util.FileUtil;
import ru.daltano.rreader.util.ThreadUtil;

public class MainController implements IController, IApplicationAware,
		DetectorCallback, ParserCallback {
	private ReaderApp application;
	private StartReader activity;
	/**
	 * A line's absolute position is its own position plus offset. Both values are set from the
	 * cache when a file opens.
	 */
	private long position = 0;
	private long offset = 0;
	private List<Line> text = new ArrayList<Line>();
	/**
	 * Index into text of the current line, taken from the cache scan.
	 */
	private int currentLine = 0;
	private int currentWidth;
	
	private IContainer container;
	private FormatDetector detector;
	private final List<FormatDetector> detectors;
	private Logger log = new ALogger();

	public MainController(IContainer container) {
		this.container = container;
		// The FB2 detector is added first, then plain text. Both report back to this controller.
		detectors = new ArrayList<FormatDetector>();
		FB2Detector fb2det = new FB2Detector(this, log);
		fb2det.setParser(new FB2Parser2(this, log));
		detectors.add(fb2det);
		TxtDetector txtdet = new TxtDetector(this);
		txtdet.setParser(new TextParser(this, log));
		detectors.add(txtdet);
	}

	public int getCurrentWidth() {
		return currentWidth;
	}

	public void setCurrentWidth(int currentWidth) {
		this.currentWidth = currentWidth;
	}

	public List<Line> getText() {
		return text;
	}

	public int getCurrentLine() {
		return currentLine;
	}

	public void setCurrentLine(int currentLine) {
		this.currentLine = currentLine;
	}

	public void openFile(final LibFile file) {
		// A stored value of -1 means there is no saved position, so reading starts at 0.
		long position = application.getStoredPos(file);
		if (position == -1) {
			position = 0;
		}
		final long finalPosition = position;
		ThreadUtil.run(new Runnable() {
			@Override
			public void run() {
				try {
					IFileSystem fs = application.getFs();
					fs.preOpen(file);

					boolean found = false;
					int i = 0;

					long offset = 0;
					long calculatedPosition = finalPosition;

					// The width used is whatever setCurrentWidth last stored when the task runs.
					Cache cache = application.loadCache(getCurrentWidth());

					if (cache != null && cache.getText().size() > 0) {
						offset = cache.getOffset();
						Line previous = cache.getText().get(0);
						// Finds the first cached line whose absolute position, line plus offset,
						// reaches the stored one. E.g. offset 1000, lines at 0, 50 and 120, stored
						// 1080: the line at 120 matches, and the line before it, at 1050, becomes
						// the current line 1 and the position.
						for (Line line : cache.getText()) {
							if (line.getPosition() + offset >= finalPosition) {
								found = true;
								calculatedPosition = previous.getPosition() + offset;
								break;
							}
							previous = line;
							i++;
						}
						// If no cached line reaches the stored position, the cache is dropped and
						// the file is read instead.
						if (!found) {
							cache = null;
						}
					}

					if (cache != null) {
						text = cache.getText();
						setPosition(calculatedPosition);
						setOffset(offset);
						setCurrentLine(Math.max(i - 1, 0));
						repaint();
					} else {
						// cache == null
						byte[] buffer = FileUtil.read(file.getFile(), 16 << 10);
						CharsetUtil.getCharsetName(buffer);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * activity stays null until setActivity is called, and repaint is skipped until then.
	 */
	private void repaint() {
		if (activity != null) {
			activity.repaint();
		}
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void nextData() {

	}

	public void prevData() {
	}

	@Override
	public void setApplication(Application application) {
		// The cast means that an Application of any other type fails here with ClassCastException.
		this.application = (ReaderApp) application;
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = (StartReader) activity;
	}

	@Override
	public void contentFill(List<TreeContentLink> clinks, List<Remark> remarks, long endText) {
		
	}

	@Override
	public void parseNewLine(Line line) {
		
	}

	@Override
	public void parseComplete(int result) {		
	}
}
