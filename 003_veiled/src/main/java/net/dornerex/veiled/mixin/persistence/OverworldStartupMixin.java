package net.dornerex.veiled.mixin.persistence;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.LevelStem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Limits startup level creation to the Overworld on dedicated or hosted servers.
 *
 * <p>
 * The dimension registry itself is left untouched; only the entries iterated while creating
 * levels at startup are filtered.
 */
@Mixin(MinecraftServer.class)
public abstract class OverworldStartupMixin {

    /**
     * Only the entry set that createLevels iterates is replaced, so the registry still holds every
     * dimension afterwards.
     */
    @ModifyExpressionValue(
            method = "createLevels",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/core/Registry;entrySet()Ljava/util/Set;"))
    private Set<Map.Entry<ResourceKey<LevelStem>, LevelStem>> veiled$startupDimensions(
            Set<Map.Entry<ResourceKey<LevelStem>, LevelStem>> dimensions) {
        var server = (MinecraftServer) (Object) this;
        // An integrated server with no hosted context keeps every registered dimension at startup.
        if (!server.isDedicatedServer()
                && HostedServerContexts.get(server) == null) {
            return dimensions;
        }

        // Collected into a new set, leaving the registry's own set unmodified; if there is no
        // Overworld entry, the result is empty.
        return dimensions.stream()
                .filter(entry -> entry.getKey().equals(LevelStem.OVERWORLD))
                .collect(Collectors.toSet());
    }
}
