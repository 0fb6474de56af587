/*
 * Handles fingerprint powder used on a dropped item. It checks the interaction, confirms that both
 * stacks match the session's item records, runs an Inspect popup command through the session's
 * item operations, and sends the player the ids of the items the operation reports as affected.
 * investigate returns false only when the held item is not powder or the target is not an item
 * entity. Every later exit returns true, whether or not the inspection actually happened.
 */
package net.dornerex.veiled.network.receiver.photography;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.items.item.ItemPopupCommand;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemOperationResult;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.payload.gameplay.feedback.FingerprintResultPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.dornerex.veiled.server.item.physical.MatchPhysicalAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

public final class FingerprintNetworking {
    private FingerprintNetworking() {
    }

    public static boolean investigate(
            ServerPlayer player,
            Entity target,
            InteractionHand hand
    ) {
        if (VeiledItems.kind(player.getItemInHand(hand).getItem()) != ItemKind.FINGERPRINT_POWDER) {
            return false;
        }
        if (!(target instanceof ItemEntity entity)) {
            return false;
        }

        var manager = ServerRuntime.get(player.level().getServer());
        var session = manager.session();
        // 64.0 is the squared reach of 8 blocks
        if (session == null
                || !MatchPhysicalAccess.mutation(manager, session, player)
                || entity.level() != player.level()
                || entity.distanceToSqr(player) > 64.0D) {
            // A missing session, no mutation access, a different level or a distance past reach
            // ends the attempt here without any message to the player.
            return true;
        }

        var adapter = new ItemStackAdapter();
        // 40 is the offhand slot index
        int slot = hand == InteractionHand.MAIN_HAND
                ? player.getInventory().getSelectedSlot()
                : 40;
        MatchItem powder = adapter.validate(
                player.getItemInHand(hand),
                session.matchId().value(),
                session.items()
        );
        MatchItem ground = adapter.validate(
                entity.getItem(),
                session.matchId().value(),
                session.items()
        );
        // Both stacks must resolve to records in this match. The powder record must be of powder
        // kind and held by this player in exactly the computed slot. The ground record must sit on
        // the ground under this entity's UUID.
        if (powder == null
                || powder.kind() != ItemKind.FINGERPRINT_POWDER
                || !powder.location().equals(new ItemLocation.Held(player.getUUID(), slot))
                || ground == null
                || !ground.location().equals(new ItemLocation.Ground(entity.getUUID()))) {
            return true;
        }

        // The authorization pins the ground item's revision and location as read here, and the
        // Inspect command repeats that same revision, which ties the operation to that state.
        var authorization = new ItemPopupCommand.TargetAuthorization(
                player.getUUID(),
                session.matchId().value(),
                ground.id(),
                ground.revision(),
                ground.location(),
                ItemPopupCommand.TargetAuthorization.Route.GROUND
        );
        // Each attempt gets a new request id. The context is supplied lazily from the session's
        // phase, round and tick, with an empty set and null in the two remaining slots.
        ItemOperationResult result = session.itemOperations().applyPopup(
                player.getUUID(),
                ItemRequestIds.create(),
                new ItemPopupCommand.Inspect(
                        powder.id(),
                        ground.id(),
                        ground.revision()
                ),
                () -> new ItemPopupCommand.Context(
                        session.phase(),
                        session.round(),
                        session.currentTick(),
                        Set.of(),
                        null,
                        authorization
                )
        );
        if (result.status() != ItemOperationResult.Status.SUCCEEDED) {
            return true;
        }
        // The powder record is read again after the operation; if it has become Consumed, the
        // player's match inventory is reconciled.
        if (session.items().require(powder.id()).location() instanceof ItemLocation.Consumed) {
            session.host().reconcileMatchInventory(session, player.getUUID());
        }
        List<UUID> related = result.affectedItems();
        ServerPlayNetworking.send(
                player,
                new FingerprintResultPayload(
                        session.matchId().value(),
                        ground.id(),
                        related
                )
        );
        player.getInventory().setChanged();
        return true;
    }
}
