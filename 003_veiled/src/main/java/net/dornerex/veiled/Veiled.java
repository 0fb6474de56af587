/*
 * Fabric entry point for the mod that exposes the shared "veiled" namespace, a logger and an
 * identifier helper, then wires every subsystem once at load. onInitialize calls each registration
 * step in a fixed sequence, with no branching or shared state kept here.
 */
package net.dornerex.veiled;

import net.fabricmc.api.ModInitializer;
import net.dornerex.veiled.block.VeiledBlocks;
import net.dornerex.veiled.command.VeiledCommands;
import net.dornerex.veiled.config.presets.PresetRegistry;
import net.dornerex.veiled.game.content.ContentValidator;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.mechanics.status.StatusRegistry;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticChunkEvents;
import net.dornerex.veiled.infrastructure.world.preparation.WorldPreparationService;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.item.VeiledMenuTypes;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.PlayerRestrictionHooks;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Veiled implements ModInitializer {
    /**
     * Serves as both the logger name and the identifier namespace, so log lines and registered IDs
     * carry the same prefix.
     */
    public static final String MOD_ID = "veiled";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Builds an identifier in this mod's "veiled" namespace.
     */
    public static Identifier id(String path) {
        // For example, id("door") yields veiled:door; the path must satisfy Minecraft's identifier
        // character rules.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Order matters: all content registries are filled before ContentValidator.validate runs, and
     * payload types are registered before the server receivers that handle them.
     */
    @Override
    public void onInitialize() {
        TelemetryHub.initialize();
        VeiledBlocks.initialize();
        VeiledSounds.initialize();
        VeiledItems.initialize();
        VeiledMenuTypes.initialize();
        WorldPreparationService.initialize();
        StatusRegistry.initialize();
        AbilityRegistry.initialize();
        RoleRegistry.initialize();
        PresetRegistry.initialize();
        ContentValidator.validate();
        VeiledNetworking.registerPayloadTypes();
        VeiledNetworking.registerServerReceivers();
        VeiledCommands.register();
        PlayerRestrictionHooks.register();
        ServerRuntime.register();
        AcousticChunkEvents.register();
        // Reached only after every call above returns; an exception from any step skips the rest,
        // so a missing message means initialization stopped early.
        LOGGER.info("Veiled initialized");
    }
}
