package net.dorrilin.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Basic implementation of BiMap using two HashMaps.
 */
public class BiMap<K, V> extends HashMap<K, V> {

  private BiMap<V, K> inverseMap;

  public BiMap() {
    // The two maps point at each other, so inverse().inverse() returns this same instance.
    inverseMap = new BiMap<V, K>(this);
  }

  private BiMap(BiMap<V, K> biMap) {
    inverseMap = biMap;
  }

  /**
   * Always adds the value to the map regardless if it is unique.
   */
  public V forcePut(K key, V value) {
    K originalKey = inverseMap.get(value);
    // Keys are compared by reference here, while put compares them with equals.
    if (originalKey != null && originalKey != key) {
      remove(originalKey);
    }
    // inversePut writes straight to the HashMap, which skips the uniqueness check and avoids
    // endless recursion between the two maps.
    inverseMap.inversePut(value, key);
    return dropOldValue(super.put(key, value), value);
  }

  public BiMap<V, K> inverse() {
    return inverseMap;
  }

  public K inverseGet(V value) {
    return inverseMap.get(value);
  }

  private V inversePut(K key, V value) {
    return super.put(key, value);
  }

  /**
   * Takes a value that a key held out of the inverse map, unless the key still holds it. value is
   * what the key holds now, null once it is removed.
   */
  private V dropOldValue(V oldValue, V value) {
    if (oldValue != null && !oldValue.equals(value)) {
      inverseMap.inverseRemove(oldValue);
    }
    return oldValue;
  }

  private V inverseRemove(Object key) {
    return super.remove(key);
  }

  private void inverseClear() {
    super.clear();
  }

  @Override
  public V put(K key, V value) {
    K originalKey = inverseMap.get(value);
    // A value may be mapped again only to the key that already holds it. Replacing a key's value
    // removes the old value from the inverse map.
    if (originalKey != null && !originalKey.equals(key)) {
      throw new IllegalArgumentException("Value already present in map");
    }
    inverseMap.inversePut(value, key);
    return dropOldValue(super.put(key, value), value);
  }

  @Override
  public V remove(Object key) {
    return dropOldValue(super.remove(key), null);
  }

  @Override
  public void clear() {
    super.clear();
    inverseMap.inverseClear();
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> map) {
    for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Returns the values contained in the map, as the key set of the
   * inverse map.
   */
  public Set<V> values() {
    // Returns the inverse map's live key set rather than HashMap's own values view.
    return inverseMap.keySet();
  }
}
