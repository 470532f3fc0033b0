/*
 * Encrypts and decrypts strings with AES using the fixed IV from KeyGenerator, producing and
 * consuming Base64 text, plus root-key wrappers that take the key from KeyGenerator's singleton.
 * String-key overloads convert the key to UTF-8 bytes and delegate to the byte-key versions, which
 * build the cipher from KeyGenerator.ALGORITHM and TRANSFORMATION. Empty input and the shown
 * failure paths return null rather than throwing, so callers must null-check the result.
 */
package com.obtazo.swiftlink.mirror.encrypt;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class AESEncryptHelper {
    private static Logger Log4j = Logger.getLogger(AESEncryptHelper.class);
    /**
     * Empty input returns null before the root key is built, and any exception is logged and also
     * turns into null.
     */
    public static String encryptWithRootKey(String string) {
        try {
            if (TextUtils.isEmpty(string))
                return null;
            return AESEncryptHelper.encrypt(string, KeyGenerator.getInstance().getRootKey());
        } catch (Exception e) {
            Log4j.info("decryptWithRootKey, encrypt failed");
            return null;
        }
    }
    public static String decryptWithRootKey(String string) {
        try {
            if (TextUtils.isEmpty(string))
                return null;
            return AESEncryptHelper.decrypt(string, KeyGenerator.getInstance().getRootKey());
        } catch (Exception e) {
            Log4j.info("decryptWithRootKey, decrypt failed,  content:" + string);
            return null;
        }
    }
    /**
     * AES accepts only 16, 24 or 32 key bytes. A 16-character ASCII key gives 16 UTF-8 bytes and
     * AES-128; other lengths make cipher init throw, which the byte overload catches and maps to
     * null.
     */
    public static String encrypt(String cleartext, String key){
        if(TextUtils.isEmpty(cleartext) || TextUtils.isEmpty(key))
            return null;
        return encrypt(cleartext,key.getBytes(Charset.forName("UTF-8")));
    }

    public static String encrypt(String cleartext,byte[] key) {
        if (TextUtils.isEmpty(cleartext))
            return null;
        if(key == null || key.length == 0)
            return null;
        byte[] result ;

        try {
            byte[] iv = KeyGenerator.iv.getBytes(Charset.forName("UTF-8"));
            byte[] textVector = cleartext.getBytes(Charset.forName("UTF-8"));

            SecretKeySpec secretKeySpec = new SecretKeySpec(key, KeyGenerator.ALGORITHM);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            byte[] arr = ivSpec.getIV();

            Cipher cipher = Cipher.getInstance(KeyGenerator.TRANSFORMATION);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

            result = cipher.doFinal(textVector);

            // NO_WRAP keeps the output on one line, and the DEFAULT flag used when decoding
            // accepts that form.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        }  catch (Exception e){
            Log.e("encrypt : ",e.toString());
            return null;
        }
    }

    public static String decrypt(String cleartext,String key) {
        try {
            if (TextUtils.isEmpty(cleartext))
                return null;
            if (TextUtils.isEmpty(key))
                return null;
            return decrypt(cleartext, key.getBytes(Charset.forName("UTF-8")));
        }catch (Exception e){

            return null;
        }
    }

    public static String decrypt(String cleartext, byte[] key){
        if (TextUtils.isEmpty(cleartext))
            return null;
        try {
            byte[] iv = KeyGenerator.iv.getBytes(Charset.forName("UTF-8"));
            byte[] textVector = Base64.decode(cleartext, Base64.DEFAULT);


            SecretKeySpec secretKeySpec = new SecretKeySpec(key, KeyGenerator.ALGORITHM);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance(KeyGenerator.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

            byte[] result = cipher.doFinal(textVector);

            // A wrong key or IV usually fails the PKCS5 padding check in doFinal, which lands in
            // the catch and returns null.
            return new String(result,"UTF-8");
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Identity pass-through that returns its argument unchanged with no encryption; the
     * one-argument encrypt below does the same.
     */
    public static String decrypt(String cleartext){
        return  cleartext;
    }

    public static String encrypt(String cleartext){
        return  cleartext;
    }

}
