/*
 * Holds the AES parameters shared with AESEncryptHelper and a lazily created singleton that
 * derives a 16-byte root key and a per-user encrypt key. getRootKey rebuilds the root key on every
 * call by XOR-folding the int table. generateEncryptKey encrypts the user id under that key and
 * trims or fills the Base64 result to KeyLength characters; setEncryptKey can later overwrite it.
 */
package com.obtazo.swiftlink.mirror.encrypt;

public class KeyGenerator {

    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final int KeyLength = 16;

    public static String iv = "0892029207920300";


    // Placeholder: 64 key values XOR-folded into the 16-byte root key
    private static int Root_Key_LIST[] = new int[64];

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private volatile static KeyGenerator _instance = null;

    private String mEncryptKey = "";
    private KeyGenerator(){

    }

    public static KeyGenerator getInstance(){
        if(_instance == null){
            synchronized (KeyGenerator.class){
                if(_instance == null){
                    _instance = new KeyGenerator();
                }
            }
        }
        return _instance;
    }

    public String getEncryptKey() {
        return mEncryptKey;
    }

    public void setEncryptKey(String key){
        mEncryptKey = key;
    }

    public boolean generateEncryptKey(long userId){
        if(userId == 0)
            return false;
        try {
            String key = AESEncryptHelper.encrypt(Long.toString(userId), getRootKey());
            // An id of up to 15 digits fits one AES block, giving 24 Base64 characters, so the
            // first 16 are kept. A null result throws here, and the catch returns false.
            if (key.length() <= KeyLength)
                mEncryptKey = padRight(key, 16, 'X');
            else
                mEncryptKey = key.substring(0, KeyLength);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    public byte[] getRootKey() {
        return getKey(Root_Key_LIST);
    }

    private byte[] getKey(int[] mKey) {
        byte[] key = new byte[16];
        for (int i = 0; i < Root_Key_LIST.length; ++i) {
            // Each table entry is XORed into slot i % 16, so entries 0, 16, 32 and 48 all fold
            // into byte 0. The compound assignment keeps only the low byte of each int.
            key[i % 16] ^= mKey[i];
        }
        return key;
    }
    /**
     * Builds length - size copies of chr and places them before str; strings already at or above
     * length come back unchanged.
     */
    private String padRight(String str, int length, char chr){
        int size = str.length();
        String padRight = "";
        if(size < length){
            for(int i=0;i < length - size;i++) {
                padRight = padRight + chr;
            }
        }

        return (padRight + str);
    }
}
