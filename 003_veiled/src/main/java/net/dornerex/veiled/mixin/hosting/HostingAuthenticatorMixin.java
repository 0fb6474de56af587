/*
 * Changes the anonymous login authenticator thread of ServerLoginPacketListenerImpl for hosted
 * servers. The isSingleplayer check in run is redirected, so a server with a HostedServerContext
 * never takes the singleplayer path. The result of hasJoinedServer is passed to
 * HostedAdmissions.verified, along with the login's server and connection, before run goes on to
 * use it.
 */
package net.dornerex.veiled.mixin.hosting;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.authlib.services.ProfileResult;

import net.dornerex.veiled.server.hosting.HostedAdmissions;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.minecraft.server.network.ServerLoginPacketListenerImpl$1")
public abstract class HostingAuthenticatorMixin {
	// Synthetic outer-instance field of the anonymous authenticator thread; shadowed by name.
	@Shadow @Final private ServerLoginPacketListenerImpl this$0;

	@Redirect(
		method = "run",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/MinecraftServer;isSingleplayer()Z"
		)
	)
	private boolean veiled$noOfflineFallback(MinecraftServer server) {
		// Without a hosted context the vanilla answer stands; with one, this returns false
		// whatever isSingleplayer says.
		return HostedServerContexts.get(server) == null && server.isSingleplayer();
	}

	@ModifyExpressionValue(
		method = "run",
		at = @At(
			value = "INVOKE",
			target = "Lcom/mojang/authlib/minecraft/SessionService;"
				+ "hasJoinedServer(Ljava/lang/String;Ljava/lang/String;Ljava/net/InetAddress;)"
				+ "Lcom/mojang/authlib/services/ProfileResult;"
		)
	)
	private ProfileResult veiled$recordVerifiedAccount(ProfileResult result) {
		// The outer listener is cast to HostingLoginAccess, which the mixin system applies to it,
		// to reach its private server and connection.
		HostingLoginAccess login = (HostingLoginAccess) this$0;
		// A null result records nothing, and the result is returned unchanged in either case.
		if (result != null) {
			HostedAdmissions.verified(login.veiled$server(), login.veiled$connection(), result.profile());
		}
		return result;
	}
}
