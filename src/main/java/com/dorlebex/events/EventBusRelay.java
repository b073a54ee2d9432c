/*
 * Bridges EventBus messages about SDK initialization to a single SDKEventListener, turning the
 * three init message types into onInitSuccess or into onInitError with a fixed text. It handles
 * only one event: after the first delivered message it unregisters itself from the default bus, so
 * it must be registered again to receive another.
 */
package com.dorlebex.events;

import com.dorlebex.sdk.api.general.EventMessage;
import com.dorlebex.sdk.api.interfaces.SDKEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class EventBusRelay {

    private SDKEventListener listener;

    public void setListener(SDKEventListener listener) {
        this.listener = listener;

    }

    @Subscribe
    public void onHandleEvent(EventMessage event) {
        if (listener != null) {

            // Message types not listed here produce no callback, but they still end the
            // subscription below.
            switch (event.getMessageType()) {
                case INIT_SDK:
                    listener.onInitSuccess();
                    break;
                case INIT_SDK_FAIL_NO_SERVER_RESULT:
                    listener.onInitError("SDK init failed: No server result.");
                    break;
                case INIT_SDK_FAIL_VALIDATION_EXCEPTION:
                    listener.onInitError("SDK init failed: Validation exception.");
                    break;
            }
        }

        // Unregisters this relay from the default bus after every event, whether or not a listener
        // is set.
        EventBus.getDefault().unregister(this);
    }

}
