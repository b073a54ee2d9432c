/*
 * Runs submitted tasks one at a time, in queue order, on a single worker thread. The thread's
 * priority comes from the priority field, and its name is either numbered or fixed, depending on
 * the constructor used.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SingleThreadExecutor extends ThreadPoolExecutor {
    /**
     * Holds the most recently created worker. The factory replaces it each time it makes a thread,
     * for example after a task throws and the pool starts a new worker.
     */
    private Thread thread = null;
    private int priority = Thread.NORM_PRIORITY;

    public SingleThreadExecutor() {
        super(1, 1, 10, TimeUnit.SECONDS
                , new LinkedBlockingQueue<Runnable>() );
        setThreadFactory(new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                thread = new Thread(r, "SSOneThreadExecutor #" + counter.getAndIncrement());
                thread.setPriority(priority);
                return thread;
            }
        });
    }

    /**
     * Every worker created by this instance gets the same given name, with no counter.
     */
    public SingleThreadExecutor(final String name) {
        super(1, 1, 10, TimeUnit.SECONDS
                , new LinkedBlockingQueue<Runnable>() );
        setThreadName(name);
    }

    private void setThreadName(final String name) {
        setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                thread = new Thread(r, name);
                thread.setPriority(priority);
                return thread;
            }
        });
    }
}
