/*
 * Forces the voice chat cross-side manager to report that the voice server should run whenever the
 * given Minecraft server has a context registered in HostedServerContexts.
 */
package net.dornerex.veiled.mixin.client.voice;

import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "de.maxhenkel.voicechat.intercompatibility.ClientCrossSideManager", remap = false)
public abstract class ManagedVoiceServerMixin {

    @Inject(
            method = "shouldRunVoiceChatServer",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void managedVoiceServer(MinecraftServer server, CallbackInfoReturnable<Boolean> result) {
        // With no context found, the callback is left untouched, so the original
        // shouldRunVoiceChatServer decides as usual.
        if (HostedServerContexts.get(server) != null) {
            result.setReturnValue(true);
        }
    }
}
