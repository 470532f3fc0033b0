package com.obtazo.swiftlink.mirror.remoteControl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Reads packets that start with one length byte (0–255) followed by that many bytes. Each packet
 * goes to handlePacket first and reaches onPacket only if that returns false.
 */
public abstract class StlPacketParser extends Thread {
    String tag = "StlPacketParser";
    Logger logger = Logger.getLogger( tag );
    private volatile boolean running = true;
    private InputStream inputStream;
    public StlPacketParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Clearing running first ends the loop and keeps failures after this point out of onError.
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
                // The single byte read is the packet length. -1 means end of stream, which ends
                // the thread.
                int available = inputStream.read();
                if( available == -1 ){
                    logger.debug( "run error " + available );
                    if( running )
                        onError( new Exception( getClass() + " available == -1" ) );
                    return;
                }
                int offset = 0;
                byte[] buffer = new byte[available];
                // read may return fewer bytes than asked for, so it loops until the announced
                // length is filled.
                while (offset < available) {
                    int readCount = inputStream.read(buffer, offset, available - offset);
                    if (readCount < 0) {
                        logger.debug( "read error " );
                        if( running )
                            onError(new IOException("Stream closed while reading."));
                        return;
                    }
                    offset += readCount;
                }
                // packets starting with 01 A2 01 carry one extra byte beyond the announced length
                if (available > 3 && (buffer[0] == 0x01 && buffer[1] == (byte) 0xa2 && buffer[2] == 0x01)) {
                    byte[] parameters = new byte[1];
                    inputStream.read(parameters, 0, 1);
                    byte[] spBuffer = new byte[available + 1];
                    for (int i = 0; i < available; i++) {
                        spBuffer[i] = buffer[i];
                    }
                    spBuffer[available] = parameters[0];
                    buffer = spBuffer;
                }

                if( !running )
                    return;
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

    public abstract boolean handlePacket(byte[] packet);

    public abstract void onPacket(InputStream inputStream, byte[] packet) throws IOException;

    public abstract void onError(Exception ex);
}
