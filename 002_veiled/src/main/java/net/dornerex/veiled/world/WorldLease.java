/*
 * Identifies one leased Minecraft level by id, purpose, owner and template id.
 */
package net.dornerex.veiled.world;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public record WorldLease(
        String id,
        WorldPurpose purpose,
        UUID owner,
        String templateId,
        ServerLevel level
) {
}
