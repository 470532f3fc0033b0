/*
 * Parses each incoming packet as a pairing message and hands valid ones to PairManager through an
 * unbounded queue, which pollMessage reads with a 20-second limit. Error replies go to the
 * listener instead of the queue. Parse failures are only logged, and a parser error is reported as
 * onPairFailed.
 */
package app.pair;

import com.obtazo.swiftlink.mirror.remoteControl.StlPacketParser;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PairMessageReceiver extends StlPacketParser {
    Logger log = Logger.getLogger("PairMessageReceiver");
    private PairManager.PairListener listener;
    /**
     * Unbounded, so the put in handlePacket never waits for the consumer.
     */
    private BlockingQueue messageQueue = new LinkedBlockingDeque();

    public PairMessageReceiver(InputStream inputStream, PairManager.PairListener pairListener) {
        super(inputStream);
        this.listener = pairListener;
    }

    @Override
    public void onPacket(InputStream inputStream, byte[] packet) {

    }

    /**
     * Returns true for an empty packet, which is skipped, and for a queued message. It returns
     * false after an error reply, which calls onPairError instead of being queued, and when
     * parsing or queuing throws.
     */
    @Override
    public boolean handlePacket(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return true;
        }
        try {
            Pairingmessage.PairingMessage  message = Pairingmessage.PairingMessage.parseFrom(packet);
            log.info(" PairMessageReceiver received Message : " + message.toString());
            if (message.getStatus() == Pairingmessage.PairingMessage.Status.STATUS_ERROR)
            {
                listener.onPairError();
                return false;
            }
            messageQueue.put(message);
 return true;
        } catch (Exception e) {
            log.info(" messageBufferReceived : " + e.toString());
        }
        return false;
    }

    @Override
    public void onError(Exception exc) {
        log.info("onPairFail onError : " + exc);
        listener.onPairFailed();
    }

    /**
     * Returns null when no message arrives within 20 seconds or the wait is interrupted.
     * PairManager turns that null into a CommandException.
     */
    public Pairingmessage.PairingMessage pollMessage() {
        try {
            return (Pairingmessage.PairingMessage) messageQueue.poll(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.info(" PairMessageReceiver getMessage error : " + e.toString());
            return null;
        }
    }
}
