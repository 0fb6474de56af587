// Stand-in for Minecraft's ServerboundContainerClickPacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

/** A click the client made in its open menu. */
public record ServerboundContainerClickPacket(int containerId, int slot, int button, ContainerInput input) implements Packet<Object> {
}
