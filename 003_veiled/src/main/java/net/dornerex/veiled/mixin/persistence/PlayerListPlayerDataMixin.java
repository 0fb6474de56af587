/*
 * After PlayerList.loadPlayerData returns saved data, decides whether its position must be
 * redirected before login uses it. A rewrite happens when PlayerDataSafety reports a runtime
 * dimension, or when a primary lobby bootstrap exists and the data names the Overworld. The anchor
 * comes from the bootstrap's day spawn, else the manager's public lobby recovery location, else
 * the server fallback, and the rewritten tag replaces the return value.
 */
package net.dornerex.veiled.mixin.persistence;

import java.util.Optional;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.PlayerDataSafety;
import net.dornerex.veiled.server.connection.PlayerPersistenceAnchor;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyBootstrap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Repairs persisted player positions before login placement can consume them.
 *
 * <p>
 * Data pointing at a disposable runtime dimension is repaired, as is Overworld data while a
 * primary lobby bootstrap is present.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListPlayerDataMixin {

    /**
     * cancellable = true is what lets setReturnValue below run; without it the call throws at
     * runtime.
     */
    @Inject(
            method = "loadPlayerData",
            at = @At("RETURN"),
            cancellable = true)
    private void veiled$sanitizeLoadedPlayerData(
            NameAndId identity,
            CallbackInfoReturnable<Optional<CompoundTag>> callback) {
        var data = callback.getReturnValue();
        if (data.isEmpty()) {
            Veiled.LOGGER.debug("[LOGIN] No saved player data for {}", identity);
            return;
        }

        var tag = data.get();
        // A tag lacking a Dimension string reads as "<missing>", which never equals the Overworld
        // id, so such data is only rewritten if pointsAtRuntime flags it.
        var dimension = tag.getString("Dimension").orElse("<missing>");
        Veiled.LOGGER.debug(
                "[LOGIN] Loaded player data for {} with Dimension={}",
                identity,
                dimension);
        var playerList = (PlayerList) (Object) this;
        var primaryBootstrap = PrimaryLobbyBootstrap.find(playerList.getServer());
        var hasStaleRuntime = PlayerDataSafety.pointsAtRuntime(tag);
        // Example: with a bootstrap present and Dimension "minecraft:overworld", this is true
        // although no runtime is named, so the player is sent to the bootstrap day spawn.
        var isBeforePrimaryInitialization = primaryBootstrap != null
                && Level.OVERWORLD.identifier().toString().equals(dimension);
        if (!hasStaleRuntime && !isBeforePrimaryInitialization) {
            return;
        }

        var manager = ServerRuntime.find(playerList.getServer());
        // A bootstrap takes precedence over the manager, so while one exists both cases land at
        // the Overworld day spawn; fallback(server) decides only when neither exists.
        var anchor = primaryBootstrap != null
                ? new PlayerPersistenceAnchor(
                        Level.OVERWORLD,
                        primaryBootstrap.installed().release().definition().daySpawn())
                : manager != null
                        ? PlayerPersistenceAnchor.from(manager.publicLobby().recoveryLocation())
                        : PlayerPersistenceAnchor.fallback(playerList.getServer());
        // Only the stale-runtime case is logged as an error; redirecting Overworld data during
        // bootstrap is expected.
        if (hasStaleRuntime) {
            Veiled.LOGGER.error(
                    "Persisted player {} referenced disposable runtime {}; repairing SavedPosition in memory",
                    identity,
                    dimension);
        }
        // The same tag object handed to rewritePosition is returned, so the caller sees whatever
        // changes rewritePosition made to it.
        PlayerDataSafety.rewritePosition(tag, anchor);
        callback.setReturnValue(Optional.of(tag));
    }
}
