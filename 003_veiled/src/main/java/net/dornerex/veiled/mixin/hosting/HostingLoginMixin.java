/*
 * Hooks the server login listener to gate logins on hosted servers. handleHello first asks
 * HostedAdmissions.beginLogin to admit the connection and disconnects if it is refused. Inside
 * handleHello, a remote connection on a hosted server is never matched against the singleplayer
 * owner profile. Authentication is also required there unless the hosted launch allows offline
 * accounts. Before login finishes, the profile is reported through identifyOffline and must pass
 * isVerified, which the authenticator mixin feeds. onDisconnect reports every closed login back to
 * HostedAdmissions.
 */
package net.dornerex.veiled.mixin.hosting;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.authlib.GameProfile;

import net.dornerex.veiled.server.hosting.HostedAdmissions;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class HostingLoginMixin {
	@Shadow @Final private MinecraftServer server;
	@Shadow @Final private Connection connection;

	@Shadow public abstract void disconnect(Component reason);

	@Inject(method = "handleHello", at = @At("HEAD"), cancellable = true)
	private void veiled$bindSocket(ServerboundHelloPacket packet, CallbackInfo ci) {
		if (!HostedAdmissions.beginLogin(server, connection)) {
			// Disconnecting and then cancelling stops handleHello before it reads the hello
			// packet.
			this.disconnect(Component.translatable("hosting.veiled.admission_failed"));
			ci.cancel();
		}
	}

	@Redirect(
		method = "handleHello",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/server/MinecraftServer;getSingleplayerProfile()Lcom/mojang/authlib/GameProfile;"
		)
	)
	private GameProfile veiled$socketIsNotOwner(MinecraftServer server) {
		// Returning null means no name can match the owner profile; memory connections, the local
		// integrated client, still get the real owner profile.
		return HostedServerContexts.get(server) != null && !connection.isMemoryConnection()
			? null : server.getSingleplayerProfile();
	}

	@ModifyExpressionValue(
		method = "handleHello",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;usesAuthentication()Z")
	)
	private boolean veiled$requireAuthentication(boolean original) {
		HostedServerContext context = HostedServerContexts.get(server);
		// For example, a hosted launch with allowOfflineAccounts true yields false, so vanilla
		// skips the online session check; without a context, the server's own setting stands.
		return context == null ? original : !context.launch().allowOfflineAccounts();
	}

	@Inject(method = "verifyLoginAndFinishConnectionSetup", at = @At("HEAD"), cancellable = true)
	private void veiled$verifiedIdentityOnly(GameProfile profile, CallbackInfo ci) {
		HostedServerContext context = HostedServerContexts.get(server);
		// Non-hosted servers and local memory connections keep vanilla behaviour.
		if (context == null || connection.isMemoryConnection()) return;
		// identifyOffline is called for each remote hosted login before the verification check,
		// whatever its outcome.
		HostedAdmissions.identifyOffline(server, connection, profile);
		if (!HostedAdmissions.isVerified(server, connection, profile)) {
			this.disconnect(Component.translatable("hosting.veiled.authentication_failed"));
			ci.cancel();
		}
	}

	@Inject(method = "onDisconnect", at = @At("HEAD"))
	private void veiled$discardLogin(DisconnectionDetails details, CallbackInfo ci) {
		// Runs at the head for every disconnect of this listener, whether the login was admitted,
		// refused or finished.
		HostedAdmissions.disconnected(server, connection);
	}
}
