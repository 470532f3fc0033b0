/*
 * Returns the Kotlin runtime's current version string, or null when the Kotlin classes are absent.
 */
package version.info;

import androidx.annotation.Nullable;

public final class PlatformInfo {

    @Nullable
    public static String getPlatformInfo() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        }
        catch (NoClassDefFoundError error) {
            return null;
        }
    }
}
