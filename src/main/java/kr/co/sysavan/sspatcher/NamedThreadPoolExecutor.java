package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This custom {@link ThreadPoolExecutor} implementation ensures that
 * all threads are named in an identifiable way and set at lower
 * priority then their default value.
 */
public class NamedThreadPoolExecutor extends ThreadPoolExecutor {

    public NamedThreadPoolExecutor() {
        // Three fixed threads; with an unbounded queue, a maxPoolSize above corePoolSize never
        // adds threads.
        this(3, 3, 0);
    }

    public NamedThreadPoolExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime) {
        super(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory());
    }

    /**
     * A named thread factory
     */
    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * The counter is static, so thread numbers stay unique across all pools that use this
         * factory.
         */
        private static final AtomicInteger threadCount = new AtomicInteger(1);

        private final String namePrefix;

        public NamedThreadFactory() {
            this("SSThreadExecutor");
        }

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, namePrefix + " #" + threadCount.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
