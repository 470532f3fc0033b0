/*
 * Builds, serializes and parses a binary socket packet made of a 4-byte total length, socket and
 * extension version bytes, a 2-byte extension length, the extension bytes, one encryption-type
 * byte and the payload. create() fills the fields and sums the total length. toByteArray() writes
 * the fields in that order into a buffer of exactly that size, and parse() reads them back in the
 * same order, copying extension and payload into new arrays. Both sides use ByteBuffer's default
 * big-endian order.
 */
package com.obtazo.swiftlink.mirror.socket;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PackageFormat {
    private int mTotalLength = 0;   //4bytes
    private byte mSocketVersion = SOCKET_VERSION;   //1
    private byte mExtensionVersion = EXTENSION_VERSION; //1
    private short mExtensionLength = 0; //2
    private byte[] mExtensionData = null;   //mExtensionLength
    private byte mEncryptType = 0;  //1
    private byte[] mData = null;

    private static final byte SOCKET_VERSION = 1;
    private static final byte EXTENSION_VERSION = 1;
    /**
     * Size of the fixed header, 4 + 1 + 1 + 2 + 1 bytes: a packet with no extension and no
     * payload.
     */
    private static final int MIN_PACKAGE_LENGTH = 9;
    private static final int MAX_UDP_PACKAGE_LENGTH = 50 * 1000;

    public int getTotalLength() {
        return mTotalLength;
    }

    public byte getSocketVersion() {
        return mSocketVersion;
    }

    public byte getExtensionVersion() {
        return mExtensionVersion;
    }

    public short getExtensionLength() {
        return mExtensionLength;
    }

    public byte[] getExtensionData() {
        return mExtensionData;
    }

    public byte getEncryptType() {
        return mEncryptType;
    }

    public byte[] getData() {
        return mData;
    }

    public byte[] toByteArray(){
        // The buffer is sized from mTotalLength, so that value must equal the bytes written below.
        // For example, create() with 3 extension bytes and 10 payload bytes gives 9 + 3 + 10 = 22.
        ByteBuffer byteBuffer = ByteBuffer.allocate(mTotalLength);
        byteBuffer.putInt(mTotalLength);
        byteBuffer.put(mSocketVersion);
        byteBuffer.put(mExtensionVersion);
        byteBuffer.putShort(mExtensionLength);
        if(mExtensionData != null) {
            byteBuffer.put(mExtensionData);
        }
        byteBuffer.put(mEncryptType);
        if(mData != null){
            byteBuffer.put(mData);
        }
        return byteBuffer.array();
    }

    /**
     * Input shorter than the fixed header throws BufferUnderflowException from the buffer reads.
     */
    public static PackageFormat parse(byte[] data){
        PackageFormat packageFormat = new PackageFormat();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        packageFormat.mTotalLength = byteBuffer.getInt();
        packageFormat.mSocketVersion = byteBuffer.get();
        packageFormat.mExtensionVersion = byteBuffer.get();
        packageFormat.mExtensionLength = byteBuffer.getShort();
        // A zero or negative length leaves mExtensionData null and reads no extension bytes.
        if(packageFormat.mExtensionLength > 0){
            if(packageFormat.mExtensionLength > byteBuffer.remaining()){
                throw new BufferUnderflowException();
            }
            // Copies straight from the source array, then moves the buffer position past the
            // copied bytes. The cast to Buffer keeps the position(int) call on the base class.
            packageFormat.mExtensionData = Arrays.copyOfRange(data, byteBuffer.position(), byteBuffer.position() + packageFormat.mExtensionLength);
            ((Buffer) byteBuffer).position(byteBuffer.position() + packageFormat.mExtensionLength);
        }
        packageFormat.mEncryptType = byteBuffer.get();
        // A declared total longer than the input is rejected, while extra input bytes past the
        // total are ignored.
        if(packageFormat.mTotalLength > data.length){
            throw new BufferUnderflowException();
        }
        // The payload runs from the current position up to mTotalLength. If the total covers only
        // the header, mData stays null.
        if(byteBuffer.position() < packageFormat.mTotalLength){
            packageFormat.mData = Arrays.copyOfRange(data, byteBuffer.position(), packageFormat.mTotalLength);
        }
        return packageFormat;
    }

    public static PackageFormat create(byte[] extensionData, byte encryptType, byte[] encryptData){
        PackageFormat packageFormat = new PackageFormat();
        int length = MIN_PACKAGE_LENGTH;
        // Null and empty arrays are treated alike: the field stays null and adds nothing to the
        // length.
        if(extensionData != null && extensionData.length > 0) {
            packageFormat.mExtensionLength = (short) extensionData.length;
            packageFormat.mExtensionData = extensionData;
            length += extensionData.length;
        }
        packageFormat.mEncryptType = encryptType;
        if(encryptData != null && encryptData.length > 0){
            packageFormat.mData = encryptData;
            length += encryptData.length;
        }

        packageFormat.mTotalLength = length;
        return packageFormat;
    }

    /**
     * Room left for payload in one UDP packet after headLength bytes of header; for example, 9
     * gives 50000 - 9 = 49991.
     */
    public static int getMaxUdpDataLength(int headLength){
        return MAX_UDP_PACKAGE_LENGTH - headLength;
    }
}
