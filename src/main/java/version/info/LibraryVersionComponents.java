/*
 * Builds Firebase components that add LibraryVersion entries to a set, either with a fixed version
 * string or with one computed from the Context when the component is created.
 */
package version.info;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponents {

    /**
     * Context is declared as required so the container can supply it to resolveVersion, and the
     * supplier runs only when the factory does.
     */
    public static Component<?> withLazyVersion(final String libraryName, final VersionSupplier<Context> supplier) {
        return Component.intoSetBuilder(LibraryVersion.class).add(Dependency.required(Context.class)).factory(container -> resolveVersion(libraryName, supplier, container)).build();
    }

    public static Component<?> ofVersion(final String libraryName, final String version) {
        return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    private static LibraryVersion resolveVersion(final String libraryName, final VersionSupplier supplier, final ComponentContainer container) {
        return LibraryVersion.create(libraryName, supplier.apply(container.get(Context.class)));
    }

    public interface VersionSupplier<T> {
        String apply(final T value);
    }
}
