/*
 * Concrete ConfigUpdate that stores the key set as given and bases equality, hashing and text form
 * on that set alone.
 */
package app.config.update;

import androidx.annotation.NonNull;

import java.util.Set;

final class ConfigUpdateImpl extends ConfigUpdate {

    private final Set<String> updatedKeys;

    ConfigUpdateImpl(Set<String> set) {
        if (set == null) {
            throw new NullPointerException("Null updatedKeys");
        } else {
            // Stored by reference, so later changes the caller makes to the set show through.
            this.updatedKeys = set;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to any ConfigUpdate implementation whose key set is equal by Set.equals, which
        // ignores order.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ConfigUpdate)) {
            return false;
        } else {
            ConfigUpdate other = (ConfigUpdate) obj;
            return this.updatedKeys.equals(other.getUpdatedKeys());
        }
    }

    @Override
    @NonNull
    public Set<String> getUpdatedKeys() {
        return this.updatedKeys;
    }

    @Override
    public int hashCode() {
        // Equal sets give equal hashes, which keeps this consistent with equals.
        return this.updatedKeys.hashCode() ^ 1000003;
    }

    @Override
    public String toString() {
        return "ConfigUpdate{updatedKeys=" + this.updatedKeys + "}";
    }
}
