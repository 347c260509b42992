/*
 * Treats a file as plain text with no structure, so its start is offset 0. Its contents are evenly
 * spaced percentage marks across the file's length. detect builds that list and records the length
 * as the end. run, started on a daemon thread by startFillContent, passes the list to the callback
 * with no remarks. reinit drops the list so the next run builds it again.
 */
package ru.daltano.rreader.loader.detector;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.daltano.rreader.loader.IParser;
import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;

public class TxtDetector implements FormatDetector {

    private String file;
    private DetectorCallback back;
    private Charset charset;
    private List<TreeContentLink> cnt;
    /**
     * The file length in bytes, passed to the callback as the end position.
     */
    private long end;

    private IParser parser;
    private Thread thread;

    public TxtDetector(DetectorCallback cb) {
        back = cb;
    }

    @Override
    public IParser getParser() {
        return parser;
    }

    @Override
    public void setParser(IParser parser) {
        this.parser = parser;
    }

    /**
     * The charset and buffer arguments play no part in the result, which depends only on the file
     * length.
     */
    @Override
    public long detect(String fileName, Charset charset, byte[] buffer) {
        reinit(fileName, charset);

        File tmp = new File(fileName);
        long len = tmp.length();
        end = len;

        cnt = new ArrayList<TreeContentLink>();
        // One mark per 1000 bytes, at most 30. A file under 1000 bytes gets k = 0 and an empty
        // list.
        long k = len / 1000;
        if (k > 30) k = 30;     // максимум 30 позиций
        for (int i=0; i<k; i++) {
            // For a 5000-byte file k is 5, giving "0 %" at 0, "20 %" at 1000, and so on up to "80
            // %" at 4000. With 30 marks the integer division gives labels 0, 3, 6, 10 and so on.
            TreeContentLink cl = new TreeContentLink(i*100/k + " %", i*len/k);
            cnt.add(cl);
        }

        // Text is always read from the start of the file.
        return 0;
    }

    /**
     * Clearing cnt makes the next run rebuild the marks for the new file.
     */
    @Override
    public void reinit(String file, Charset charset) {
        this.file = file;
        this.charset = charset;
        cnt = null;
    }

    @Override
    public String getName() {
        return "TXT";
    }

    @Override
    public void run() {
        // If run is used without detect, or after a reinit, the contents are built from the stored file name. A null
        // charset and buffer are passed because detect does not use them.
        if (cnt == null) detect(file, null, null);

        // Thread.interrupted clears the flag, and an interrupted fill skips the callback.
        if (!Thread.interrupted()) {
            back.contentFill(cnt, new ArrayList<Remark>(), end);
        }
    }

    /**
     * Interrupts any earlier fill before starting a new daemon thread.
     */
    @Override
    public void startFillContent() {
        stopFillContent();
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stopFillContent() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public boolean isFillRunning() {
        return thread != null && thread.isAlive();
    }
}
