/* Stand-in for the APM agent's API (the host program can't be had here): a map with weak keys. */
package com.wily.util.adt;

public interface IWeakIdentityMap {

	void putWeak(Object key, Object value);

	Object getWeak(Object key);
}
