/*
 * Checks that an EventBusRelay registered on the default EventBus hands the first SDK init message
 * to its SDKEventListener and then unregisters itself. A second post of the same message is
 * therefore never heard. INIT_SDK maps to onInitSuccess, and each failure type maps to onInitError
 * with its own text.
 */
package com.dorlebex.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorlebex.sdk.api.general.EventMessage;
import com.dorlebex.sdk.api.general.EventMessage.MessageType;
import com.dorlebex.sdk.api.interfaces.SDKEventListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusRelayTest {
    /**
     * Shared by all three relays in one test, so its order shows which message each relay heard.
     */
    private final List<String> heard = new ArrayList<>();

    /** Registers a relay, posts the SDK's message twice; only the first reaches the listener. */
    private EventBusRelay relay(MessageType type) {
        EventBusRelay relay = new EventBusRelay();
        relay.setListener(new SDKEventListener() {
            @Override public void onInitSuccess() { heard.add("success"); }
            @Override public void onInitError(String message) { heard.add(message); }
        });
        EventBus.getDefault().register(relay);
        EventBus.getDefault().post(new EventMessage(type));
        // The repeat post checks the unregistering: were the relay still registered, the listener
        // would record a second entry.
        EventBus.getDefault().post(new EventMessage(type));
        return relay;
    }

    @Test
    public void initMessageReachesListenerOnceAndRelayUnregisters() {
        EventBusRelay relay = relay(MessageType.INIT_SDK);
        assertFalse(EventBus.getDefault().isRegistered(relay));
        // Each failure relay adds exactly one message, so the final list has three entries in
        // posting order.
        relay(MessageType.INIT_SDK_FAIL_NO_SERVER_RESULT);
        relay(MessageType.INIT_SDK_FAIL_VALIDATION_EXCEPTION);
        assertEquals(List.of("success", "SDK init failed: No server result.",
                "SDK init failed: Validation exception."), heard);
    }
}
