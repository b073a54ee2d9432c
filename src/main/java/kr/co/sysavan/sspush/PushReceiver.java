package kr.co.sysavan.sspush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's delivery (com.google.android.c2dm.intent.RECEIVE) and hands the
 * message's extras to NotificationHelper.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivery is reported as GoogleGCM whatever sent it, and getExtras() returns null
        // when the intent carries no extras.
        NotificationHelper.handleMessage(context, intent.getExtras(), PushManager.PushProvider.GoogleGCM.name());
    }
}
