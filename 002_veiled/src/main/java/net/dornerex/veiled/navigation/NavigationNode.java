/*
 * Holds one graph node's id, world position and kind; a null kind is rejected, and the short
 * constructor defaults the kind to ground.
 */
package net.dornerex.veiled.navigation;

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
