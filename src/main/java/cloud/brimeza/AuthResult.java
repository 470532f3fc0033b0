package cloud.brimeza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds tokens and profile data as final fields. To change any of them, copy through toBuilder and
 * build a new instance.
 */
public final class AuthResult {

    private final String accessToken;
    private final String refreshToken;
    private final long expiresAt;
    private final String idToken;
    private final String email;
    private final boolean emailVerified;
    private final String nickname;
    private final String username;
    private final String profileUrl;
    private final String coverUrl;
    private final List<String> scopes;
    private final String tokenType;

    AuthResult(String accessToken, String refreshToken, long expiresAt, String idToken, String email, boolean emailVerified,
               String nickname, String username, String profileUrl, String coverUrl, String tokenType,
               List<String> scopes) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
        this.idToken = idToken;
        this.email = email;
        this.emailVerified = emailVerified;
        this.nickname = nickname;
        this.username = username;
        this.profileUrl = profileUrl;
        this.coverUrl = coverUrl;
        // Copies the list so later changes to the caller's list do not show here. A null becomes
        // an empty list, so getScopes never returns null.
        this.scopes = Collections.unmodifiableList(scopes == null ? Collections.emptyList() : new ArrayList<>(scopes));
        this.tokenType = tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getName() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public String getLocale() {
        return username;
    }

    public String getPicture() {
        return profileUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getIdToken() {
        return idToken;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public String getTokenType() {
        return tokenType;
    }

    /**
     * Sets only the three token fields. Every other field keeps the Builder default.
     */
    static Builder newBuilder(String accessToken, String refreshToken, long expiresAt) {
        return new Builder()
                .setAccessToken(accessToken)
                .setRefreshToken(refreshToken)
                .setExpiresAt(expiresAt);
    }

    /**
     * Starts from every current value, so a caller can replace a few fields and keep the rest.
     */
    Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Defaults: strings are null, expiresAt is 0, emailVerified is false and scopes is an empty
     * list.
     */
    static final class Builder {
        private String accessToken;
        private String refreshToken;
        private long expiresAt;
        private String idToken;
        private String email;
        private boolean emailVerified;
        private String nickname;
        private String username;
        private String profileUrl;
        private String coverUrl;
        private String tokenType;
        private List<String> scopes = Collections.emptyList();

        Builder() {
        }

        private Builder(AuthResult result) {
            accessToken = result.accessToken;
            refreshToken = result.refreshToken;
            expiresAt = result.expiresAt;
            idToken = result.idToken;
            email = result.email;
            emailVerified = result.emailVerified;
            nickname = result.nickname;
            username = result.username;
            profileUrl = result.profileUrl;
            coverUrl = result.coverUrl;
            tokenType = result.tokenType;
            // Passes the existing unmodifiable list along. build copies it again, so sharing it
            // here is harmless.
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

        Builder setIdToken(String idToken) {
            this.idToken = idToken;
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

        Builder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        Builder setProfileUrl(String profileUrl) {
            this.profileUrl = profileUrl;
            return this;
        }

        Builder setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        Builder setTokenType(String tokenType) {
            this.tokenType = tokenType;
            return this;
        }

        /**
         * A null is allowed, and build turns it into an empty list. The list is copied only at
         * build, so changes made to it before then are included.
         */
        Builder setScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        AuthResult build() {
            return new AuthResult(accessToken, refreshToken, expiresAt, idToken, email, emailVerified, nickname, username, profileUrl,
                    coverUrl, tokenType, scopes);
        }
    }
}
