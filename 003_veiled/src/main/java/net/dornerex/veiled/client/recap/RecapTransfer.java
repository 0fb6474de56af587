/*
 * Rebuilds one recap payload from fixed-size fragments and checks it against a lowercase SHA-256
 * hex digest. The constructor checks the manifest. accept is then called once per fragment and
 * returns null until every slot is filled. At that point it joins the fragments in index order,
 * verifies the digest and returns the bytes. A malformed or conflicting fragment, or a digest
 * mismatch, sets failed. That makes expired true, so any later accept throws. A changed connection
 * generation or the timeout ends the transfer the same way.
 */
package net.dornerex.veiled.client.recap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

/** Bounded fragment assembler with single-transfer ownership and exact SHA-256 verification. */
public final class RecapTransfer {
	private final Object key;
	private final long revision;
	private final long connectionGeneration;
	private final String hash;
	private final int totalBytes;
	private final int fragmentBytes;
	private final byte[][] fragments;
	private final long startedNanos;
	private final long timeoutNanos;
	private int received;
	private boolean failed;

	public RecapTransfer(Object key, long revision, long connectionGeneration, String hash,
		int fragmentCount, int totalBytes, int maxFragments, int fragmentBytes, int maxTotalBytes,
		long startedNanos, long timeoutNanos) {
		this.key = Objects.requireNonNull(key);
		// The count must equal the ceiling of totalBytes / fragmentBytes, worked out in long to
		// avoid overflow: 10000 bytes in 4096-byte fragments must be 3.
		if (revision < 0 || hash == null || !hash.matches("[0-9a-f]{64}") || fragmentCount <= 0
			|| maxFragments <= 0 || fragmentCount > maxFragments || fragmentBytes <= 0 || totalBytes <= 0
			|| maxTotalBytes <= 0 || totalBytes > maxTotalBytes || timeoutNanos <= 0
			|| (totalBytes + (long) fragmentBytes - 1) / fragmentBytes != fragmentCount)
			throw new IllegalArgumentException("Invalid recap manifest");
		this.revision = revision;
		this.connectionGeneration = connectionGeneration;
		this.hash = hash;
		this.totalBytes = totalBytes;
		this.fragmentBytes = fragmentBytes;
		this.fragments = new byte[fragmentCount][];
		this.startedNanos = startedNanos;
		this.timeoutNanos = timeoutNanos;
	}

	public boolean expired(long nowNanos, long currentConnectionGeneration) {
		// Comparing the elapsed difference, not absolute times, keeps the timeout correct if the
		// nanosecond clock wraps.
		return failed || currentConnectionGeneration != connectionGeneration || nowNanos - startedNanos >= timeoutNanos;
	}

	public boolean matchesHash(String candidateHash) { return hash.equals(candidateHash); }

	public byte[] accept(Object candidateKey, long candidateRevision, String candidateHash,
		int index, byte[] bytes, long nowNanos, long currentConnectionGeneration) {
		if (expired(nowNanos, currentConnectionGeneration)) throw new IllegalStateException("Recap transfer expired");
		// A fragment from another key, revision or hash is rejected without setting failed, so a
		// stray packet does not end this transfer.
		if (!this.key.equals(candidateKey) || this.revision != candidateRevision || !this.hash.equals(candidateHash))
			throw new IllegalArgumentException("Unexpected recap fragment");
		// Only the last fragment may be short: with 10000 bytes and 4096-byte fragments, index 2
		// must be 10000 - 8192 = 1808 bytes.
		int expected = index == fragments.length - 1 ? totalBytes - index * fragmentBytes : fragmentBytes;
		if (index < 0 || index >= fragments.length || bytes == null || bytes.length != expected) {
			failed = true;
			throw new IllegalArgumentException("Invalid recap fragment");
		}
		// A byte-identical resend is accepted and not counted twice, so received reaches the
		// fragment count only once each slot is filled.
		if (fragments[index] != null) {
			if (!Arrays.equals(fragments[index], bytes)) {
				failed = true;
				throw new IllegalArgumentException("Conflicting recap fragment");
			}
		} else {
			// The copy keeps later changes to the caller's array out of the assembled payload.
			fragments[index] = bytes.clone();
			received++;
		}
		if (received != fragments.length) return null;
		byte[] state = new byte[totalBytes];
		int offset = 0;
		for (byte[] fragment : fragments) {
			System.arraycopy(fragment, 0, state, offset, fragment.length);
			offset += fragment.length;
		}
		try {
			// HexFormat gives lowercase digits, matching the pattern the constructor requires for
			// hash.
			String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(state));
			if (!actual.equals(hash)) {
				failed = true;
				throw new IllegalArgumentException("Recap hash mismatch");
			}
		} catch (NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
		return state;
	}
}
