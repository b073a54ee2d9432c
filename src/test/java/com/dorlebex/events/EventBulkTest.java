/*
 * Checks how EventBulk.isSuccessResponse reads a server reply. A JSON array holding an object with
 * messageCode "1000" gives true data and a successful status carrying that code. Other codes,
 * malformed text and an empty array give false, and null input gives null data.
 */
package com.dorlebex.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlebex.sdk.api.server_connect.ResultData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBulkTest {
    @Test
    public void serverAnswerWithCode1000IsSuccess() {
        ResultData<Boolean> r = EventBulk.isSuccessResponse("[{\"success\":true,\"messageCode\":\"1000\"}]");
        assertTrue(r.getData());
        assertTrue(r.getResponseStatus().isSuccessful());
        assertEquals("1000", r.getResponseStatus().getErrorCode());
    }

    @Test
    public void otherCodeOrMalformedAnswerIsNotSuccess() {
        assertFalse(EventBulk.isSuccessResponse("[{\"success\":false,\"messageCode\":\"1001\"}]").getData());
        assertFalse(EventBulk.isSuccessResponse("[{\"messageCode\":\"1001\",\"errorMessage\":\"1000\"}]").getData());
        // With messageCode null, the test expects an errorMessage of "1000" to count as success.
        assertTrue(EventBulk.isSuccessResponse("[{\"messageCode\":null,\"errorMessage\":\"1000\"}]").getData());
        ResultData<Boolean> bad = EventBulk.isSuccessResponse("{not json");
        assertFalse(bad.getData());
        // Text that does not parse leaves the status without an error code.
        assertNull(bad.getResponseStatus().getErrorCode());
        assertFalse(EventBulk.isSuccessResponse("[]").getData());
        assertNull(EventBulk.isSuccessResponse(null).getData());
    }
}
