/*
 * Least-recently-used index keyed by object identity. An IdentityHashMap finds entries, and a
 * doubly linked list through the entries orders them from least to most recently touched. get and
 * put move an entry to the tail and stamp it with the caller's time. Nothing here evicts, so
 * callers read oldest and remove it themselves.
 */
package net.dornerex.veiled.client.screen.widgets;

import java.util.IdentityHashMap;
import java.util.Objects;

public final class IdentityLru<K, V> {
    /**
     * List node that also records the time passed to its last get or put.
     */
    public static final class Entry<K, V> {
        private final K key;
        private V value;
        private long touched;
        private Entry<K, V> previous;
        private Entry<K, V> next;

        public K key() {
            return key;
        }

        public long touched() {
            return touched;
        }

        Entry(K key, V value, long touched) {
            this.key = key;
            this.value = value;
            this.touched = touched;
        }
    }

    private final IdentityHashMap<K, Entry<K, V>> index = new IdentityHashMap<>();
    /**
     * The head is the least recently touched entry and the tail the most recent; both are null
     * when empty.
     */
    private Entry<K, V> first;
    private Entry<K, V> last;

    /**
     * A miss returns null and changes nothing; a hit moves the entry to the tail.
     */
    public V get(K key, long now) {
        var entry = index.get(key);
        if (entry == null) {
            return null;
        }

        touch(entry, now);
        return entry.value;
    }

    /**
     * Keys match by identity, so two equal but distinct keys get separate entries. An existing key
     * keeps its node and only takes the new value and time.
     */
    public void put(K key, V value, long now) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        var entry = index.get(key);
        if (entry != null) {
            entry.value = value;
            touch(entry, now);
            return;
        }

        entry = new Entry<>(key, value, now);
        index.put(key, entry);
        append(entry);
    }

    public V remove(K key) {
        var entry = index.remove(key);
        if (entry == null) {
            return null;
        }

        unlink(entry);
        return entry.value;
    }

    public Entry<K, V> oldest() {
        return first;
    }

    public int size() {
        return index.size();
    }

    private void touch(Entry<K, V> entry, long now) {
        entry.touched = now;
        if (entry == last) {
            return;
        }
        unlink(entry);
        append(entry);
    }

    private void append(Entry<K, V> entry) {
        entry.previous = last;
        entry.next = null;
        if (last == null) {
            first = entry;
        } else {
            last.next = entry;
        }
        last = entry;
    }

    /**
     * Fixes the neighbours or the head and tail, then clears the node's own links so a later
     * append starts clean.
     */
    private void unlink(Entry<K, V> entry) {
        if (entry.previous == null) {
            first = entry.next;
        } else {
            entry.previous.next = entry.next;
        }
        if (entry.next == null) {
            last = entry.previous;
        } else {
            entry.next.previous = entry.previous;
        }
        entry.next = null;
        entry.previous = null;
    }
}
