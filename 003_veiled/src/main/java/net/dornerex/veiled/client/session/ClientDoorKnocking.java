/*
 * Lets a player who cannot build knock on doors. The server sends whether knocking is enabled and
 * in which dimension. A left click on a door that qualifies sends a KnockDoorPayload instead of
 * attacking, and block-attack events on such a door answer SUCCESS.
 */
package net.dornerex.veiled.client.session;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.network.payload.gameplay.spatial.KnockAvailabilityPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.KnockDoorPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.BlockHitResult;

public final class ClientDoorKnocking {
    /**
     * Latest availability from the server; it is null before any arrives and after a disconnect,
     * and null disables knocking.
     */
    private static KnockAvailabilityPayload availability;

    private ClientDoorKnocking() {}

    public static void clearAvailability() {
        availability = null;
    }

    public static void register() {
        ClientPayloadDispatch.register(KnockAvailabilityPayload.TYPE, (payload, access) -> {
            // Stored through the client executor so the field is written on the client thread,
            // where the attack callbacks read it.
            access.client().execute(() -> availability = payload);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> availability = null);
        ClientPreAttackCallback.EVENT.register((client, player, leftClick) -> {
            // No left click, a non-block target or a block that canKnock rejects falls through to
            // normal attack handling.
            if (leftClick <= 0 || !(client.hitResult instanceof BlockHitResult hit)
                || !canKnock(player, player.level(), hit.getBlockPos())) {
                return false;
            }
            ClientPlayNetworking.send(new KnockDoorPayload(hit.getBlockPos()));
            // Returned only after the knock is sent, telling Fabric the click was handled.
            return true;
        });
        // SUCCESS keeps a knockable door from being attacked as a block, and PASS leaves every
        // other block to normal handling.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) ->
            canKnock(player, level, pos) ? InteractionResult.SUCCESS : InteractionResult.PASS);
    }

    private static boolean canKnock(Player player, Level level, BlockPos pos) {
        // Null availability is checked before its fields are read. The range check adds no extra
        // margin, and only door blocks qualify.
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
