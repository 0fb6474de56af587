/*
 * Static helpers that tie the lobby to the server's primary overworld. captureHostContract must
 * run on the server thread. It first verifies that minecraft-namespace generation JSON comes only
 * from the vanilla pack. It then checks that the overworld stem uses stable vanilla noise and
 * biome settings with the expected height, and records the route id and vertical bounds.
 * initializeBeforeLevelsOpen writes the lobby's day spawn into the overworld data, and
 * initializeBeforeAdmission switches off mob spawning and weather on the loaded overworld.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.util.List;
import java.util.Map;

import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.server.lobby.PrimaryLobbyHostContract;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

public final class Minecraft263PrimaryLobbyAdapter {
	/**
	 * Contract name stored in every captured PrimaryLobbyHostContract.
	 */
	public static final String CONTRACT = "minecraft263-primary-overworld-v1";

	private Minecraft263PrimaryLobbyAdapter() {}

	public static PrimaryLobbyHostContract captureHostContract(MinecraftServer server) {
		if (!server.isSameThread()) {
			throw new IllegalStateException("Capture primary lobby compatibility on the server thread");
		}
		validateGenerationResources(server.getResourceManager());
		LevelStem level = validatePrimaryGeneration(server);
		DimensionType dimension = level.type().value();
		// The overworld stem's identifier serves both as the single route passed to
		// HostCompatibility.current and as the contract's route id.
		String routeId = LevelStem.OVERWORLD.identifier().toString();
		return new PrimaryLobbyHostContract(
			CONTRACT,
			HostCompatibility.current(List.of(routeId)),
			routeId,
			dimension.minY(),
			dimension.height());
	}

	public static LevelStem validatePrimaryGeneration(MinecraftServer server) {
		LevelStem overworld = server.registryAccess()
			.lookupOrThrow(Registries.LEVEL_STEM)
			.getValue(LevelStem.OVERWORLD);
		// Every failure here ends in the same exception, including an absent stem, a debug world
		// or a non-noise generator. The pattern variables noise and biome exist only once the
		// earlier checks have passed.
		if (overworld == null || !overworld.type().is(BuiltinDimensionTypes.OVERWORLD)
			|| server.getWorldData().isDebugWorld()
			|| !(overworld.generator() instanceof NoiseBasedChunkGenerator noise)
			|| !noise.stable(NoiseGeneratorSettings.OVERWORLD)
			|| !(noise.getBiomeSource() instanceof MultiNoiseBiomeSource biome)
			|| !biome.stable(MultiNoiseBiomeSourceParameterLists.OVERWORLD)) {
			throw new IllegalStateException(
				"Primary lobby requires the vanilla Overworld generation preset and datapack");
		}
		DimensionType dimension = overworld.type().value();
		// Fixes the vertical range: minY -64 with height 384 covers block rows -64 through 319.
		if (dimension.minY() != -64 || dimension.height() != 384 || dimension.logicalHeight() != 384
			|| dimension.hasCeiling() || !dimension.hasSkyLight() || dimension.hasFixedTime()
			|| dimension.coordinateScale() != 1D) {
			throw new IllegalStateException(
				"Lobby height or dimension properties do not match the primary Overworld");
		}
		return overworld;
	}

	public static void validateGenerationResources(ResourceManager resources) {
		for (String directory : List.of("dimension", "dimension_type", "worldgen", "tags/worldgen")) {
			// Only .json files under the minecraft namespace are inspected, so resources in other
			// namespaces pass unchecked.
			Map<Identifier, List<Resource>> resourceStacks = resources.listResourceStacks(
				directory,
				path -> path.getNamespace().equals("minecraft") && path.getPath().endsWith(".json"));
			for (Map.Entry<Identifier, List<Resource>> entry : resourceStacks.entrySet()) {
				// A stack lists every pack that supplies the resource, so one non-vanilla layer
				// anywhere in it is enough to reject it.
				if (entry.getValue().stream()
					.anyMatch(resource -> !resource.sourcePackId().equals("vanilla"))) {
					throw new IllegalStateException(
						"Primary lobby cannot verify custom world generation resource " + entry.getKey());
				}
			}
		}
	}

	public static void initializeBeforeLevelsOpen(MinecraftServer server, InstalledLobby lobby) {
		PositionRegion spawn = lobby.release().definition().daySpawn();
		ServerLevelData data = server.getWorldData().overworldData();
		// Coordinates are floored to the containing block, so a spawn at 10.7, 64.0, -3.2 becomes
		// block 10, 64, -4.
		data.setSpawn(
			LevelData.RespawnData.of(
				Level.OVERWORLD,
				BlockPos.containing(spawn.x(), spawn.y(), spawn.z()),
				spawn.yaw(),
				spawn.pitch()));
		// Marking the data initialized keeps the server from choosing its own initial spawn over
		// the one just set.
		data.setInitialized(true);
	}

	public static void initializeBeforeAdmission(MinecraftServer server) {
		GameRules rules = server.overworld().getGameRules();
		// A radius of 0 respawns players exactly at the set spawn instead of at a random nearby
		// spot.
		rules.set(GameRules.RESPAWN_RADIUS, 0, server);
		rules.set(GameRules.SPAWN_MOBS, false, server);
		rules.set(GameRules.SPAWN_MONSTERS, false, server);
		rules.set(GameRules.SPAWN_PATROLS, false, server);
		rules.set(GameRules.SPAWN_PHANTOMS, false, server);
		rules.set(GameRules.SPAWN_WANDERING_TRADERS, false, server);
		rules.set(GameRules.ADVANCE_WEATHER, false, server);
		// Clears any rain or thunder already in progress, which would otherwise persist once
		// weather stops advancing.
		server.overworld().resetWeatherCycle();
	}
}
