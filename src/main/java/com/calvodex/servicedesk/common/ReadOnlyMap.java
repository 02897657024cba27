/*
 * Extends HashMap and blocks every mutating method of Map and HashMap, so a filled map can be
 * handed out to be read only. The content is set once through the HashMap constructor. Each
 * overridden mutator first calls refuse, which throws while the seal flag is on, and defers to
 * HashMap only otherwise.
 */
package com.calvodex.servicedesk.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A map that can be read but not changed once it is made from another map.
 */
public class ReadOnlyMap<K, V> extends HashMap<K, V> {

    /**
     * Both constructors set this to true and nothing changes it, so every overridden mutator below
     * always throws.
     */
    private final boolean sealed;

    /**
     * An empty read-only map.
     */
    public ReadOnlyMap() {
        super();
        sealed = true;
    }

    /**
     * The entries are copied by the HashMap constructor, which runs before sealed is assigned, so
     * refuse does not block the fill.
     */
    public ReadOnlyMap(Map<? extends K, ? extends V> values) {
        super(values);
        sealed = true;
    }

    /**
     * Throws UnsupportedOperationException, the same type the JDK's unmodifiable collections throw
     * on writes.
     */
    private void refuse() {
        if (sealed) {
            throw new UnsupportedOperationException("The map is read-only");
        }
    }

    /**
     * The check comes before the delegation, so a refused call leaves the map untouched.
     */
    @Override
    public V put(K key, V value) {
        refuse();
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        refuse();
        super.putAll(m);
    }

    @Override
    public V remove(Object key) {
        refuse();
        return super.remove(key);
    }

    @Override
    public void clear() {
        refuse();
        super.clear();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        refuse();
        return super.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        refuse();
        return super.remove(key, value);
    }

    @Override
    public V replace(K key, V value) {
        refuse();
        return super.replace(key, value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        refuse();
        return super.replace(key, oldValue, newValue);
    }

    /**
     * HashMap's functional methods, computeIfAbsent and those below, write entries directly rather
     * than through put. They are overridden too, because blocking put alone would not stop them.
     */
    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        refuse();
        return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        refuse();
        return super.computeIfPresent(key, remappingFunction);
    }

    @Override
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        refuse();
        return super.compute(key, remappingFunction);
    }

    @Override
    public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        refuse();
        return super.merge(key, value, remappingFunction);
    }

    @Override
    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        refuse();
        super.replaceAll(function);
    }
}
