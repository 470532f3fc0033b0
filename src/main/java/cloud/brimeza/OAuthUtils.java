/*
 * Static helpers for OAuth redirect handling: a blank-string test, and a check that a callback URI
 * matches a provider's redirect, with paths normalised before comparison.
 */
package cloud.brimeza;

import android.net.Uri;
import android.text.TextUtils;

public abstract class OAuthUtils {
    /**
     * Whitespace-only strings count as blank, for example "  " gives false.
     */
    public static boolean isNonBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    // Accepts either the full configured redirect URI or the provider's scheme/host/path triple.
    public static boolean matchesRedirectUri(AuthProvider provider, Uri uri) {
        if (uri == null) return false;
        // The full-URI check also compares ports, while the scheme/host/path check below ignores
        // the port.
        Uri redirectUri = Uri.parse(provider.getRedirectUri());
        boolean redirectUriMatch = TextUtils.equals(redirectUri.getScheme(), uri.getScheme())
                && TextUtils.equals(redirectUri.getHost(), uri.getHost())
                && redirectUri.getPort() == uri.getPort()
                && TextUtils.equals(normalizePath(redirectUri.getPath()), normalizePath(uri.getPath()));
        boolean callbackShapeMatch = TextUtils.equals(provider.getScheme(), uri.getScheme())
                && TextUtils.equals(provider.getHost(), uri.getHost())
                && TextUtils.equals(normalizePath(provider.getPath()), normalizePath(uri.getPath()));
        return redirectUriMatch || callbackShapeMatch;
    }

    /**
     * Ensures a leading slash and drops trailing slashes. For example, "a/b//" becomes "/a/b",
     * null or "" becomes "/", and "///" is trimmed until only "/" is left.
     */
    public static String normalizePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "/";
        }
        String normalized = path.startsWith("/") ? path : "/" + path;
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
