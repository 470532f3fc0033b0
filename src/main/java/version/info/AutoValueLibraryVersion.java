/*
 * Immutable value implementation of LibraryVersion, returned by LibraryVersion.create, holding a
 * library name and a version with value equality and a readable toString.
 */
package version.info;

import java.util.Objects;

import javax.annotation.Nonnull;

final class AutoValueLibraryVersion extends LibraryVersion {
    private final String libraryName;
    private final String version;

    AutoValueLibraryVersion(final String libraryName, final String version) {
        // Null arguments fail here with a NullPointerException, so equals and hashCode can
        // dereference both fields without checks.
        this.libraryName = Objects.requireNonNull(libraryName, "Null libraryName");
        this.version = Objects.requireNonNull(version, "Null version");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        else if (other instanceof LibraryVersion) {
            final LibraryVersion that = (LibraryVersion)other;
            // Compares against any LibraryVersion through its getters, not only against this
            // class.
            return this.libraryName.equals(that.getLibraryName()) && this.version.equals(that.getVersion());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the two hashes with the constant 1000003, so equal name and version give equal
        // hashes, as equals requires.
        return (this.libraryName.hashCode() ^ 1000003) * 1000003 ^ this.version.hashCode();
    }

    @Override
    @Nonnull
    public String getLibraryName() {
        return this.libraryName;
    }

    @Override
    @Nonnull
    public String getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("LibraryVersion{");
        builder.append("libraryName=");
        builder.append(this.libraryName);
        builder.append(", ");
        builder.append("version=");
        builder.append(this.version);
        builder.append("}");
        return builder.toString();
    }
}
