/*
 * Rebuilds a byte payload from 16384-byte fragments that may arrive in any order. Each index is
 * stored once, and a repeat must match it byte for byte. finish joins the fragments only after
 * every index has arrived.
 */
package net.dornerex.veiled.navigation;

import java.util.Arrays;

/** Order-independent fixed-size fragment reassembler with conflict rejection. */
public final class NavigationFragmentAssembler {
    private final int length;
    private final byte[][] fragments;
    private int received;

    public NavigationFragmentAssembler(int length, int count) {
        // The count must equal length divided by 16384, rounded up, so 40000 bytes needs 3
        // fragments. Length is capped at 64 MiB.
        if (length <= 0 || length > 64 * 1024 * 1024 || count != ((length + 16383) / 16384))
            throw new IllegalArgumentException("Invalid transfer bounds");
        this.length = length;
        fragments = new byte[count][];
    }

    public boolean accept(int index, byte[] bytes) {
        // Only the last fragment may be shorter; for 40000 bytes, index 2 must hold 7232 bytes.
        if (index < 0 || index >= fragments.length
            || bytes.length != Math.min(16384, length - index * 16384))
            throw new IllegalArgumentException("Invalid fragment length or index");
        // Cloning means later changes to the caller's array cannot alter stored data, and an
        // identical repeat does not raise the received count.
        if (fragments[index] == null) { fragments[index] = bytes.clone(); received++; }
        else if (!Arrays.equals(fragments[index], bytes)) throw new IllegalArgumentException("Conflicting fragment");
        return received == fragments.length;
    }

    public byte[] finish() {
        if (received != fragments.length) throw new IllegalStateException("Incomplete navigation transfer");
        byte[] result = new byte[length];
        for (int index = 0; index < fragments.length; index++)
            System.arraycopy(fragments[index], 0, result, index * 16384, fragments[index].length);
        return result;
    }
}
