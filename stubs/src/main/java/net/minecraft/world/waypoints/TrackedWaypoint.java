// Stand-in for Minecraft's TrackedWaypoint (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.waypoints;

import com.mojang.datafixers.util.Either;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A locator-bar marker a client tracks: whose it is (a player id or a name) and where it is. */
public class TrackedWaypoint {
    private final Either<UUID, String> id;
    private Vec3 position;

    public TrackedWaypoint(Either<UUID, String> id, Vec3 position) {
        this.id = id;
        this.position = position;
    }

    public Either<UUID, String> id() {
        return id;
    }

    public double distanceSquared(Entity from) {
        return from.position().distanceToSqr(position);
    }
}
