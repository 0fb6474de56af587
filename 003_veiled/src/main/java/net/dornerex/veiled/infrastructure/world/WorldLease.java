/*
 * Ties a leased ServerLevel to its id, purpose, owner, template id and lifecycle ownership. The
 * compact constructor rejects a null value in every component except owner. For SERVER_PRIMARY
 * ownership it also requires a non-null owner and the LOBBY purpose.
 */
package net.dornerex.veiled.infrastructure.world;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public record WorldLease(
        String id,
        WorldPurpose purpose,
        UUID owner,
        String templateId,
        ServerLevel level,
        WorldLifecycleOwnership ownership
) {
    public WorldLease {
        Objects.requireNonNull(id);
        Objects.requireNonNull(purpose);
        Objects.requireNonNull(templateId);
        Objects.requireNonNull(level);
        Objects.requireNonNull(ownership);
        // Example: SERVER_PRIMARY with purpose MATCH throws IllegalArgumentException.
        // SERVER_PRIMARY with a null owner throws NullPointerException before the purpose check.
        if (ownership == WorldLifecycleOwnership.SERVER_PRIMARY) {
            Objects.requireNonNull(owner);
            if (purpose != WorldPurpose.LOBBY) {
                throw new IllegalArgumentException("Primary binding must be a lobby");
            }
        }
    }

    public WorldLease(
            String id,
            WorldPurpose purpose,
            UUID owner,
            String templateId,
            ServerLevel level
    ) {
        // Defaults to DISPOSABLE_RUNTIME, so a null owner passes here.
        this(id, purpose, owner, templateId, level, WorldLifecycleOwnership.DISPOSABLE_RUNTIME);
    }
}
