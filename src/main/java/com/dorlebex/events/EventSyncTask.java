/*
 * Runs on an AsyncTask worker thread to serialize one EventBulk and send it to the server
 * synchronously through SdkAPIManager. The context is held weakly, and the send is skipped if the
 * context has been collected or is an Activity that is finishing or destroyed. Only the first bulk
 * passed to execute is used.
 */
package com.dorlebex.events;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dorlebex.sdk.api.general.utils.SDKLogger;
import com.dorlebex.sdk.api.server_connect.SdkAPIManager;

import java.lang.ref.WeakReference;

/**
 * Event Sync Task class for implement {@link AsyncTask}
 * Use to post data to server
 */
public class EventSyncTask extends AsyncTask<EventBulk, Void, Void> {

    /**
     * Held weakly so a queued task does not keep an Activity alive; it is cleared after the run.
     */
    WeakReference<Context> contextRef = null;

      public EventSyncTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(EventBulk... eventBulk) {
        return syncEvents(eventBulk);
    }

    protected Void syncEvents(EventBulk... eventsBulk){

        try {
            SDKLogger.printWarningLog(" ----------------------  ********************* ----------------------");

            SDKLogger.printWarningLog(" -----------------    START EVENTS SYNCING THREAD ---------------------");
            SDKLogger.printWarningLog(" ----------------------  ******************** ----------------------");

            if (contextRef != null) {
                final Context context = contextRef.get();

                if (context != null && eventsBulk != null && eventsBulk.length > 0) {
                    // isDestroyed exists only from API 17, so older devices get only the
                    // isFinishing check.
                    if (context instanceof Activity) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (((Activity) context).isDestroyed())
                                return null;
                        }
                        if (((Activity) context).isFinishing())
                            return null;
                    }

                    EventBulk eventBulk = eventsBulk[0];


                    if (eventBulk != null) {
                        String value = null;

                        // toString builds the JSON payload; null means no device params or no
                        // events, and then nothing is sent.
                        value = eventBulk.toString();
                        SDKLogger.printWarningLog("Log Events Sync info : bulk value:" + value);
                        if (value != null) {
                            SdkAPIManager.getSdkApiInstance(context).sendDorlebexEventsToServerNotAsync(value);
                        }
                    }


                }
            }
        } catch (Exception ignored) {

        }

        // Cleared after a completed send and after a swallowed exception; the early returns above
        // skip this step.
        if (contextRef != null) {
            contextRef.clear();
        }

        return null;
    }


}
