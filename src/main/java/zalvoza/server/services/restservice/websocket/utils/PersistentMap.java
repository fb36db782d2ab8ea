/*
 * Offers a Map view of a ConcurrentHashMap held by PersistentObject and reached through get().
 * Reads delegate straight to that map. put, putIfAbsent, compute, remove, putAll and clear
 * delegate and then call save(), even when nothing changed. Changes made through keySet, values or
 * entrySet, or to a value in place, are not followed by a save here.
 */
package zalvoza.server.services.restservice.websocket.utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Map backed by a persisted ConcurrentHashMap; modifying operations save the
 * map after changing it.
 */
public class PersistentMap<K, V> extends PersistentObject<ConcurrentHashMap<K, V>> implements Map<K, V>, Serializable {

	public PersistentMap(String path) {
		// The double cast passes the raw ConcurrentHashMap class as the typed class, since a
		// generic class literal cannot be written.
		super(path, (Class<ConcurrentHashMap<K, V>>) (Class<?>) ConcurrentHashMap.class);
	}

	@Override
	public int size() {
		return get().size();
	}

	@Override
	public boolean isEmpty() {
		return get().isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return get().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return get().containsValue(value);
	}

	@Override
	public V get(Object key) {
		// The no-argument get() returns the backing map; this overload looks up a single key in
		// it.
		return get().get(key);
	}

	@Override
	public V put(K key, V value) {
		V previousValue = get().put(key, value);
		save();
		return previousValue;
	}

	@Override
	public V putIfAbsent(K key, V value) {
		V returnedValue = get().putIfAbsent(key, value);
		save();
		return returnedValue;
	}

	@Override
	public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		// If the function returns null, ConcurrentHashMap removes the key; the function runs under
		// that map's lock for the key and must not change this map itself.
		V newMapping = get().compute(key, remappingFunction);
		save();
		return newMapping;
	}

	@Override
	public V remove(Object key) {
		V oldValue = get().remove(key);
		save();
		return oldValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		get().putAll(m);
		save();
	}

	@Override
	public void clear() {
		get().clear();
		save();
	}

	@Override
	public Set<K> keySet() {
		// Returns the backing map's live view, so removals through it change the map without
		// calling save().
		return get().keySet();
	}

	@Override
	public Collection<V> values() {
		return get().values();
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return get().entrySet();
	}
}
