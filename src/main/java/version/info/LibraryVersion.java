/*
 * Abstract pair of a library name and a version; create builds the concrete
 * AutoValueLibraryVersion.
 */
package version.info;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

@AutoValue
abstract class LibraryVersion {
    static LibraryVersion create(final String libraryName, final String version) {
        return new AutoValueLibraryVersion(libraryName, version);
    }

    @Nonnull
    public abstract String getLibraryName();

    @Nonnull
    public abstract String getVersion();
}
