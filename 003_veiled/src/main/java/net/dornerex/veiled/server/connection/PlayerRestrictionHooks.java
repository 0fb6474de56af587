/*
 * Installs Fabric callbacks that limit what players can do to the world and to each other. Block
 * breaking is gated by the manager's world-access rule. Block, item and entity use and attacks
 * fail while the level is protected for saving or when the observer policy forbids interaction.
 * Doors and trapdoors need match-portal authorization unless the player is an administrator, and
 * attacking a door can knock on it. The server-player paths go through ServerRuntime.get, which
 * requires a registered manager.
 */
package net.dornerex.veiled.server.connection;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.map.runtime.EditorWorldMutationTracker;
import net.dornerex.veiled.network.payload.gameplay.feedback.InteractionFeedbackPayload;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.observer.ObserverInteractionPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerRestrictionHooks {

    private PlayerRestrictionHooks() {
    }

    public static void register() {
        // Returning false cancels the break; a player that is not a server player is allowed here.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                return ServerRuntime.get(serverPlayer.level().getServer())
                        .worldAccess().canModifyWorld(serverPlayer);
            }
            return true;
        });

        // Checks run in order. Client levels pass, and a level protected for saving fails for
        // everyone, administrators included. Non-server players pass, players the observer policy
        // bars fail, and administrators skip the portal check.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }
            if (EditorWorldMutationTracker.protectedForSave(serverLevel)) {
                return InteractionResult.FAIL;
            }
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            var game = ServerRuntime.get(serverLevel.getServer());
            if (!ObserverInteractionPolicy.mayInteract(serverPlayer, game)) {
                return InteractionResult.FAIL;
            }
            if (ObserverInteractionPolicy.administrator(serverPlayer, game)) {
                return InteractionResult.PASS;
            }
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // Only door and trapdoor blocks need authorization; every other block passes to normal
            // handling.
            if (!requiresPortalAuthorization(state)) {
                return InteractionResult.PASS;
            }
            if (game.matchPortals().mayUseMatchPortal(serverPlayer, serverLevel, pos)) {
                // An authorized player gets whatever result operating the portal returns.
                return game.matchPortals().operateMatchPortal(serverPlayer, serverLevel, hit);
            }
            // A refused player gets a three-second feedback message, night-locked when the
            // controller reports the position night-locked and access denied otherwise. The use
            // then fails.
            boolean night = MatchPortalStateController.isNightLocked(serverLevel, pos);
            ServerPlayNetworking.send(serverPlayer, new InteractionFeedbackPayload(
                    game.session() == null ? null : game.session().matchId().value(),
                    night ? "message.veiled.portal.night_locked" : "message.veiled.portal.access_denied",
                    VeiledTicks.seconds(3L)
            ));
            return InteractionResult.FAIL;
        });

        // Item use fails only for a server player whose interaction is blocked; entity use follows
        // the same rule.
        UseItemCallback.EVENT.register((player, level, hand) ->
                player instanceof ServerPlayer serverPlayer
                        && interactionBlocked(serverPlayer)
                        ? InteractionResult.FAIL
                        : InteractionResult.PASS);

        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
                player instanceof ServerPlayer serverPlayer
                        && interactionBlocked(serverPlayer)
                        ? InteractionResult.FAIL
                        : InteractionResult.PASS);

        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                if (interactionBlocked(serverPlayer)) {
                    return InteractionResult.FAIL;
                }
                var game = ServerRuntime.get(serverPlayer.level().getServer());
                // An administrative observer may not hit a player who belongs to the current
                // session.
                if (game.observers().adminObserver(player.getUUID())
                        && entity instanceof ServerPlayer target
                        && game.session() != null
                        && game.session().findPlayer(target.getUUID()) != null) {
                    return InteractionResult.FAIL;
                }
            }
            // Applies to any attacker, including a non-server player, and defers to the target's
            // own harm check.
            if (entity instanceof ServerPlayer target && !target.canHarmPlayer(player)) {
                return InteractionResult.FAIL;
            }
            return level instanceof ServerLevel serverLevel && EditorWorldMutationTracker.protectedForSave(serverLevel)
                    ? InteractionResult.FAIL
                    : InteractionResult.PASS;
        });

        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            if (player instanceof ServerPlayer serverPlayer && interactionBlocked(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            // Only a non-spectator who may not build and hits a door goes on to knocking;
            // trapdoors are never knocked.
            if (player.isSpectator() || player.mayBuild() || !(level.getBlockState(pos).getBlock() instanceof DoorBlock)) {
                return InteractionResult.PASS;
            }
            if (player instanceof ServerPlayer doorPlayer) {
                // SUCCESS when the knock is handled, otherwise the attack passes on.
                return ServerRuntime.get(doorPlayer.level().getServer()).matchPortals().knockOnMatchDoor(doorPlayer, pos)
                        ? InteractionResult.SUCCESS
                        : InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        });
    }

    /**
     * Blocked while the player's level is protected for saving or when the observer policy says
     * the player may not interact.
     */
    private static boolean interactionBlocked(ServerPlayer player) {
        return EditorWorldMutationTracker.protectedForSave(player.level())
                || !ObserverInteractionPolicy.mayInteract(player, ServerRuntime.get(player.level().getServer()));
    }

    /**
     * These are the blocks the use hook routes through match-portal authorization.
     */
    public static boolean requiresPortalAuthorization(BlockState state) {
        return state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock;
    }
}
