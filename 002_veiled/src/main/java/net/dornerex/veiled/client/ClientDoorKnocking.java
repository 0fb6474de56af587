/*
 * Lets a client knock on doors by attacking them. The server's availability payload is cached, and
 * while it permits knocking, an attack click on a reachable door sends a knock request instead of
 * a normal attack. The cache is dropped on disconnect.
 */
package net.dornerex.veiled.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.dornerex.veiled.network.payload.KnockAvailabilityPayload;
import net.dornerex.veiled.network.payload.KnockDoorPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.BlockHitResult;

public final class ClientDoorKnocking {
    private static KnockAvailabilityPayload availability;

    private ClientDoorKnocking() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(KnockAvailabilityPayload.TYPE,
                (payload, context) -> context.client()
                        .execute(() -> availability = payload));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> availability = null);
        ClientPreAttackCallback.EVENT.register((client, player, clicks) -> {
            // Only a real click, with clicks above zero and aimed at a block, is considered.
            if (clicks <= 0 || !(client.hitResult instanceof BlockHitResult hit)) {
                return false;
            }
            if (!canKnock(player, player.level(), hit.getBlockPos())) {
                return false;
            }
            ClientPlayNetworking.send(new KnockDoorPayload(hit.getBlockPos()));
            // Returning true cancels the attack for this click, so the knock request replaces it.
            return true;
        });
        // Any result other than PASS stops further attack handling on the door, so it is not mined
        // while knocking is possible.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) ->
                canKnock(player, level, pos)
                        ? InteractionResult.SUCCESS
                        : InteractionResult.PASS);
    }

    private static boolean canKnock(Player player, Level level, BlockPos pos) {
        // Requires a client-side level, a player who is not a spectator and may not build,
        // availability enabled for this exact dimension, and a door within interaction range with
        // no extra margin.
        return level.isClientSide()
                && !player.isSpectator()
                && !player.mayBuild()
                && availability != null
                && availability.enabled()
                && level.dimension().identifier().equals(availability.dimension())
                && player.isWithinBlockInteractionRange(pos, 0)
                && level.getBlockState(pos).getBlock() instanceof DoorBlock;
    }
}
