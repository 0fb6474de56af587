/*
 * Mixin accessor that reads the private network connection field of
 * ServerCommonPacketListenerImpl, the base class of the server's configuration and play listeners.
 */
package net.dornerex.veiled.mixin.hosting;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerCommonPacketListenerImpl.class)
public interface HostingCommonConnectionAccess {
	@Accessor("connection")
	Connection veiled$connection();
}
