/*
 * Value type wrapping a set of updated config key names. create builds ConfigUpdateImpl, which
 * rejects null.
 */
package app.config.update;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

import java.util.Set;

@AutoValue
public abstract class ConfigUpdate {


    @NonNull

    public static ConfigUpdate create(@NonNull Set<String> set) {
        return new ConfigUpdateImpl(set);
    }

    @NonNull
    public abstract Set<String> getUpdatedKeys();
}
