/*
 * Defines the list-length bound the setup codecs share, plus a check that returns sizes from 0 to
 * MAX_ROSTER and throws otherwise.
 */
package net.dornerex.veiled.network.codec.setup;

public final class RoomProtocolLimits {
  public static final int MAX_ROSTER = 4096;

  private RoomProtocolLimits() {
  }

  public static int requireRosterSize(int size) {
    if (size < 0 || size > MAX_ROSTER) throw new IllegalArgumentException("Invalid room roster size");
    return size;
  }
}
