// Stand-in for the Android support library's android.support.v4.content.LocalBroadcastManager (not
// on Maven Central): a broadcast kept inside the app, handed on to Context.sendBroadcast limited to
// this app's own package.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class LocalBroadcastManager {
    private final Context context;

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context.getApplicationContext());
    }

    public void sendBroadcast(Intent intent) {
        // This goes out as a system broadcast limited to this package, unlike the support library,
        // which delivers it in-process to its own receivers.
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }
}
