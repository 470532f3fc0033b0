package app.config.update;

import com.google.firebase.remoteconfig.internal.s_2;

import registration.ListenerRegistration;

/**
 * Adapts an s_2 object to ListenerRegistration, exposing it unchanged through a public final
 * field.
 */
public final class ConfigUpdateRegistration implements ListenerRegistration {
    public final s_2 registration;

    public ConfigUpdateRegistration(s_2 registration) {
        this.registration = registration;
    }
}
