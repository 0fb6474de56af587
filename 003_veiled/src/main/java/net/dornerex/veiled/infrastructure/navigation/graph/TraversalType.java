/*
 * Ways an edge is traversed, each with a fixed numeric id. fromId reverses the mapping for 1 to 3
 * and throws IllegalArgumentException for any other value.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

public enum TraversalType {
    WALK(1), JUMP(2), CLIMB(3);

    private final int id;

    TraversalType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static TraversalType fromId(int id) {
        return switch (id) {
            case 1 -> WALK;
            case 2 -> JUMP;
            case 3 -> CLIMB;
            default -> throw new IllegalArgumentException("Unknown traversal type: " + id);
        };
    }
}
