// Stand-in for Minecraft's ServerboundUseItemPacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client used the item in the hand. */
public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<Object> {
}
