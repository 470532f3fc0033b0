/*
 * Holds the outcome of an OAuth sign-in: the access and refresh tokens, the expiry value, the
 * user's profile fields and the granted scopes. Instances are built through the nested Builder.
 * Callers start either from newBuilder with the three token fields or from toBuilder on an
 * existing result. They then set the other fields and call build. The result has no setters, and
 * its scope list is a read-only copy, so changing it means building a new instance.
 */
package cloud.brimeza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthResult {

    private final String accessToken;
    private final String refreshToken;
    private final long expiresAt;
    private final String userId;
    private final String email;
    private final boolean emailVerified;
    private final String name;
    private final String pictureUrl;
    private final String givenName;
    private final String familyName;
    /**
     * Never null: the constructor turns null into an empty list and otherwise stores an
     * unmodifiable copy.
     */
    private final List<String> scopes;
    private final String locale;

    AuthResult(String accessToken, String refreshToken, long expiresAt, String userId, String email, boolean emailVerified,
               String name, String pictureUrl, String givenName, String familyName, String locale,
               List<String> scopes) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
        this.userId = userId;
        this.email = email;
        this.emailVerified = emailVerified;
        this.name = name;
        this.pictureUrl = pictureUrl;
        this.givenName = givenName;
        this.familyName = familyName;
        // Copying first means later changes to the caller's list, including one held by a Builder,
        // do not reach this result.
        this.scopes = Collections.unmodifiableList(scopes == null ? Collections.emptyList() : new ArrayList<>(scopes));
        this.locale = locale;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getUserId() {
        return userId;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Profile fields start as null or false and scopes as an empty list until the matching setters
     * are called.
     */
    static Builder newBuilder(String accessToken, String refreshToken, long expiresAt) {
        return new Builder()
                .setAccessToken(accessToken)
                .setRefreshToken(refreshToken)
                .setExpiresAt(expiresAt);
    }

    /**
     * Starts a builder holding every field of this result, so one value can be replaced while the
     * rest are carried over unchanged.
     */
    Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Collects field values, which are mutable until build, then passes them to the
     * package-private constructor.
     */
    static final class Builder {
        private String accessToken;
        private String refreshToken;
        private long expiresAt;
        private String userId;
        private String email;
        private boolean emailVerified;
        private String name;
        private String pictureUrl;
        private String givenName;
        private String familyName;
        private String locale;
        /**
         * Defaults to an empty list so a builder whose scopes are never set still builds a result
         * with no scopes.
         */
        private List<String> scopes = Collections.emptyList();

        Builder() {
        }

        private Builder(AuthResult result) {
            accessToken = result.accessToken;
            refreshToken = result.refreshToken;
            expiresAt = result.expiresAt;
            userId = result.userId;
            email = result.email;
            emailVerified = result.emailVerified;
            name = result.name;
            pictureUrl = result.pictureUrl;
            givenName = result.givenName;
            familyName = result.familyName;
            locale = result.locale;
            // Sharing the result's unmodifiable list is harmless here, because build copies
            // whatever list the builder holds.
            scopes = result.scopes;
        }

        Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        Builder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        Builder setExpiresAt(long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        Builder setEmailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
            return this;
        }

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        Builder setPictureUrl(String pictureUrl) {
            this.pictureUrl = pictureUrl;
            return this;
        }

        Builder setGivenName(String givenName) {
            this.givenName = givenName;
            return this;
        }

        Builder setFamilyName(String familyName) {
            this.familyName = familyName;
            return this;
        }

        Builder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        /**
         * The list is stored as given, not copied, so edits made to it before build are included
         * in the built result. Null is accepted, and the constructor turns it into an empty list.
         */
        Builder setScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        /**
         * Each call creates a new result with its own copy of the scopes, so the builder can be
         * changed and built again without affecting earlier results.
         */
        AuthResult build() {
            return new AuthResult(accessToken, refreshToken, expiresAt, userId, email, emailVerified, name, pictureUrl, givenName,
                    familyName, locale, scopes);
        }
    }
}
