/*
 * Reports whether the app currently has any started activity on screen. register installs one
 * lifecycle listener on the Application and also initializes AppContextHolder with it. The
 * listener adds an activity to a weak-keyed set when it starts or resumes and removes it when it
 * stops, and hasActivities checks whether that set is non-empty.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

public class ActivityTracker {

  private static ActivityCallbacks callbacks;

  public static void register(Application application) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // The null check on callbacks keeps repeated register calls from installing a second
      // listener. Below Ice Cream Sandwich nothing is registered, so hasActivities stays false.
      if (application != null && callbacks == null) {
        AppContextHolder.init(application);
        callbacks = new ActivityCallbacks();
        application.registerActivityLifecycleCallbacks(callbacks);
      }
    }
  }

  public static boolean hasActivities() {
    if (callbacks != null) {
      return !callbacks.visibleActivities.isEmpty();
    }
    return false;
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Used as a set with null values. Weak keys let an activity that never reports onStop still be
     * garbage-collected rather than held here.
     */
    WeakHashMap<Activity, Void> visibleActivities = new WeakHashMap<>();
    Class<? extends Activity> lastActivityClass = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
      visibleActivities.put(activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
      // Putting again on resume is harmless because map keys are unique, and it also covers an
      // activity whose start was missed.
      visibleActivities.put(activity, null);
      lastActivityClass = activity.getClass();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
      visibleActivities.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }
}
