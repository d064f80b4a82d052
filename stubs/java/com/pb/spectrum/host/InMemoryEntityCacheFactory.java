// Stand-in for the host: its entity caches, held in this process's memory instead of the host's
// distributed store. An entity is keyed by the value of its @Id field.
package com.pb.spectrum.host;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.Id;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryEntityCacheFactory implements EntityCacheFactory {

	private final Map<String, InMemoryEntityCache<?, ?>> caches = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> EntityCache<K, V> getCache(String name, Class<V> type) {
		return (EntityCache<K, V>) caches.computeIfAbsent(name, n -> new InMemoryEntityCache<K, V>(idField(type)));
	}

	@Override
	public void deleteCache(String name) {
		caches.remove(name);
	}

	public Set<String> getCacheNames() {
		return new HashSet<>(caches.keySet());
	}

	private static Field idField(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Id.class)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		throw new IllegalArgumentException(type + " has no @Id field");
	}

	private static class InMemoryEntityCache<K, V> implements EntityCache<K, V> {

		private final Map<K, V> entities = new ConcurrentHashMap<>();
		private final Field idField;

		InMemoryEntityCache(Field idField) {
			this.idField = idField;
		}

		@Override
		public V get(K key) {
			return entities.get(key);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void put(V entity) {
			try {
				entities.put((K) idField.get(entity), entity);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void remove(K key) {
			entities.remove(key);
		}

		@Override
		public Set<K> keySet() {
			return entities.keySet();
		}
	}
}
