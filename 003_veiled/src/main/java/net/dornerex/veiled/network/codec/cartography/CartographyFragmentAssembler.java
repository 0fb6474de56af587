/*
 * Rebuilds a cartography payload from fixed 16384-byte fragments that may arrive in any order or
 * more than once. Each fragment is copied to its offset in a buffer preallocated to the announced
 * size, and a bit set tracks which indices have arrived. Once accept reports completion, finish
 * checks the SHA-256 hash against the manifest value and returns a copy of the bytes.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.Arrays;
import java.util.BitSet;

import net.dornerex.veiled.network.payload.cartography.CartographyManifestPayload;

public final class CartographyFragmentAssembler {

	private final byte[] bytes;
	private final BitSet received = new BitSet();
	private final int fragments;
	private final String hash;

	public CartographyFragmentAssembler(String hash, int size, int fragments) {
		// Hash, size and fragment count are checked by the manifest's own validation before the
		// buffer is allocated.
		CartographyManifestPayload.validate(hash, size, fragments, 0L);
		this.hash = hash;
		this.fragments = fragments;
		bytes = new byte[size];
	}

	/**
	 * Returns true once every fragment index has been received, false while any is still missing.
	 */
	public boolean accept(int index, byte[] data) {
		if (index < 0 || index >= fragments) {
			throw new IllegalArgumentException("Invalid fragment index");
		}
		int offset = index * 16384;
		// Every fragment is 16384 bytes except the last; e.g. size 40000 with 3 fragments puts
		// index 2 at offset 32768 with 7232 bytes expected.
		if (data.length != Math.min(16384, bytes.length - offset)) {
			throw new IllegalArgumentException("Invalid fragment length");
		}
		// A repeat of a fragment must match the stored bytes exactly; an identical repeat is
		// accepted without effect.
		if (received.get(index)) {
			if (!Arrays.equals(bytes, offset, offset + data.length, data, 0, data.length)) {
				throw new IllegalArgumentException("Conflicting fragment");
			}
		} else {
			System.arraycopy(data, 0, bytes, offset, data.length);
			received.set(index);
		}
		return received.cardinality() == fragments;
	}

	public byte[] finish() {
		// Throws when fragments are still missing or the reassembled bytes do not hash to the
		// announced value.
		if (received.cardinality() != fragments || !CartographyCodec.hash(bytes).equals(hash)) {
			throw new IllegalArgumentException("Cartography hash mismatch");
		}
		// Returns a clone so later use of the result cannot alter the assembler's buffer.
		return bytes.clone();
	}
}
