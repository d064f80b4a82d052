// Stand-in for the host's API type: a named cache of entities, each keyed by its @Id field.
package com.pb.spectrum.api.cache;

import java.util.Set;

public interface EntityCache<K, V> {

	V get(K key);

	void put(V entity);

	void remove(K key);

	Set<K> keySet();
}
