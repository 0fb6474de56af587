/*
 * Rebuilds a transfer of known length from fixed-size fragments that may arrive in any order or
 * more than once. The bytes go into a buffer allocated through the admission check. Callers feed
 * fragments to accept until it returns true, then call finish for the sealed bytes, and call close
 * to release the buffer.
 */
package net.dornerex.veiled.infrastructure.navigation.runtime;

import java.io.IOException;
import java.util.BitSet;

import net.dornerex.veiled.infrastructure.navigation.storage.NavigationAdmission;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationBytes;

public final class NavigationFragmentAssembler implements AutoCloseable {
  private final int length;
  private final int count;
  private final NavigationBytes.Buffer buffer;
  private final BitSet fragments;
  private int received;

  public NavigationFragmentAssembler(int length, int count, NavigationAdmission admission, Runnable evictOptional)
    throws IOException {
    // Transfers are capped at 64 MiB.
    if (length <= 0
      || length > 67108864
      || count != (length + NavigationTransferData.FRAGMENT_BYTES - 1) / NavigationTransferData.FRAGMENT_BYTES) {
      throw new IllegalArgumentException("Invalid transfer bounds");
    }

    this.length = length;
    this.count = count;
    this.fragments = new BitSet(count);
    this.buffer = NavigationBytes.allocate(length, admission, evictOptional);
  }

  public boolean accept(int index, byte[] bytes) {
    // Every fragment must be FRAGMENT_BYTES long except the last, which holds the remainder. For
    // length 40000, count is 3 and fragment 2 must be 40000 - 32768 = 7232 bytes.
    if (index < 0 || index >= count
      || bytes.length != Math.min(NavigationTransferData.FRAGMENT_BYTES, length - index * NavigationTransferData.FRAGMENT_BYTES)) {
      throw new IllegalArgumentException("Invalid fragment length or index");
    }

    int offset = index * NavigationTransferData.FRAGMENT_BYTES;
    // A repeated index is accepted only if its bytes equal the stored copy, so a duplicate never
    // counts twice toward completion.
    if (fragments.get(index)) {
      if (!buffer.matches(offset, bytes)) {
        throw new IllegalArgumentException("Conflicting fragment");
      }
    } else {
      buffer.copy(offset, bytes);
      fragments.set(index);
      received++;
    }

    return received == count;
  }

  public NavigationBytes finish() {
    if (received != count) {
      throw new IllegalStateException("Incomplete navigation transfer");
    }
    return buffer.seal();
  }

  @Override
  public void close() {
    buffer.close();
  }
}
