/*
 * Reads the TV's message stream on its own parser thread and sorts each message. Pings get an
 * immediate ping response on the same socket. Start, error and IME key-inject messages go to the
 * ConnectStatusListener, and IME batch edits store their counters in the CommandManager singleton.
 * Every other message goes into a blocking queue that CommandManager drains with pollMessage
 * during its handshake. onPacket recovers after a bad buffer by rescanning it for length-prefixed
 * packets and then reading one byte at a time until a packet ends exactly there.
 */
package remote.command;

import com.obtazo.swiftlink.mirror.remoteControl.RemoteMessageFactory;
import com.obtazo.swiftlink.mirror.remoteControl.StlPacketParser;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteMessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemotePingRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class CommandMessageReceiver extends StlPacketParser {
    Logger logger = Logger.getLogger("CommandMessageReceiver");
    private OutputStream outputStream;
    /**
     * Unbounded queue shared between the parser thread, which puts, and the connecting thread,
     * which polls.
     */
    private BlockingQueue<RemoteMessage> messageQueue = new LinkedBlockingDeque<>();
    private boolean hasStarted = false;
    private CommandManager.ConnectStatusListener listener;

    public CommandMessageReceiver( InputStream inputStream, OutputStream outputStream, CommandManager.ConnectStatusListener listener) {
        super(inputStream);
        this.outputStream = outputStream;
        this.listener = listener;
    }

    // Scans the corrupt buffer for length-prefixed packets, then keeps reading
    // single bytes until a complete packet ends exactly at the last byte read.
    @Override
    public void onPacket(InputStream in, byte[] buff) throws IOException {


        logger.debug("start dataCorrection errorData : " + Arrays.toString(buff));
        int n = buff.length;
        int currentIndex = 0;
        int lastIndex = 0;
        while (currentIndex < n) {
            // Each candidate packet is a length byte plus that many bytes, so [3,a,b,c,2,d,e]
            // gives the packets at 0..3 and 4..6. A slice that fails to parse moves the scan by
            // one byte only.
            int reqLen = Byte.toUnsignedInt(buff[currentIndex]);
            if (currentIndex + reqLen < n) {
                int packetEnd = currentIndex + reqLen + 1;
                byte[] packet = Arrays.copyOfRange(buff, currentIndex, packetEnd);
                if (handlePacket(packet)) {
                    lastIndex = packetEnd;
                    currentIndex = packetEnd;
                } else {
                    currentIndex++;
                }
            } else {
                currentIndex++;
            }
        }
        logger.debug("dataCorrection try to read new data ");

        boolean handled = false;
        byte[] oldBuff = new byte[2048];
        // A packet is one length byte followed by at most 255 bytes, so only the
        // trailing bytes can still begin a packet that ends at the next byte read.
        int maxPacketTail = 255;
        // Keeps the unconsumed tail after the last parsed packet, capped at 2047 bytes to leave
        // room for a new byte. With 3000 bytes and lastIndex 100, start is 100 + (2900 - 2047) =
        // 953, and 2047 bytes are kept.
        int start = lastIndex + Math.max(0, (buff.length - lastIndex) - (oldBuff.length - 1));
        int oldBuffLength = buff.length - start;
        System.arraycopy(buff, start, oldBuff, 0, oldBuffLength);
        while (!handled) {
            logger.debug("start dataCorrection errorData : " + Arrays.toString(oldBuff));
            // When the buffer is full it keeps only the last 255 bytes, since no older byte can
            // start a packet ending at the next byte read.
            if (oldBuffLength >= oldBuff.length) {
                System.arraycopy(oldBuff, oldBuffLength - maxPacketTail, oldBuff, 0, maxPacketTail);
                oldBuffLength = maxPacketTail;
            }
            int next = in.read();
            if (next < 0) {
                throw new IOException("End of stream while reading packet");
            }
            oldBuff[oldBuffLength] = (byte) next;
            int newLength = oldBuffLength + 1;

            // Only a slice ending exactly at the newest byte is tried, because every shorter
            // ending was already tried on earlier rounds.
            for (currentIndex = 0; currentIndex < newLength; currentIndex++) {
                int reqLen = Byte.toUnsignedInt(oldBuff[currentIndex]);
                if (currentIndex + reqLen + 1 == newLength) {
                    byte[] packet = Arrays.copyOfRange(oldBuff, currentIndex, newLength);
                    if (handlePacket(packet)) {
                        handled = true;
                        break;
                    }
                }
            }
            oldBuffLength = newLength;
        }
    }


    @Override
    public boolean handlePacket(byte[] buff) {
        if (buff == null || buff.length == 0) {
            return true;
        }
        RemoteMessage message;
        try {
            message = RemoteMessage.parseFrom(buff);
        } catch (Exception e) {
            logger.error("RemoteMessage.parseFrom: " + e.toString());
            return false;
        }

        try {

            logger.debug("message : " + message.toString());
            // The ping response echoes the request's val1 and is written from this thread.
            if (message.hasRemotePingRequest()) {
                RemotePingRequest ping = message.getRemotePingRequest();
                RemoteMessageFactory.buildPingResponse(ping.getVal1()).writeDelimitedTo(outputStream);
            } else if (message.hasRemoteStart()) {
                if(listener != null){
                    listener.onConnectSuccess();
                }else{
                    logger.error("Send Ping Response: mListener == null : 'CommandManager$ConnectStatusListener.onConnectSuccess()' on a null object reference");
                }
                if (!hasStarted) {
                    hasStarted = true;
                }
            } else if (message.hasRemoteImeBatchEdit()) {
                Remotemessage.RemoteImeBatchEdit remoteImeBatchEdit = message.getRemoteImeBatchEdit();
                CommandManager.getInstance().setFieldCounter(remoteImeBatchEdit.getFieldCounter());
                CommandManager.getInstance().setImeCounter(remoteImeBatchEdit.getImeCounter());
                logger.debug("remoteImeBatchEdit : " + remoteImeBatchEdit.toString());
            } else if (message.hasRemoteError()) {
                if(listener != null){
                    listener.onRemoteError(message);
                }

            }else if (message.hasRemoteImeKeyInject()) {
                String appPackage = message.getRemoteImeKeyInject().getAppInfo().getAppPackage();
                if(listener != null){
                    listener.onImeAppPackage(appPackage);
                }

            } else {
                messageQueue.put(message);
            }
            return true;
        } catch (Exception e) {
            logger.error("Send Ping Response: " + e.toString());
            return false;
        }
    }

    @Override
    public void onError(Exception reason) {
        logger.debug("CommandMessageReceiver onError " + reason.toString());
        if (listener != null) {
            listener.onConnectBroken();
        }
    }

    /**
     * Returns null when no message arrives within 20 seconds.
     */
    public RemoteMessage pollMessage() throws InterruptedException {
        return messageQueue.poll(20, TimeUnit.SECONDS);
    }
}
