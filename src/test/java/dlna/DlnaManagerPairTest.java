/*
 * Pairs DlnaManager with a local ReceiverAnswer and checks both the headers the receiver got and
 * the callback's arguments. The callback copies its arguments into the shared answer array, and
 * each test asserts right after pair returns, so the callback must have run by then. A fresh
 * receiver is made before each test and stopped after it.
 */
package dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import action.ActionResult;
import action.PairResultInfo;

import com.obtazo.swiftlink.mirror.deviceService.ReceiverAnswer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pairing, phone side: GET / then GET /pair with the phone's headers; the answer becomes a
 * PairResultInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaManagerPairTest {
    private ReceiverAnswer receiver;
    /**
     * Slots 0 to 2 hold success, result and extra from the latest callback; each pair call
     * overwrites them.
     */
    private final Object[] answer = new Object[3];

    @Before
    public void start() throws Exception {
        receiver = new ReceiverAnswer();
    }

    @After
    public void stop() {
        receiver.stop();
    }

    private void pair(int port) {
        DlnaManager.getInstance().pairWithDevice("127.0.0.1", port, "My Phone", "phone-1", "0",
                (success, result, extra) -> {
                    answer[0] = success;
                    answer[1] = result;
                    answer[2] = extra;
                });
    }

    @Test
    public void pairsAndSendsThePhonesHeaders() {
        pair(receiver.port());
        assertEquals(true, answer[0]);
        assertEquals(ActionResult.Ok, answer[1]);
        PairResultInfo info = (PairResultInfo) answer[2];
        assertTrue(info.isPaired());
        assertEquals("tv-1", info.getDeviceId());
        assertEquals("Living Room", info.getDeviceName());
        assertTrue(info.getDeviceInfo().contains("\"device_Id\":\"tv-1\""));
        // The name goes out URL-encoded, so the space in "My Phone" arrives as %20.
        assertEquals("My%20Phone", receiver.pairHeaders.getFirst("Name"));
        assertEquals("phone-1", receiver.pairHeaders.getFirst("Device-Id"));
        assertEquals("0", receiver.pairHeaders.getFirst("Type"));
        // The manager keeps the port it paired on, here the receiver's.
        assertEquals(receiver.port(), DlnaManager.getInstance().getPairPort());
    }

    @Test
    public void refusedAndUnreachableReceivers() {
        // With pairResult 2 the exchange still ends Ok, but the answer says not paired.
        receiver.pairResult = 2;
        pair(receiver.port());
        assertEquals(ActionResult.Ok, answer[1]);
        assertFalse(((PairResultInfo) answer[2]).isPaired());

        int port = receiver.port();
        // Nothing listens on the old port after stop, so the request itself fails with HttpError.
        receiver.stop();
        pair(port);
        assertEquals(false, answer[0]);
        assertEquals(ActionResult.HttpError, answer[1]);
    }
}
