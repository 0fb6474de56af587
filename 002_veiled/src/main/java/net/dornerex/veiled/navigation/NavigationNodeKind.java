/*
 * Kinds of navigation node, each with a stable integer id so a kind can be stored as a number and
 * read back.
 */
package net.dornerex.veiled.navigation;

public enum NavigationNodeKind {
    GROUND(1),
    LADDER(2);

    private final int id;

    NavigationNodeKind(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * Linear scan over the two kinds; an unknown id throws rather than returning null.
     */
    public static NavigationNodeKind fromId(int id) {
        for (NavigationNodeKind kind : values()) {
            if (kind.id == id) {
                return kind;
            }
        }
        throw new IllegalArgumentException("Unknown navigation node kind: " + id);
    }
}
