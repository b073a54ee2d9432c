package kr.co.sysavan;

import android.app.Application;

import java.lang.reflect.Field;

import kr.co.sysavan.sspatcher.ActivityTracker;
import kr.co.sysavan.sspatcher.AppContextHolder;

/**
 * Each test gets a new Application, as a new process would; the state that the code keeps once per
 * process is cleared with it, so no test sees an earlier test's application or activities.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            clear(AppContextHolder.class, "appContext");
            clear(AppContextHolder.class, "instance");
            clear(ActivityTracker.class, "callbacks");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a private static field, found by name, to null. A renamed field throws
     * NoSuchFieldException, which onCreate rethrows, so the run fails at once.
     */
    private static void clear(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
