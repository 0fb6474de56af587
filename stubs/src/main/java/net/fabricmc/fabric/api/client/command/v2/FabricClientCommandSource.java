// Stand-in for Fabric API's client command source (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

/** Who ran a client command; feedback goes to the local player's chat. */
public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);
}
