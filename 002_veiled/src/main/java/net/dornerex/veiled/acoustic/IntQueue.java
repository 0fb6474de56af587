/*
 * A first-in, first-out queue of ints on a circular array that doubles when full.
 */
package net.dornerex.veiled.acoustic;

import java.util.NoSuchElementException;

final class IntQueue {
    private int[] values = new int[64];
    private int head;
    private int size;

    boolean isEmpty() {
        return size == 0;
    }

    void add(int value) {
        if (size == values.length) {
            // Growth copies elements in queue order to the start of the new array. For example,
            // head 60 of 64 moves slots 60 to 63, then 0 to 59, into 0 to 63. multiplyExact throws
            // instead of wrapping.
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
        --size;
        return value;
    }
}
