/*
 * Lets an object hook itself into a Registry2 through attach.
 */
package registry;

import androidx.annotation.NonNull;

public interface Attachable {
    void attach(@NonNull Registry2<?> registry);
}
