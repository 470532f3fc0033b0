/*
 * Reads length-prefixed packets from an InputStream on its own thread until stopped, at end of
 * stream, or on an error. Each packet is one length byte followed by that many bytes, which are
 * read in full. Packets beginning 01 A2 01 get one extra trailing byte. Every packet goes first to
 * handlePacket, and to onPacket only if handlePacket declines it. Failures go to onError, but only
 * while the parser is still running.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public abstract class StlPacketParser extends Thread {
    String tag = "StlPacketParser";
    Logger logger = Logger.getLogger( tag );
    /**
     * Checked before each packet, and before every onError call, so a deliberate stop does not
     * report the resulting stream error.
     */
    private volatile boolean running = true;
    private InputStream inputStream;
    public StlPacketParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Clears running so the loop ends and errors raised after this point are not reported. It
     * interrupts the thread only if its flag is not already set.
     */
    public void stopParsing() {
        running = false;
        if (!isInterrupted()) {
            interrupt();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The length is one unsigned byte, 0 to 255, and -1 means end of stream. For
                // example, a byte of 5 makes the loop below read 5 payload bytes. A length of 0
                // delivers an empty packet.
                int packetLength = inputStream.read();
                if( packetLength == -1 ){
                    logger.debug( "run error " + packetLength );
                    if( running )
                        onError( new Exception( getClass() + " available == -1" ) );
                    return;
                }
                int offset = 0;
                byte[] buffer = new byte[packetLength];
                // read may return fewer bytes than asked, so this loops until the buffer is full.
                // For example, asking for 10 bytes might return 4 and then 6.
                while (offset < packetLength) {
                    int readCount = inputStream.read(buffer, offset, packetLength - offset);
                    if (readCount < 0) {
                        logger.debug( "read error " );
                        if( running )
                            onError(new IOException("Stream closed while reading."));
                        return;
                    }
                    offset += readCount;
                }
                // packets starting with 01 A2 01 carry one extra byte beyond the announced length
                if (packetLength > 3 && (buffer[0] == 0x01 && buffer[1] == (byte) 0xa2 && buffer[2] == 0x01)) {
                    byte[] extraByte = new byte[1];
                    inputStream.read(extraByte, 0, 1);
                    // Copies into a buffer one byte longer with the extra byte last. A 10-byte
                    // packet becomes 11 bytes.
                    byte[] extendedBuffer = new byte[packetLength + 1];
                    for (int i = 0; i < packetLength; i++) {
                        extendedBuffer[i] = buffer[i];
                    }
                    extendedBuffer[packetLength] = extraByte[0];
                    buffer = extendedBuffer;
                }

                if( !running )
                    return;
                // When handlePacket returns false, onPacket also receives the stream, so it can
                // read further bytes itself before the loop reads the next length byte.
                if (!handlePacket(buffer)) {
                    onPacket(inputStream, buffer);
                }
            } catch (Exception e) {
                logger.error( getClass() + " StlPacketParser run : ", e );
                if( running )
                    onError(e);
                running = false;
            }
        }
    }

    /**
     * Called on the parser thread for every packet. Returning true means the packet was consumed
     * and onPacket is skipped.
     */
    public abstract boolean handlePacket(byte[] packet);

    public abstract void onPacket(InputStream inputStream, byte[] packet) throws IOException;

    public abstract void onError(Exception ex);
}
