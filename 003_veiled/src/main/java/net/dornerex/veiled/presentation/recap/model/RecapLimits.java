/*
 * Size limits for a recap sent in fragments, with checks on counts, on the fragment manifest and
 * on each fragment's expected length. All six limits must be positive.
 */
package net.dornerex.veiled.presentation.recap.model;

public record RecapLimits(
        int maxFragments,
        int maxFragmentBytes,
        int maxTotalBytes,
        int maxRows,
        int maxListEntries,
        int maxTextDepth
) {
    public RecapLimits {
        if (maxFragments <= 0
                || maxFragmentBytes <= 0
                || maxTotalBytes <= 0
                || maxRows <= 0
                || maxListEntries <= 0
                || maxTextDepth <= 0) {
            throw new IllegalArgumentException("Limits must be positive");
        }
    }

    /**
     * Accepts values from 0 to maximum inclusive and returns the value unchanged.
     */
    public int checkedCount(int value, int maximum, String label) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + " count");
        }
        return value;
    }

    /**
     * The fragment count must equal bytes divided by the fragment size, rounded up; this is
     * computed in long so the addition can't overflow. For example, 2500 bytes at 1000 per
     * fragment need exactly 3 fragments.
     */
    public void validateManifest(int fragments, int bytes) {
        if (fragments <= 0 || fragments > maxFragments
                || bytes <= 0 || bytes > maxTotalBytes) {
            throw new IllegalArgumentException("Invalid recap manifest");
        }
        long expected = ((long) bytes + maxFragmentBytes - 1) / maxFragmentBytes;
        if (expected != fragments) {
            throw new IllegalArgumentException("Inconsistent fragment count");
        }
    }

    /**
     * Every fragment is full size except the last, which holds the remainder; in that example,
     * index 2 has 2500 - 2000 = 500 bytes.
     */
    public int expectedFragmentLength(int index, int fragments, int bytes) {
        validateManifest(fragments, bytes);
        if (index < 0 || index >= fragments) {
            throw new IllegalArgumentException("Invalid fragment index");
        }
        return index == fragments - 1
                ? bytes - Math.toIntExact((long) index * maxFragmentBytes)
                : maxFragmentBytes;
    }
}
