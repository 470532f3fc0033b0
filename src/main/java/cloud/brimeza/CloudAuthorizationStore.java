/*
 * Persists one AuthResult per cloud provider in a private SharedPreferences file. The result is
 * serialized to JSON and encrypted with AES-GCM under an AES-256 Android Keystore key that is
 * created on first use. The stored value is the Base64 IV and ciphertext joined by ':'. Google
 * Drive uses the unsuffixed file and key names, while other providers append their storage key.
 * load returns null on any failure, so unreadable data behaves like no data.
 */
package cloud.brimeza;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Secure storage for authorization tokens using Android Keystore encryption.
 */
final class CloudAuthorizationStore {
    private static final Logger log = Logger.getLogger("CloudAuthorizationStore");
    private static final String PREFS_NAME = "auth_info_secure";
    private static final String KEY_ALIAS_PREFIX = "com.obtazo.swiftlink.mirror.AUTH_INFO_KEY";

    private final SharedPreferences prefs;
    private final String keyAlias;

    CloudAuthorizationStore(@NonNull Context context, @NonNull CloudProvider provider) {
        // For example, ONE_DRIVE uses the key alias prefix plus ".one_drive" and the prefs file
        // "auth_info_secure_one_drive".
        this.keyAlias = provider == CloudProvider.GOOGLE_DRIVE
                ? KEY_ALIAS_PREFIX
                : KEY_ALIAS_PREFIX + "." + provider.getStorageKey();
        this.prefs = context.getApplicationContext().getSharedPreferences(
                provider == CloudProvider.GOOGLE_DRIVE
                        ? PREFS_NAME
                        : PREFS_NAME + "_" + provider.getStorageKey(),
                Context.MODE_PRIVATE
                                                                         );
    }

    @Nullable
    AuthResult load() {
        String encrypted = prefs.getString("encrypted_auth_info", null);
        if (encrypted == null || encrypted.isEmpty()) {
            return null;
        }
        // Any failure returns null: a malformed value, a deleted or changed key (GCM tag check
        // fails), or bad JSON. Callers therefore see a signed-out state rather than an exception.
        try {
            String json = decrypt(encrypted);
            JSONObject obj = new JSONObject(json);
            AuthResult info = new AuthResult(
                    optStringOrNull(obj, "accessToken"),
                    optStringOrNull(obj, "refreshToken"),
                    readExpiry(obj),
                    optStringOrNull(obj, "userId"),
                    optStringOrNull(obj, "email"),
                    obj.optBoolean("emailVerified", false),
                    optStringOrNull(obj, "name"),
                    optStringOrNull(obj, "givenName"),
                    optStringOrNull(obj, "familyName"),
                    optStringOrNull(obj, "pictureUrl"),
                    optStringOrNull(obj, "locale"),
                    toStringList(obj.optJSONArray("grantedScopes"))
            );
            log.debug("CloudAuthorizationInfo loaded from encrypted storage");
            return info;
        } catch (Exception e) {
            log.error("Failed to load CloudAuthorizationInfo", e);
            return null;
        }
    }

    boolean save(@Nullable AuthResult info) {
        // A null result means sign-out. The stored entry is removed and success is reported
        // without waiting for the write.
        if (info == null) {
            clear();
            return true;
        }
        try {
            JSONObject obj = new JSONObject();
            putNullableString(obj, "accessToken", info.getAccessToken());
            putNullableString(obj, "refreshToken", info.getRefreshToken());
            // Written under the newer expiry key, so readExpiry never needs the "expiresIn"
            // fallback for data saved here.
            obj.put("accessTokenExpiresAtMillis", info.getExpiresAt());
            putNullableString(obj, "userId", info.getUserId());
            putNullableString(obj, "email", info.getEmail());
            obj.put("emailVerified", info.isEmailVerified());
            putNullableString(obj, "name", info.getName());
            putNullableString(obj, "givenName", info.getPictureUrl());
            putNullableString(obj, "familyName", info.getGivenName());
            putNullableString(obj, "pictureUrl", info.getFamilyName());
            putNullableString(obj, "locale", info.getLocale());

            JSONArray grantedScopes = new JSONArray();
            for (String scope : info.getScopes()) {
                grantedScopes.put(scope);
            }
            obj.put("grantedScopes", grantedScopes);

            String encrypted = encrypt(obj.toString());
            // commit is synchronous, so the return value reflects whether the write reached disk,
            // unlike the apply used in clear.
            boolean saved = prefs.edit()
                    .putString("encrypted_auth_info", encrypted)
                    .commit();
            if (!saved) {
                log.error("SharedPreferences rejected the CloudAuthorizationInfo write");
                return false;
            }
            log.debug("CloudAuthorizationInfo saved to encrypted storage");
            return true;
        } catch (Exception e) {
            log.error("Failed to save CloudAuthorizationInfo", e);
            return false;
        }
    }

    void clear() {
        prefs.edit().remove("encrypted_auth_info").apply();
    }

    @NonNull
    private String encrypt(@NonNull String plainText) throws
            java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException {

        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With randomized encryption required on the key, no IV is supplied. The cipher generates
        // a fresh one, which must be stored alongside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        // Combine IV and encrypted data
        String ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP);
        String encryptedB64 = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // Base64 never produces ':', so the first colon always separates IV from ciphertext. The
        // ciphertext part includes the 128-bit GCM tag.
        return ivB64 + ":" + encryptedB64;
    }

    @NonNull
    private String decrypt(@NonNull String encryptedData) throws
            java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException {

        // A limit of 2 splits only on the first colon. Input without a colon is rejected before
        // any Base64 or crypto work.
        String[] parts = encryptedData.split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid encrypted data format");
        }

        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);

        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the default GCM tag written by encrypt. Tampered data or
        // a different key fails in doFinal.
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * synchronized stops two threads using this instance from both generating a key for the alias.
     * The key persists in the Keystore and is reused after that.
     */
    @NonNull
    private synchronized SecretKey getOrCreateKey() throws
            java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.KeyStoreException, java.security.NoSuchAlgorithmException,
            java.security.NoSuchProviderException, java.security.UnrecoverableKeyException,
            java.security.cert.CertificateException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Keystore secret keys have no password, hence null. If the key was removed, a new one is
        // made and earlier ciphertext can no longer be decrypted.
        SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
        if (key != null) {
            return key;
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build();

        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    @NonNull
    private static List<String> toStringList(@Nullable JSONArray array) {
        // Missing and empty arrays both yield an immutable empty list. Empty-string entries are
        // skipped.
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, null);
            if (value != null && !value.isEmpty()) {
                list.add(value);
            }
        }
        return list;
    }

    @Nullable
    private static String optStringOrNull(@NonNull JSONObject obj, @NonNull String key) {
        // Maps an explicit JSON null, or a missing key, to Java null.
        return obj.has(key) && !obj.isNull(key) ? obj.optString(key, null) : null;
    }

    private static void putNullableString(@NonNull JSONObject obj, @NonNull String key, @Nullable String value) throws JSONException {
        // JSONObject.put with a null value removes the key, so JSONObject.NULL is stored instead
        // to keep the field present as null.
        obj.put(key, value != null ? value : JSONObject.NULL);
    }

    private static long readExpiry(@NonNull JSONObject obj) {
        // Prefers the absolute expiry time. It falls back to "expiresIn", and returns 0 when
        // neither is present.
        return obj.has("accessTokenExpiresAtMillis")
                ? obj.optLong("accessTokenExpiresAtMillis", 0L)
                : obj.optLong("expiresIn", 0L);
    }
}
