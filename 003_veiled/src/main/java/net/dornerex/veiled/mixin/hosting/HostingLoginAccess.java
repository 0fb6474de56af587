/*
 * Mixin accessor that exposes the private server and connection fields of
 * ServerLoginPacketListenerImpl; HostingAuthenticatorMixin casts the listener to it to pass both
 * to HostedAdmissions.
 */
package net.dornerex.veiled.mixin.hosting;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLoginPacketListenerImpl.class)
public interface HostingLoginAccess {
	@Accessor("server")
	MinecraftServer veiled$server();

	@Accessor("connection")
	Connection veiled$connection();
}
