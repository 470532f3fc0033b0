/*
 * Builds a user-agent string from every LibraryVersion in the Firebase component set, plus the
 * versions registered with VersionProvider. The set is joined once at construction, while
 * VersionProvider's versions are read again on each getUserAgent call, so later registrations
 * still appear.
 */
package version.info;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class VersionInfoComponent implements VersionComponentInterface {
    private final String versionString;
    private final VersionProvider versionProvider;

    VersionInfoComponent(final Set<LibraryVersion> libraryVersions, final VersionProvider versionProvider) {
        // Computed once, so the string does not change even if the set changes after construction.
        this.versionString = joinVersions(libraryVersions);
        this.versionProvider = versionProvider;
    }

    public static Component<VersionComponentInterface> createComponent() {
        return Component.builder(VersionComponentInterface.class).add(Dependency.setOf(LibraryVersion.class)).factory(container -> createInstance(container)).build();
    }

    private static VersionComponentInterface createInstance(final ComponentContainer container) {
        return new VersionInfoComponent(container.setOf(LibraryVersion.class), VersionProvider.getInstance());
    }

    /**
     * Joins entries as name/version pairs separated by single spaces, in the set's iteration
     * order; for example, a 1.0 and b 2 give "a/1.0 b/2", and an empty set gives an empty string.
     */
    private static String joinVersions(final Set<LibraryVersion> libraryVersions) {
        final StringBuilder builder = new StringBuilder();
        final Iterator<LibraryVersion> iterator = libraryVersions.iterator();

        while(iterator.hasNext()) {
            final LibraryVersion libraryVersion = iterator.next();
            builder.append(libraryVersion.getLibraryName());
            builder.append('/');
            builder.append(libraryVersion.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }

        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // With no registered versions the cached string is returned unchanged, so no trailing
        // space is appended.
        if (this.versionProvider.getRegisteredVersions().isEmpty()) {
            return this.versionString;
        }
        else {
            final StringBuilder builder = new StringBuilder();
            builder.append(this.versionString);
            builder.append(" ");
            builder.append(joinVersions(this.versionProvider.getRegisteredVersions()));
            return builder.toString();
        }
    }
}
