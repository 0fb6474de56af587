/*
 * Brackets PrepareSpawnTask.start and spawnPlayer with BEGIN and END debug lines, so the log shows
 * when the configuration-phase task begins and when it produces the ServerPlayer. Each hook only
 * logs. A BEGIN without a matching END marks an exception or a stall inside that method.
 */
package net.dornerex.veiled.mixin.persistence;

import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.config.PrepareSpawnTask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Traces the configuration-phase spawn preparation and player creation.
 *
 * <p>
 * These markers only log; they do not change chunk, spawn, or connection behavior.
 */
@Mixin(PrepareSpawnTask.class)
public abstract class PrepareSpawnTaskTraceMixin {

    @Inject(method = "start", at = @At("HEAD"))
    private void veiled$beforeStart(Consumer<Packet<?>> sender, CallbackInfo callback) {
        Veiled.LOGGER.debug("[LOGIN] PrepareSpawnTask.start BEGIN");
    }

    /**
     * RETURN hooks fire on normal returns only, never when start throws.
     */
    @Inject(method = "start", at = @At("RETURN"))
    private void veiled$afterStart(Consumer<Packet<?>> sender, CallbackInfo callback) {
        Veiled.LOGGER.debug("[LOGIN] PrepareSpawnTask.start END");
    }

    @Inject(method = "spawnPlayer", at = @At("HEAD"))
    private void veiled$beforeSpawnPlayer(
            Connection connection,
            CommonListenerCookie cookie,
            CallbackInfoReturnable<ServerPlayer> callback) {
        Veiled.LOGGER.debug("[LOGIN] PrepareSpawnTask.spawnPlayer BEGIN");
    }

    /**
     * The returned player is read from the callback at RETURN, after spawnPlayer has produced it.
     */
    @Inject(method = "spawnPlayer", at = @At("RETURN"))
    private void veiled$afterSpawnPlayer(
            Connection connection,
            CommonListenerCookie cookie,
            CallbackInfoReturnable<ServerPlayer> callback) {
        // Name and level fall back to "<null>" when spawnPlayer returned null, so a null result is
        // logged rather than dereferenced.
        var player = callback.getReturnValue();
        Veiled.LOGGER.debug(
                "[LOGIN] PrepareSpawnTask.spawnPlayer END player={} level={}",
                player == null ? "<null>" : player.getGameProfile().name(),
                player == null ? "<null>" : player.level().dimension().identifier());
    }
}
