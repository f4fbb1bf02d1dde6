/*
 * Stand-in for the APM agent's API (the host program can't be had here): makes the weak maps the
 * agent hands out, each backed by a synchronized java.util.WeakHashMap.
 */
package com.wily.util.adt;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ConcurrentMapFactory {

	public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name) {
		final Map<Object, Object> map = Collections.synchronizedMap(new WeakHashMap<Object, Object>());
		return new IWeakIdentityMap() {
			public void putWeak(Object key, Object value) {
				map.put(key, value);
			}

			public Object getWeak(Object key) {
				return map.get(key);
			}
		};
	}
}
