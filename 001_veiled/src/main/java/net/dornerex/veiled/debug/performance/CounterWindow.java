/*
 * Lock-guarded running sum that ignores negative amounts; each drain returns the total since the
 * previous drain and resets it.
 */
package net.dornerex.veiled.debug.performance;

final class CounterWindow {

    private long value;

    synchronized void add (long amount) {
        if (amount >= 0L) this.value += amount;
    }

    synchronized long drain () {
        long result = this.value;
        this.value = 0L;
        return result;
    }
}
