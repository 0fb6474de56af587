/*
 * Growable circular FIFO of primitive ints, starting with 64 slots and doubling when full.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.NoSuchElementException;

final class IntQueue {
    private int[] values = new int[64];
    private int head;
    private int size;

    boolean isEmpty() {
        return size == 0;
    }

    void add(int value) {
        // When full, elements are copied oldest first into the new array; for example head 60 with
        // 64 items copies slots 60 to 63, then 0 to 59, so head resets to 0.
        if (size == values.length) {
            int[] grown = new int[Math.multiplyExact(values.length, 2)];
            for (int index = 0; index < size; index++) {
                grown[index] = values[(head + index) % values.length];
            }
            values = grown;
            head = 0;
        }
        values[(head + size++) % values.length] = value;
    }

    int remove() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        int value = values[head];
        head = (head + 1) % values.length;
        size--;
        return value;
    }
}
