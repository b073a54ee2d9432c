package kr.co.sysavan.sspatcher;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The one shared pool that background tasks run on.
 */
public class ExecutorPool {
    private static ThreadPoolExecutor executor;

    /**
     * Synchronized, so concurrent first calls still create only one pool. The pool is made lazily,
     * on first use.
     */
    public static synchronized ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = new NamedThreadPoolExecutor();
        }
        return executor;
    }
}
