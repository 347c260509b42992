/*
 * Starts work on new threads: either a plain Runnable, or a task whose result goes to one callback
 * and whose exception goes to another. It also interrupts a thread and waits for it to end.
 */
package ru.daltano.rreader.util;

public class ThreadUtil {
    public static void run(Runnable runnable) {
        Thread thr = new Thread(runnable);
        thr.start();
    }

    /**
     * Interrupts the thread and waits until it ends. A null thread is skipped.
     */
    public static void stop(Thread thread) {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which the InterruptedException cleared, so
                // code further up can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static interface Run<T> {
        T runWithException() throws Exception;
    }

    public static interface Observable<T> {
        void observable(T o);
    }

    public static interface RunException {
        void handleException(Throwable e);
    }

    /**
     * Both callbacks run on the new thread, not the caller's. Because observable sits inside the
     * same try, an Exception thrown by the callback itself also reaches runE. Errors are not
     * caught.
     */
    public static <T> void runObservable(final Run<T> runnable, final Observable<T> observable, final RunException runE) {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    T v = runnable.runWithException();
                    observable.observable(v);
                } catch (Exception e) {
                    runE.handleException(e);
                }
            }
        });
        thr.start();
    }
}
