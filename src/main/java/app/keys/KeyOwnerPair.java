/*
 * Pairs a key object with an Owner for use in hash-based lookups, matching on key identity and
 * owner equality.
 */
package app.keys;

final class KeyOwnerPair {
    final Object key;
    final Owner owner;
    /**
     * Starts true; volatile, so a change made on one thread is seen by others.
     */
    volatile boolean valid;

    KeyOwnerPair(Object key, Owner owner) {
        this.key = key;
        this.owner = owner;
        this.valid = true;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof KeyOwnerPair))
            return false;
        KeyOwnerPair that = (KeyOwnerPair) other;
        // Compares by identity, so two equal but distinct key objects do not match.
        if (this.key != that.key)
            return false;
        if (!this.owner.equals(that.owner))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null key throws NullPointerException here.
        return this.key.hashCode() + this.owner.id.hashCode();
    }
}
