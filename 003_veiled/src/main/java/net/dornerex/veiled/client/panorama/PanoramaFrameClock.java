/*
 * Numbers frames globally: begin stores a stamp with the next increasing id, and current returns
 * the last stamp (id 0 at 0 nanoseconds before any begin). Consumers compare ids to detect
 * repeated or skipped frames.
 */
package net.dornerex.veiled.client.panorama;

public final class PanoramaFrameClock {
    public record Stamp(long frameId, long nanos) {}

    private static long nextId;
    private static Stamp current = new Stamp(0L, 0L);

    private PanoramaFrameClock() {}

    public static Stamp begin(long nanos) {
        return current = new Stamp(++nextId, nanos);
    }

    public static Stamp current() {
        return current;
    }
}
