/*
 * Kinds of movement between waypoints, each with a fixed numeric id. fromId reverses the mapping
 * and throws for an unknown id such as 0.
 */
package net.dornerex.veiled.navigation;

public enum TraversalType {
    WALK(1),
    JUMP(2),
    CLIMB(3);

    private final int id;

    TraversalType(int id) { this.id = id; }

    public int id() { return id; }

    public static TraversalType fromId(int id) {
        for (TraversalType type : values()) if (type.id == id) return type;
        throw new IllegalArgumentException("Unknown traversal type: " + id);
    }
}
