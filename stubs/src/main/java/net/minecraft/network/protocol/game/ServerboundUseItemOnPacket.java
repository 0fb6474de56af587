// Stand-in for Minecraft's ServerboundUseItemOnPacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** The client used the item in the hand on a block. */
public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit) implements Packet<Object> {
}
