/*
 * Enumerates the two supported cloud providers, each with an id, an account type and a display
 * name. The id also serves as the storage key, which selects the prefs file and Keystore alias for
 * non-Google-Drive providers.
 */
package cloud.brimeza;

public enum CloudProvider {
    GOOGLE_DRIVE("google_drive", "googledrive", "Google Drive"),
    ONE_DRIVE("one_drive", "onedrive", "OneDrive");

    private final String id;
    private final String accountType;
    private final String displayName;

    CloudProvider(String id, String accountType, String displayName) {
        this.id = id;
        this.accountType = accountType;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the id, so renaming a ONE_DRIVE id points the store at a new file and alias, and
     * previously saved tokens are no longer found.
     */
    public String getStorageKey() {
        return id;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getDisplayName() {
        return displayName;
    }
}
