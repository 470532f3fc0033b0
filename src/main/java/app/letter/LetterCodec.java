/*
 * Turns Letters into framed byte packets and back. Write optionally compresses the body,
 * optionally encrypts it with the per-instance key, and joins length-prefixed frames. Read walks
 * the same frames and undoes encryption, then compression. Each frame is a five-character
 * zero-padded decimal length followed by that many bytes. The compression flag travels inside the
 * LetterPacket, but the encryption choice and key are fixed per codec, so reader and writer must
 * agree on both.
 */
package app.letter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Locale;

import n1.LogUtil;
import V0.CryptoConstants;
import Z0.AesCipher;
import Z0.Compressor;
import Z0.Signer;

public final class LetterCodec {

    public boolean encrypted;
    /**
     * Set once in the constructor; the same key encrypts in write and decrypts in read.
     */
    public String randomKey;

    public LetterCodec(boolean encrypted) {
        this.encrypted = encrypted;
        this.randomKey = com.alipay.sdk.m.y.q.a(24);
    }

    public Letter read(LetterPacket data, String sign) {
        ByteArrayInputStream bais = null;
        String envelopData = null;
        String bodyData = null;
        try {
            byte[] bytes = data.getData();
            bais = new ByteArrayInputStream(bytes);

            // first read envelop data
            byte[] lengthBuf = new byte[5];
            // The prefix is five ASCII digits, e.g. 00042 means the next 42 bytes are the
            // envelope.
            bais.read(lengthBuf);
            int length = parseLength(new String(lengthBuf));
            byte[] envelopBuf = new byte[length];
            bais.read(envelopBuf);
            envelopData = new String(envelopBuf);

            // second read body data
            lengthBuf = new byte[5];
            bais.read(lengthBuf);
            length = parseLength(new String(lengthBuf));
            // A zero-length body frame leaves bodyData null, which yields a Letter with a null
            // body.
            if (length > 0) {
                byte[] bodyBuf = new byte[length];
                bais.read(bodyBuf);
                if (this.encrypted) {
                    // Decryption must come before decompression, the reverse of write, which
                    // compresses before encrypting.
                    bodyBuf = decrypt(randomKey, bodyBuf, sign);
                }
                if (data.isCompressed()) {
                    bodyBuf = Compressor.decompress(bodyBuf);
                }
                bodyData = new String(bodyBuf);
            }
        } catch (Exception e) {
            LogUtil.d(e);
            // Any failure, such as a non-numeric length prefix, makes the whole read return null.
            return null;
        } finally {
            try {
                if (bais != null) bais.close();
            } catch (Exception e) {
            }
        }

        if (envelopData == null && bodyData == null) return null;
        return new Letter(envelopData, bodyData);
    }

    public LetterPacket write(Letter letter, boolean compress, String sign) {
        if (letter == null) return null;
        byte[] envelopBuf = letter.getEnvelop().getBytes();
        byte[] bodyBuf = letter.getBody().getBytes();
        if (compress) {
            try {
                bodyBuf = Compressor.compress(bodyBuf);
            } catch (Exception e) {
                // If compression throws, the raw body is sent and the packet is marked
                // uncompressed, so read skips decompression.
                compress = false;
            }
        }

        byte[] data;
        if (this.encrypted) {
            // The encrypted layout is three frames: envelope, then the key's signature over a
            // constant, then the encrypted body.
            data = packFrames(envelopBuf,
                    sign(this.randomKey, CryptoConstants.SIGN_DATA),
                    encrypt(this.randomKey, bodyBuf, sign));
        } else {
            data = packFrames(envelopBuf, bodyBuf);
        }
        return new LetterPacket(compress, data);
    }

    public static int parseLength(String lengthStr) {
        return Integer.parseInt(lengthStr);
    }

    public static String formatLength(int length) {
        // Lengths are zero-padded to five digits, e.g. 7 becomes 00007, so a frame must stay at or
        // below 99999 bytes to fit the five-byte prefix that read expects.
        return String.format(Locale.US, "%05d", length);
    }

    public static byte[] sign(String key, String data) {
        return Signer.sign(key, data);
    }

    public static byte[] encrypt(String key, byte[] data, String sign) {
        return AesCipher.encrypt(key, data, sign);
    }

    public static byte[] packFrames(byte[]... dataArray) {
        // Returns null when given no frames, and also when writing throws, after logging.
        if (dataArray == null || dataArray.length == 0) {
            return null;
        }

        byte[] result = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (byte[] data : dataArray) {
                String lengthStr = formatLength(data.length);
                dos.write(lengthStr.getBytes());
                dos.write(data);
            }
            dos.flush();
            result = baos.toByteArray();
        } catch (Exception e) {
            LogUtil.d(e);
        } finally {
            try {
                if (baos != null) baos.close();
            } catch (Exception e) {
            }
            try {
                if (dos != null) dos.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static byte[] decrypt(String key, byte[] data, String sign) {
        return AesCipher.decrypt(key, data, sign);
    }
}
