/*
 * Self-typed registry in which register returns T so calls can chain.
 */
package registry;

import androidx.annotation.NonNull;

import handlers.TypeHandler;

public interface Registry2<T extends Registry2<T> > {
    @NonNull
    <U> T register(@NonNull Class<U> clazz, @NonNull TypeHandler<? super U> listener);
}
