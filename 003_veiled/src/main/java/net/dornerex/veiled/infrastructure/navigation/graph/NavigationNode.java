/*
 * Graph vertex with an id, a position and a non-null kind. The two-argument constructor makes a
 * GROUND node.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public record NavigationNode(int id, Vec3 position, NavigationNodeKind kind) {
    public NavigationNode {
        Objects.requireNonNull(kind);
    }

    public NavigationNode(int id, Vec3 position) {
        this(id, position, NavigationNodeKind.GROUND);
    }
}
