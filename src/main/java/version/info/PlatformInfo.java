package version.info;

import androidx.annotation.Nullable;

public final class PlatformInfo {

    @Nullable
    public static String getPlatformInfo() {
        // Returns null when the runtime class is absent at run time.
        try {
            return runtime.RuntimeVersion.CURRENT.toString();
        }
        catch (NoClassDefFoundError error) {
            return null;
        }
    }
}
