/*
 * Identifies one role tenure by player and generation, keying the latest lineage event.
 */
package net.dornerex.veiled.presentation.recap;

import java.util.UUID;

record RoleHolder(
        UUID player,
        int generation
) {
}
