/*
 * Implements the push listener with a single action: when registration completes it stores an
 * empty status through PushManager, while init and destroy do nothing.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

public class DefaultPushListener implements PushListener {

    @Override
    public void onInit(Context context) {

    }

    @Override
    public void onRegistered(Context context, PushConfig config) {
        PushManager.setStatus(context.getApplicationContext(), "");
    }

    @Override
    public void onDestroy(Context context) {

    }
}
