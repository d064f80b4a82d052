// Stand-in for the host's API type: creates and deletes the host's named entity caches.
package com.pb.spectrum.api.cache;

public interface EntityCacheFactory {

	<K, V> EntityCache<K, V> getCache(String name, Class<V> type);

	void deleteCache(String name);
}
