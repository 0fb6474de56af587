/*
 * Places level-15 light blocks near players who hold a lantern-kind item and restores the replaced
 * block afterwards. byPlayer maps each lit player to their lantern and light position. byPosition
 * maps each placed light to its original state, installed state and owners, so players can share
 * one light block, which is reverted only when its last owner releases it. tick is meant to run
 * repeatedly with the current session: players who are missing, in another level, spectating, not
 * holding a lantern or no longer in the session lose their light. A block is restored only if it
 * still equals the installed light, so later changes to that block are kept.
 */
package net.dornerex.veiled.server.item.physical;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class LanternLightManager {
    private final Map<UUID, ActiveLanternLight> byPlayer = new HashMap<>();
    private final Map<BlockPos, ManagedLight> byPosition = new HashMap<>();

    /**
     * Returns an immutable copy, so callers cannot change the tracked state.
     */
    public Map<UUID, ActiveLanternLight> snapshot() {
        return Map.copyOf(byPlayer);
    }

    public void tick(GameSession session, ServerLevel level, Function<UUID, ServerPlayer> playerLookup) {
        Set<UUID> seen = new HashSet<>();
        for (GamePlayer entry : session.players()) {
            UUID playerId = entry.id();
            ServerPlayer
                    player =
                    playerLookup.apply(playerId);
            // A null here covers a player who is not found, is in another level, is spectating or
            // holds no lantern.
            UUID lanternId = player == null || player.level() != level || player.isSpectator() ? null : heldLantern(session, playerId);
            if (lanternId == null) {
                remove(playerId, level);
                continue;
            }
            seen.add(playerId);
            ActiveLanternLight
                    current =
                    byPlayer.get(playerId);
            // The light is moved when none exists, the lantern changed, the player is more than 3
            // blocks away in Manhattan distance, or the position is no longer tracked. For
            // example, a light at x 0, z 0 with the player at x 2, z 2 on the same y gives
            // distance 4, so the light moves.
            if (current == null || !current.lanternItemId().equals(lanternId) || current.lightPosition().distManhattan(player.blockPosition()) > 3 || !byPosition.containsKey(current.lightPosition())) {
                BlockPos target = findAir(level, player.blockPosition());
                if (target == null) {
                    remove(playerId, level);
                    continue;
                }
                // A new light is acquired unless the target is the same tracked position for the
                // same lantern. If acquire fails, the player's existing entry is left unchanged.
                if ((current == null || !current.lanternItemId().equals(lanternId) || !current.lightPosition().equals(target)
                        || !byPosition.containsKey(current.lightPosition()))
                        && acquire(playerId, target, level)) {
                    byPlayer.put(playerId, new ActiveLanternLight(playerId, lanternId, target.immutable()));
                    // The old light is released only when it lies at a different position, and
                    // only after the new one is held, so a shared position keeps this player's
                    // ownership.
                    if (current != null && current.lightPosition().equals(target)) {
                        byPlayer.put(playerId, new ActiveLanternLight(playerId, lanternId, target.immutable()));
                    } else if (current != null) {
                        release(playerId, current.lightPosition(), level);
                    }
                }
            }
        }
        // Tracked players who were not visited this tick are removed. The keys are copied first
        // because remove changes the map.
        for (UUID playerId : List.copyOf(byPlayer.keySet())) if (!seen.contains(playerId)) remove(playerId, level);
    }

    public void clear(ServerLevel level) {
        for (UUID playerId : List.copyOf(byPlayer.keySet())) remove(playerId, level);
    }

    public void removePlayer(UUID playerId, ServerLevel level) {
        remove(playerId, level);
    }

    /**
     * At an already tracked position, the player is added as an owner as long as the block still
     * matches the installed light; a changed block is untracked and false is returned. A new light
     * is placed only into air, and a failed setBlock also returns false.
     */
    private boolean acquire(UUID playerId, BlockPos position, ServerLevel level) {
        ManagedLight current = byPosition.get(position);
        if (current != null) {
            if (!level.getBlockState(position).equals(current.installedState())) {
                byPosition.remove(position);
                return false;
            }
            HashSet<UUID> owners = new HashSet<>(current.owners());
            owners.add(playerId);
            byPosition.put(position, new ManagedLight(position, current.originalState(), current.installedState(), owners));
            return true;
        }
        BlockState original = level.getBlockState(position);
        if (!original.isAir()) return false;
        BlockState installed = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
        if (!level.setBlock(position, installed, Block.UPDATE_ALL)) return false;
        byPosition.put(position, new ManagedLight(position.immutable(), original, installed, Set.of(playerId)));
        return true;
    }

    /**
     * Returns the first held lantern whose recorded location is Held by this player, or null.
     */
    private UUID heldLantern(GameSession session, UUID playerId) {
        return session.items().itemsHeldBy(playerId).stream()
                .map(session.items()::require)
                .filter(item -> item.kind() == ItemKind.LANTERN)
                .filter(item -> {
                    ItemLocation location = item.location();
                    return location instanceof ItemLocation.Held held && held.playerId().equals(playerId);
                })
                .map(MatchItem::id)
                .findFirst()
                .orElse(null);
    }

    // Searches rings of growing radius around the origin, at foot and head height, for an air block.
    private BlockPos findAir(ServerLevel level, BlockPos origin) {
        // Radius runs from 0 to 2 in the outer loop, so every nearer ring is tried at both heights
        // before a farther ring. The check keeps only cells on the ring's border: 1, 8 and 16
        // cells for the three rings, 50 in all over two heights, before null is returned.
        for (int radius = 0; radius <= 2; radius++)
            for (int y = 0; y <= 1; y++)
                for (int x = -radius; x <= radius; x++)
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        BlockPos candidate = origin.offset(x, y, z);
                        if (level.getBlockState(candidate).isAir()) return candidate;
                    }
        return null;
    }

    /**
     * Drops the player's mapping, then gives up their share of the light it pointed to.
     */
    private void remove(UUID playerId, ServerLevel level) {
        ActiveLanternLight current = byPlayer.remove(playerId);
        if (current == null) return;
        release(playerId, current.lightPosition(), level);
    }

    /**
     * While other owners remain, only the owner set shrinks. The last owner untracks the position
     * and restores the original block only if the light is still there.
     */
    private void release(UUID playerId, BlockPos position, ServerLevel level) {
        ManagedLight managed = byPosition.get(position);
        if (managed == null) return;
        HashSet<UUID> owners = new HashSet<>(managed.owners());
        owners.remove(playerId);
        if (!owners.isEmpty()) {
            byPosition.put(position, new ManagedLight(position, managed.originalState(), managed.installedState(), owners));
            return;
        }
        byPosition.remove(position);
        if (level.getBlockState(position).equals(managed.installedState()))
            level.setBlock(position, managed.originalState(), Block.UPDATE_ALL);
    }

    public record ActiveLanternLight(UUID playerId, UUID lanternItemId, BlockPos lightPosition) {
    }

    /**
     * The owners are copied into an immutable set, so any change in ownership builds a new record.
     */
    public record ManagedLight(BlockPos position, BlockState originalState, BlockState installedState, Set<UUID> owners) {
        public ManagedLight {
            owners = Set.copyOf(owners);
        }
    }
}
