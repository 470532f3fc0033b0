/*
 * One generic method pairing a model class with an executor and a matching event handler.
 */
package app.dispatch;

import com.google.firebase.events.EventHandler;

import java.util.concurrent.Executor;

public interface Dispatcher {

    <T> void load(Class<T> modelClass, Executor callback, EventHandler<? super T> target);
}
