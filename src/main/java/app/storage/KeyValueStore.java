/*
 * A two-level map from an owner object to that owner's string-keyed values. Both methods
 * synchronize on the store instance, so calls from several threads run one at a time. A missing
 * owner or key reads as null, and put creates an owner's inner map on its first write.
 */
package app.storage;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStore {

  private Map<Object, Map<String, Object>> store;

  public KeyValueStore() {
    this.store = new HashMap<Object, Map<String,Object>>();
  }

  public synchronized Object get(Object owner, String key) {
    Map<String, Object> storeContext = store.get(owner);
    if (storeContext == null) {
      return null;
    }

    // A key stored with a null value and an absent key both return null.
    return storeContext.get(key);
  }

  public synchronized void put(Object owner, String key, Object value) {
    Map<String, Object> storeContext = store.get(owner);
    if (storeContext == null) {
      store.put(owner, new HashMap<String, Object>());
      storeContext = store.get(owner);
    }

    storeContext.put(key, value);
  }

}
