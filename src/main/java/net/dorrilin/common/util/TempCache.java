/*
 * Stores each value with an absolute expiry time, computed as the current time plus expiryMS.
 * Expired entries are removed only when get finds them.
 */
package net.dorrilin.common.util;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class TempCache<K,V> {
	
	private Map<K,V>    data = new HashMap<>();
	private Map<K,Long> expirationTimestamps = new HashMap<>();
	
	public void put(K key,V value,long expiryMS) {
		this.data.put(key,value);
		this.expirationTimestamps.put(key,System.currentTimeMillis() + expiryMS);
	}
	
	@Nullable
	public V get(K key) {
		V value = this.data.get(key);
		// An entry counts as expired once its expiry time is at or before now, so an expiryMS of 0
		// usually expires it at once.
		if ( value != null && this.expirationTimestamps.get(key) <= System.currentTimeMillis() ) {
			value = null;
			this.data.remove(key);
			this.expirationTimestamps.remove(key);
		}
		return value;
	}
}
