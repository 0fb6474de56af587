/*
 * Repairs loaded player data that points at a runtime dimension before the game uses it. After
 * loadPlayerData returns, the tag's Dimension is logged. If PlayerDataSafety flags it as runtime,
 * the position is rewritten in place from the GameManager's permanent anchor, or from a fallback
 * anchor when no GameManager exists yet, and the changed tag is returned.
 */
package net.dornerex.veiled.mixin;

import java.util.Optional;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.PlayerDataSafety;
import net.dornerex.veiled.server.PlayerPersistenceAnchor;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class PlayerListPlayerDataMixin {
    @Inject(method = "loadPlayerData", at = @At("RETURN"), cancellable = true)
    private void veiled$sanitizeLoadedPlayerData(NameAndId identity,
        CallbackInfoReturnable<Optional<CompoundTag>> cir) {
        Optional<CompoundTag> optional = cir.getReturnValue();
        // An empty result means no saved data, so there is nothing to repair.
        if (optional.isEmpty()) {
            Veiled.LOGGER.debug("[LOGIN] No saved player data for {}", identity);
            return;
        }

        CompoundTag tag = optional.get();
        // The <missing> text only feeds the log messages; the runtime check reads the tag itself.
        String dimension = tag.getString("Dimension").orElse("<missing>");

        Veiled.LOGGER.debug("[LOGIN] Loaded player data for {} with Dimension={}",
            identity,
            dimension);

        if (!PlayerDataSafety.pointsAtRuntime(tag)) return;

        PlayerList self = (PlayerList)(Object)this;
        GameManager manager = ServerRuntime.find(self.getServer());

        PlayerPersistenceAnchor anchor = manager != null
                ? manager.permanentPersistenceAnchor()
                : PlayerPersistenceAnchor.fallback(self.getServer());

        if (manager == null) Veiled.LOGGER.error("Player {} referenced disposable runtime {} before Veiled GameManager initialization; using permanent fallback {}",
                identity,
                dimension,
                anchor.dimension().identifier());

        else
            Veiled.LOGGER.error("Persisted player {} referenced disposable runtime {}; repairing SavedPosition in memory",
                identity,
                dimension);

        // The tag is changed in memory only, and nothing here writes it back to disk; wrapping it
        // again makes it the loadPlayerData result.
        PlayerDataSafety.rewritePosition(tag, anchor);
        cir.setReturnValue(Optional.of(tag));
    }
}
