/*
 * Keeps the client's copy of door rules for the match being loaded. matchLoading sets the match
 * and dimension and drops any old snapshot, receive accepts snapshots only for that match and
 * dimension, and clear resets everything on disconnect. current hides the snapshot whenever the
 * client level is not the match dimension, so door returns null and mayUse returns false there.
 * mayUse decides access from the phase, the rule flags, and which side of the door the player
 * stands on.
 */
package net.dornerex.veiled.client.session;

import java.util.HashMap;
import java.util.UUID;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.acoustic.access.DoorSpaceResolver;
import net.dornerex.veiled.infrastructure.acoustic.runtime.DoorGeometry;
import net.dornerex.veiled.network.payload.gameplay.spatial.PortalInteractionSnapshotPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientPortalPolicyState {
    private static UUID activeMatch;
    private static Identifier activeDimension;
    private static PortalInteractionSnapshotPayload snapshot;

    private ClientPortalPolicyState() {}

    public static void matchLoading(UUID match, Identifier dimension) {
        activeMatch = match;
        activeDimension = dimension;
        snapshot = null;
    }

    public static boolean isMatchWorld(ClientLevel level) {
        return activeMatch != null
            && activeDimension != null
            && level.dimension().identifier().equals(activeDimension);
    }

    /**
     * A rejected snapshot leaves the stored one untouched.
     */
    public static void receive(PortalInteractionSnapshotPayload next) {
        if (activeMatch == null
            || !activeMatch.equals(next.matchId())
            || !next.dimension().equals(activeDimension)) return;
        // An older revision is dropped and an equal one replaces the stored snapshot: with 5
        // stored, 4 is ignored and 5 is accepted.
        if (snapshot != null && next.revision() < snapshot.revision()) return;
        // Reject snapshots that list the same door twice.
        var entries = new HashMap<BlockPos, PortalInteractionSnapshotPayload.DoorInteractionRule>();
        // putIfAbsent returns the earlier rule on a duplicate position, which discards the whole
        // snapshot.
        for (var rule : next.doors()) if (entries.putIfAbsent(rule.lowerPosition(), rule) != null) return;
        snapshot = next;
    }

    public static PortalInteractionSnapshotPayload current() {
        var level = Minecraft.getInstance().level;
        return snapshot == null || level == null || !isMatchWorld(level)
            ? null : snapshot;
    }

    /**
     * Linear scan by lower position; returns null when there is no visible snapshot or no matching
     * door.
     */
    public static PortalInteractionSnapshotPayload.DoorInteractionRule door(BlockPos lower) {
        var policy = current();
        return policy == null ? null : policy.doors().stream()
            .filter(rule -> rule.lowerPosition().equals(lower)).findFirst().orElse(null);
    }

    public static boolean mayUse(Player player, PortalInteractionSnapshotPayload.DoorInteractionRule rule, BlockState state) {
        var policy = current();
        if (policy == null || policy.nightLocked()) return false;
        // Outside FREE_DAY, with bypass, an owner override or a breached door, access is granted
        // without any geometry check.
        if (policy.phase() != MatchPhase.FREE_DAY || policy.administratorBypass()
            || rule.ownerOverride() || rule.breached()) return true;
        try {
            // Refuses when the door's current closed panel face differs from the one the rule was
            // built for.
            if (DoorGeometry.closedPanelFace(state) != rule.closedPanelFace()) return false;
            var geometry = DoorGeometry.panelGeometry(state, true);
            // Classifies the player's bounding box against the panel bounds, relative to the
            // rule's exterior side.
            var side = DoorSpaceResolver.classify(player.getBoundingBox(), rule.lowerPosition(),
                rule.exterior(), geometry.bounds());
            return switch (side) {
                case EXTERIOR -> rule.exteriorRoomOwned();
                case INTERIOR -> rule.interiorRoomOwned();
                // A player straddling the panel is refused.
                case OVERLAPPING -> false;
            };
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    public static void clear() {
        activeMatch = null;
        activeDimension = null;
        snapshot = null;
    }
}
