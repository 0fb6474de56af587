/*
 * Holds an encoded navigation artifact with its hash and graph, and serves the bytes in slices of
 * 16 KiB.
 */
package net.dornerex.veiled.navigation;

import java.util.Arrays;

public final class NavigationTransferData {
    public static final int FRAGMENT_BYTES = 16 * 1024;
    private final byte[] encoded;
    private final String hash;
    private final NavigationGraph graph;

    public NavigationTransferData(LoadedNavigationArtifact artifact) {
        this.graph = artifact.graph();
        this.encoded = artifact.encoded();
        this.hash = artifact.hash();
    }

    public NavigationGraph graph() { return graph; }
    public int length() { return encoded.length; }
    public String hash() { return hash; }
    /**
     * Ceiling division: 40000 bytes give 3 fragments, and the last is 7232 bytes long. An empty
     * payload gives 0 fragments, so every index is rejected.
     */
    public int fragments() { return (encoded.length + FRAGMENT_BYTES - 1) / FRAGMENT_BYTES; }

    public byte[] fragment(int index) {
        if (index < 0 || index >= fragments()) throw new IllegalArgumentException("Invalid fragment index");
        return Arrays.copyOfRange(encoded, index * FRAGMENT_BYTES,
                Math.min(encoded.length, (index + 1) * FRAGMENT_BYTES));
    }
}
