package com.dradato.bookshelf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map that keeps every value put under a key, in the order they were put, so one title id
 * can name all the book views that show that title.
 */
public class MultiMap<K, V> {

    /**
     * A key is stored only with its first value, so every list held has at least one value.
     */
    private final HashMap<K, List<V>> map = new HashMap<K, List<V>>();

    public void put(K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(value);
    }

    /**
     * All values put under the key, or null when none was.
     */
    public List<V> get(K key) {
        // This is the map's own list, so changes made to it change the map.
        return map.get(key);
    }

    /**
     * Every value of every key.
     */
    public List<V> values() {
        // A new list on each call: the keys in HashMap order, each key's values in the order they
        // were put.
        List<V> all = new ArrayList<V>();
        for (List<V> list : map.values()) {
            all.addAll(list);
        }
        return all;
    }

    /**
     * The number of values held.
     */
    public int size() {
        // Counts values, not keys: two values under one key count 2.
        int size = 0;
        for (List<V> list : map.values()) {
            size += list.size();
        }
        return size;
    }

    public void clear() {
        // Drops every key, so get returns null for all of them afterwards.
        map.clear();
    }
}
