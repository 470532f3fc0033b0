/*
 * Publishes a NeroServerStandIn's address through the nero.server system property. A
 * NeroServiceHttpService created afterwards then sends one event, checks a serial number and tries
 * an activation. The finally block clears the property and stops the server even when an assertion
 * fails.
 */
package com.obtazo.swiftlink.mirror.service.ipl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtazo.swiftlink.mirror.service.model.ActivateSerialNumberResponse;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;

import nero.NeroServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeroServiceHttpServiceTest {

    /** Events reach the server the setting names; serial numbers are refused there, so the licence check stays in force. */
    @Test
    public void eventsSentAndSerialNumbersRefused() throws Exception {
        NeroServerStandIn server = new NeroServerStandIn(0);
        System.setProperty("nero.server", server.address());
        try {
            NeroServiceHttpService http = new NeroServiceHttpService();
            // The event must be reported as sent, and the server must hold exactly one event
            // afterwards.
            assertTrue(http.sendEvent(new NeroMessage(NeroMessage.EVENT_MIRROR_DURATION).addContent("{}").build()));
            assertEquals(1, server.events().size());
            assertNull(http.checkSerialNumber());
            ActivateSerialNumberResponse activation = http.activateSerialNumber("AAAA-BBBB-CCCC");
            // Only a code other than 0 is required; the exact refusal code is not pinned.
            assertNotEquals(Integer.valueOf(0), activation.getCode());
        } finally {
            System.clearProperty("nero.server");
            server.stop();
        }
    }
}
