/*
 * Loads a byte range of a file on a new daemon thread and reports the result through a
 * Subscriber<byte[]>. begin returns the started thread, so the caller can interrupt it; an
 * interrupted load delivers nothing. A load that finishes without interruption calls next once
 * with all the bytes and then complete. A missing file or any exception goes to exception instead.
 * For UTF-8, continuation bytes at the start of the slice are turned into spaces, so a range cut
 * in mid-character still decodes cleanly.
 */
package ru.daltano.rreader.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class UniLoader implements ILoader {
    /**
     * Size of one read; a range longer than this is read in several passes.
     */
    private static int BUFFER_SIZE = 65536;

    private Subscriber<byte[]> subscriber;

    /**
     * All three callbacks of the load go to this subscriber, on the loader's thread rather than
     * the caller's.
     */
    public UniLoader(Subscriber<byte[]> subscriber) {
        this.subscriber = subscriber;
    }

    /**
     * Starts reading length bytes from offset start and returns at once. length is expected to be
     * non-negative, since a negative value gives read a negative length and it throws, which
     * reaches subscriber.exception.
     */
    @Override
    public Thread begin(String filename, long start, long length, Charset charset) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filename);
                // A missing file is reported before anything is opened, so the finally block has
                // nothing to close.
                if (!file.exists()) {
                    subscriber.exception(new FileNotFoundException(filename));
                    return;
                }

                long bytesLeft = length;
                RandomAccessFile r = null;
                try {
                    r = new RandomAccessFile(file, "r");

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    r.seek(start);
                    byte[] buf = new byte[BUFFER_SIZE];

                    // Each read asks for at most the bytes still owed. For example, length 100000
                    // reads 65536, then 34464, then a zero-length read once bytesLeft is 0.
                    int lenForRead = bytesLeft < buf.length ? (int) bytesLeft : buf.length;
                    while (true) {
                        int rb = r.read(buf, 0, lenForRead);
                        // The checks come after the read, so the zero-length read at the end
                        // returns 0, not -1, and the loop stops on bytesLeft. An interrupt stops
                        // it between reads.
                        if (rb == -1 || bytesLeft <= 0 || Thread.currentThread().isInterrupted()) break;
                        bytes.write(buf, 0, rb);
                        bytesLeft -= rb;
                        lenForRead = bytesLeft < buf.length ? (int) bytesLeft : buf.length;
                    }
                    // The field is cleared after closing so the finally block does not close the
                    // file a second time.
                    r.close();
                    r = null;
                    // If the thread was interrupted, neither next nor complete is called, and the
                    // partial bytes are dropped.
                    if (!Thread.currentThread().isInterrupted()) {
                        byte[] array = bytes.toByteArray();
                        // заменяем начальные неполные символы utf-8 на пробелы
                        if (charset.name().equalsIgnoreCase("utf-8")) {
                            for (int i = 0; i < array.length; i++) {
                                // Bytes of the form 10xxxxxx are UTF-8 continuation bytes. Those
                                // before the first lead or ASCII byte are replaced, so a slice
                                // starting inside a 3-byte character gets two spaces in front.
                                if ((array[i] & 0x80) != 0 && (array[i] & 0xc0) == 0x80) array[i] = ' ';
                                else break;
                            }
                        }
                        subscriber.next(array);
                        subscriber.complete();
                    }
                } catch (Exception e) {
                    // IO failures and runtime errors alike end here, after which neither next nor
                    // complete is called.
                    subscriber.exception(e);
                } finally {
                    try {
                        if (r != null) r.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        });
        // As a daemon, the thread does not keep the JVM running once other threads have ended.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
