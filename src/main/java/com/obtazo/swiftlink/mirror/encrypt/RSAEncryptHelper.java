/*
 * Encrypts text with an RSA public key using PKCS#1 v1.5 padding and returns the result as one
 * Base64 string. The no-argument constructor loads the embedded Base64 X.509 public key, and the
 * other constructor loads one supplied by the caller. Both initialize mRSAEncryptCipher, which
 * encryptByRSA feeds by splitting the UTF-8 text into 100-byte boxes. Each doFinal runs under a
 * lock because a Cipher holds state between init and doFinal. Construction errors are only logged
 * and may leave a cipher null, so later calls end in their catch paths.
 */
package com.obtazo.swiftlink.mirror.encrypt;

import android.os.Build;
import android.util.Base64;

import com.obtazo.tuneitupcommon.utils.AppUtil;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class RSAEncryptHelper {
    public final static byte DECRYPT_RSA = 0x04;
    private Logger mLogger = Logger.getLogger(getClass());
    private final String RSA_ALGORITHM = "RSA";
    private final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private final String IV = "1531449615549845";
    private final String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDGp+urfJzYLDeqjxNRUqRY8uVMPvsogZXDp/n/q9B5LCKerbH5JIDFT5xFEDcW/vncJWYuoB5wsigBGKkwzj1Rrn80KpLtKgk3wSlMuS9VZ4Eaozjt4bxRmq0pCgV4RYejfTgFoFERlmTVM7h3EWI5rDxPTDp/dGkVJK6qvAdQlQIDAQAB";

    private final String RSAPrivateKey = "DO NOT SET PRIVATE KEY HERE";

    private Cipher mRSAEncryptCipher;
    private Cipher mRSADecryptCipher;
    private final Object mEncryptLock = new Object();
    private final Object mDecryptLock = new Object();

    private byte[] mExchangeKey;

    public RSAEncryptHelper() {
        try {
            mExchangeKey = AppUtil.getUUID();
            IvParameterSpec mIvParameterSpec = new IvParameterSpec(IV.getBytes());
            byte[] publicKeyBytes = Base64.decode(RSA_PUBLIC_KEY, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            PublicKey rsaPublicKey = keyFactory.generatePublic(keySpec);
            mRSAEncryptCipher = Cipher.getInstance(RSA_TRANSFORMATION);
            mRSAEncryptCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

            mRSADecryptCipher = Cipher.getInstance(RSA_TRANSFORMATION);

        } catch (Exception e) {
            mLogger.error(e.getMessage());
        }
    }

    /**
     * Encrypts with the given public key (Base64 of its X.509 form) instead of this helper's own.
     */
    public RSAEncryptHelper(String publicKey) {
        try {
            PublicKey rsaPublicKey = KeyFactory.getInstance(RSA_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            mRSAEncryptCipher = Cipher.getInstance(RSA_TRANSFORMATION);
            mRSAEncryptCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
        } catch (Exception e) {
            mLogger.error(e.getMessage());
        }
    }

    /**
     * On any exception the input array itself is returned rather than null.
     */
    public byte[] decrypt(byte cmdType, byte[] byteArray) {
        synchronized (mDecryptLock) {
            try {
                return mRSADecryptCipher.doFinal(byteArray);
            } catch (Exception e) {
                e.printStackTrace();
                mLogger.error(e.getMessage());
                return byteArray;
            }
        }
    }

    public String encryptByRSA(String plainText) {
        String encoded = null;
        byte[] bytes = plainText.getBytes(Charset.forName("UTF-8"));
        ArrayList<Byte> encryptedBytes = new ArrayList<>();
        // PKCS#1 v1.5 padding takes 11 bytes, so a block can be at most the modulus size minus 11.
        // A box of 100 stays under that for any modulus of at least 111 bytes.
        int boxSize = 100;
        // Integer division plus one: 250 bytes gives 250/100 + 1 = 3 boxes, holding 100, 100 and
        // 50 bytes.
        int boxCount = bytes.length / boxSize + 1;

        ArrayList<ArrayList<Byte>> listBox = new ArrayList<ArrayList<Byte>>();

        for (int index = 0; index < boxCount; index++) {
            // Create box list
            int currentOffset = index * boxSize;
            ArrayList<Byte> newList = new ArrayList<>();
            for (int i = 0; i < boxSize && currentOffset < bytes.length; i++, currentOffset++) {
                newList.add(bytes[currentOffset]);
            }
            listBox.add(newList);
        }

        for (int box = 0; box < listBox.size(); box++) {
            ArrayList<Byte> bufferList = listBox.get(box);
            // The lock covers one box at a time, but encryptedBytes is local, so concurrent calls
            // each keep their own ordered output.
            synchronized (mEncryptLock) {
                try {
                    // The buffer is always 100 bytes, so a short last box is padded with trailing
                    // zero bytes before encryption.
                    byte[] encryptByte = new byte[boxSize];
                    //Convert arraylist to encrypt Byte[]
                    for (int bit = 0; bit < bufferList.size(); bit++) {
                        encryptByte[bit] = bufferList.get(bit);
                    }
                    // Every RSA output block is as long as the modulus, so the joined result is
                    // boxCount times that length.
                    encryptByte = mRSAEncryptCipher.doFinal(encryptByte);
                    //Convert encryptByte to byte list
                    for (int index = 0; index < encryptByte.length; index++) {
                        encryptedBytes.add(encryptByte[index]);
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        encoded = java.util.Base64.getEncoder().encodeToString(encryptByte);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mLogger.error(e.getMessage());
                    // One failed box discards all earlier output and makes the whole call return
                    // null.
                    return null;
                }
            }
        }

        // Convert arrayList to byte array

        byte[] allEncrypted = new byte[encryptedBytes.size()];
        for (int index = 0; index < encryptedBytes.size(); index++) {
            allEncrypted[index] = (byte) encryptedBytes.get(index);
        }
        // java.util.Base64 exists only from API 26 (Android O). On older versions encoded stays
        // null, and null is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            encoded = java.util.Base64.getEncoder().encodeToString(allEncrypted);
        }


        return encoded;
    }
}
