/*
 * Recognises FictionBook files and builds their contents on a background thread. detect first
 * checks the sample buffer for the root element and namespace. If both are found, it scans the
 * file for the first word containing "body" and takes the byte offset just past it as the start,
 * or -1 if the format does not match. startFillContent then runs FB2ContentBuilder2 from that
 * start and hands the result to the callback. detect or reinit must run first, because run uses
 * the stored file, charset and beginPosition.
 */
package ru.daltano.rreader.loader.detector;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import ru.daltano.rreader.loader.IParser;
import ru.daltano.rreader.loader.Logger;
import ru.daltano.rreader.loader.fb2.content.ContentBuilderResult;
import ru.daltano.rreader.loader.fb2.content.FB2ContentBuilder2;
import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.loader.util.Word;
import ru.daltano.rreader.loader.util.WordUtil;

public class FB2Detector implements FormatDetector {
    /**
     * Bytes carried over from the end of one chunk to the front of the next, so a word cut at a
     * chunk boundary is still seen whole.
     */
    public static final int FIX_START = 12;
    /**
     * Bytes of new file data added per chunk after the first.
     */
    public static final int BUFFER_LENGTH = 100000;

    private String file;
    private Charset charset;
    /**
     * Start offset found by the last detect. run uses it as the place to begin building contents.
     */
    private long beginPosition;
    private IParser parser;
    private Thread thread;

    private DetectorCallback back;
    private Logger log;

    public FB2Detector(DetectorCallback cb, Logger l) {
        back = cb;
        log = l;
    }

    @Override
    public IParser getParser() {
        return parser;
    }

    @Override
    public void setParser(IParser parser) {
        this.parser = parser;
    }

    @Override
    public long detect(String fileName, Charset charset, byte[] buffer) {
        reinit(fileName, charset);

        beginPosition = _detect(buffer);
        return beginPosition;
    }

    @Override
    public void reinit(String file, Charset charset) {
        this.file = file;
        this.charset = charset;
    }

    /**
     * Returns -1 when the sample does not look like FB2, 0 when it does but no "body" word is
     * found, and otherwise the offset just past that word.
     */
    private long _detect(byte[] buffer) {
        long res = -1;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer), charset));
            String line;
            int index = 0;
            int lines = 100;
            while ((line = br.readLine()) != null) {
                // lines is decremented before it is tested, so at most 99 lines are examined.
                if (--lines == 0) break;
                // Splitting on spaces and angle brackets turns "<FictionBook xmlns=..." into
                // separate words.
                String[] words = line.split("[ <>]");
                for (String word : words) {
                    // The namespace test comes before the root-name test, so one word cannot
                    // advance index twice, and the namespace counts only after the root name has
                    // been seen.
                    if (index == 1 & word.trim().equalsIgnoreCase("xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\""))
                        index++;
                    if (index == 0 & word.trim().equalsIgnoreCase("fictionbook")) index++;
                }
                if (index == 2) {
                    res = 0;
                    break;
                }
            }
        } catch (Exception e) {
            log.e("RusReader", e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ignore) {
            }

        }

        // The file is read only when the sample matched.
        if (res != -1) {
            InputStream fileIn = null;
            try {
                fileIn = new FileInputStream(file);
                long pos = 0;

                // On the first pass fix is FIX_START, so the read fills the buffer from 0 with up
                // to 100012 bytes. Later passes read up to 100000 bytes at offset 12, after the
                // carried tail.
                int fix = FIX_START;
                byte[] buf = new byte[BUFFER_LENGTH + FIX_START];
                int read;

                while ((read = fileIn.read(buf, FIX_START - fix, BUFFER_LENGTH + fix)) != -1) {
                    // The decoded length is read on the first pass and read + 12 on later ones,
                    // which counts the carried bytes.
                    String str = CharsetUtil.string(buf, 0, read + FIX_START - fix, charset);
                    Word[] words = WordUtil.splitWordXml(str, WordUtil.positions(str, charset));
                    for (Word w : words) {
                        if (w.getWord().toLowerCase().contains("body")) {
                            // Adds the word's position in the chunk, the chunk's file offset and
                            // the word's byte length. For example, a word "body" at 500 in the
                            // second chunk gives 500 + 100000 + 4 = 100504. The stream is closed
                            // by the finally block.
                            res = w.getPos() + pos + CharsetUtil.bytes(w.getWord(), charset).length;
                            return res;
                        }
                    }
                    // pos now names the file offset of buf[0], which after the copy holds the old
                    // bytes 100000 to 100011.
                    fix = 0;
                    pos += BUFFER_LENGTH;
                    System.arraycopy(buf, BUFFER_LENGTH, buf, 0, FIX_START);
                }
                fileIn.close();
                fileIn = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try{
                    if (fileIn != null) {
                        fileIn.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    @Override
    public String getName() {
        return "FB2";
    }

    /**
     * Any running fill is interrupted first, without waiting for it, so only the newest thread is
     * expected to deliver.
     */
    @Override
    public void startFillContent() {
        stopFillContent();
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        long t = System.currentTimeMillis();
        InputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            ContentBuilderResult result = new FB2ContentBuilder2().build(fileIn, charset, beginPosition);
            // Thread.interrupted also clears the flag. An interrupted fill logs nothing and does
            // not call the callback.
            if (!Thread.interrupted()) {
                log.i("Finish content fill: " + (System.currentTimeMillis() - t));
                back.contentFill(result.getLinks(), result.getRemarks(), result.getEndPosition());
            }
        } catch (IOException e) {
            log.e("RusReader", e);
        } finally {
            try {
                if (fileIn != null) fileIn.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Only asks the thread to stop. The builder may keep running until it finishes, but its result
     * is then dropped.
     */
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
