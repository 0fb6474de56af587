package net.dornerex.veiled.map.cartography.editing;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Bounded idempotency history: recent outcomes kept in insertion order plus two constant-size Bloom filter generations. */
public final class EditorOperationHistory {
    /**
     * Number of most recent outcomes kept exactly; older ids are answered only through the bit
     * set.
     */
    private static final int RECENT = 4096;
    private static final int BITS = 1 << 20;
    /** Insertions per filter generation: the optimal load for BITS bits and four bits per id. */
    private static final int GENERATION = (int) (BITS * Math.log(2) / 4);
    public record Outcome(boolean accepted, long revision) {}

    private final Map<UUID, Outcome> outcomes = new LinkedHashMap<>();
    private BitSet seen = new BitSet(BITS);
    private BitSet previous = new BitSet(BITS);
    private int seenCount;
    private long latestRevision;

    public Outcome get(UUID id) {
        Outcome result = outcomes.get(id);
        if (result != null) return result;
        // If any of the id's four bits is clear in both generations, the id was not completed recently, so null is returned.
        int[] bits = bits(id);
        if (!containsAll(seen, bits) && !containsAll(previous, bits)) return null;
        // The id was evicted from the map but its bits are set. It is reported as not accepted at
        // the highest revision seen. An id that was never completed can also end up here when all
        // four of its bits collide.
        return new Outcome(false, latestRevision);
    }

    public Outcome complete(UUID id, boolean accepted, long revision) {
        // A repeated completion returns the first stored outcome and ignores the new accepted flag
        // and revision.
        Outcome existing = get(id);
        if (existing != null) return existing;
        latestRevision = Math.max(latestRevision, revision);
        if (++seenCount > GENERATION) { previous = seen; seen = new BitSet(BITS); seenCount = 1; }
        for (int bit : bits(id)) seen.set(bit);
        Outcome outcome = new Outcome(accepted, revision);
        outcomes.put(id, outcome);
        // Evicts the oldest insertion to keep at most RECENT entries. Bits are dropped only when a generation rotates.
        if (outcomes.size() > RECENT) outcomes.remove(outcomes.keySet().iterator().next());
        return outcome;
    }

    public Outcome recover(UUID id, long revision) {
        return complete(id, false, revision);
    }

    private static boolean containsAll(BitSet set, int[] bits) {
        for (int bit : bits) if (!set.get(bit)) return false;
        return true;
    }

    private static int[] bits(UUID id) {
        long a = id.getMostSignificantBits();
        long b = id.getLeastSignificantBits();
        a ^= a >>> 33; a *= -49064778989728563L; a ^= a >>> 33;
        b ^= b >>> 33; b *= -4265267296055464877L; b ^= b >>> 33;
        // BITS is a power of two, so masking with BITS - 1 yields an index in [0, BITS).
        return new int[]{(int)a & BITS - 1, (int)b & BITS - 1, (int)(a + b) & BITS - 1, (int)(a + 3L * b) & BITS - 1};
    }
}
