package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * Hears the life of the push setup: onInit when PushManager.init takes it, onRegistered when
 * activate turns notifications on, onDestroy when a later init replaces it.
 */
public interface PushListener {

    void onInit(Context context);

    void onRegistered(Context context, PushConfig config);

    /**
     * Gets the replacing config's context, not the one onInit had.
     */
    void onDestroy(Context context);
}
