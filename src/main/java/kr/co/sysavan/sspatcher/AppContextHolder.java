/*
 * Supplies a ContextWrapper whose base is the application context, even when the wrapper is built
 * before any context is known. Wrappers made too early are parked in a weak map. Each parked
 * wrapper still alive receives the base when init is first called with a usable context. The
 * pendingWrappers lock orders that hand-off against construction.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.WeakHashMap;

public class AppContextHolder extends ContextWrapper {
    private static Context appContext;
    private static AppContextHolder instance;
    /**
     * Weak keys let a parked wrapper be garbage collected if nothing else holds it before init
     * runs.
     */
    private static final WeakHashMap<AppContextHolder, Void> pendingWrappers = new WeakHashMap<>();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppContextHolder() {
        super(null);
        synchronized (pendingWrappers) {
            if (appContext != null) {
                attachBaseContext(appContext);
            }
            else {
                pendingWrappers.put(this, null);
            }
        }
    }

    public synchronized static AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }

        return instance;
    }

    public static void init(final Context context) {
        synchronized (pendingWrappers) {
            if (context != null && appContext == null && !(context instanceof AppContextHolder)) {
                appContext = context.getApplicationContext();

                for (AppContextHolder holder: pendingWrappers.keySet()) {
                    if (holder != null) {
                        holder.attachBaseContext(appContext);
                    }
                }

                pendingWrappers.clear();
            }
        }
    }
}
