/*
 * Builds, once when the class initializes, a compatibility descriptor for this host. It holds the
 * game version, fixed format numbers, a build fingerprint read from a bundled properties resource,
 * and a content fingerprint over registry entries, block state properties, mod identities and
 * declared map-content contracts. current() copies that cached descriptor but swaps in the
 * caller's stems. A missing resource or fingerprint, or a malformed mod contract, fails the static
 * initializer, so the class cannot be used at all.
 */
package net.dornerex.veiled.hosting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapContentProfile;
import net.minecraft.SharedConstants;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class HostCompatibility {
  /**
   * Computed in the static initializer: an exception from load() surfaces as
   * ExceptionInInitializerError, and later uses of the class as NoClassDefFoundError.
   */
  private static final MapCompatibility BASE = load();

  private HostCompatibility() {
  }

  /**
   * Returns a new record on each call; every component comes from BASE except the last, which is
   * the caller's stems instead of the default overworld list.
   */
  public static MapCompatibility current(final List<String> stems) {
    return new MapCompatibility(BASE.minecraftVersion(), BASE.mapSchema(), BASE.acousticFormat(),
      BASE.navigationFormat(), BASE.movementProfile(), BASE.veiledBuildFingerprint(), BASE.registryProfileFingerprint(), stems);
  }

  private static MapCompatibility load() {
    try (final InputStream input = HostCompatibility.class.getResourceAsStream("/veiled-host-build.properties")) {
      if (input == null) {
        throw new IllegalStateException("Missing host build fingerprint");
      }
      final Properties build = new Properties();
      build.load(input);
      // Each mod becomes "id:version", sorted so the text does not depend on loader iteration
      // order, then joined with newlines, e.g. "a:1\nb:2".
      final String mods = FabricLoader.getInstance().getAllMods().stream()
        .map(mod -> mod.getMetadata().getId() + ":" + mod.getMetadata().getVersion().getFriendlyString())
        .sorted()
        .collect(Collectors.joining("\n"));
      // This SHA-256 hex digest of the mod list is only logged; it does not go into the returned
      // descriptor.
      final String registry = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest(mods.getBytes(StandardCharsets.UTF_8)));
      final String content = contentProfile();
      Veiled.LOGGER.info("Host compatibility: build={}, content={}, installed mods={}",
        build.getProperty("fingerprint"), content, registry);
      // Arguments are positional in the order current() reads them: game version, map schema 9,
      // acoustic format 10, navigation format 3, movement profile, build fingerprint, content
      // fingerprint, stems.
      return new MapCompatibility(SharedConstants.getCurrentVersion().name(), 9, 10, 3,
        "standing-player-0.6x1.8-v5", Objects.requireNonNull(build.getProperty("fingerprint")), content,
        List.of("minecraft:overworld"));
    } catch (final IOException | NoSuchAlgorithmException failure) {
      throw new IllegalStateException("Cannot identify host profile", failure);
    }
  }

  /**
   * TreeMaps keep every key sorted, so the fingerprint input is deterministic regardless of
   * registry or loader order.
   */
  private static String contentProfile() {
    final TreeMap<String, String> entries = new TreeMap<>();
    for (final Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.BLOCK_ENTITY_TYPE,
      BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.FLUID, BuiltInRegistries.ITEM,
      BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.MOB_EFFECT, BuiltInRegistries.ATTRIBUTE)) {
      // The block registry's path is "block", so this loop first writes "block/<id>" with an empty
      // value; the block loop below overwrites those keys with property definitions.
      final String name = registry.key().identifier().getPath();
      for (Identifier id : registry.keySet()) {
        entries.put(name + "/" + id, "");
      }
    }
    for (final Block block : BuiltInRegistries.BLOCK) {
      final String properties = block.getStateDefinition().getProperties().stream()
        .map(HostCompatibility::propertyDefinition)
        .sorted()
        .collect(Collectors.joining(";"));
      // A block with no properties keeps an empty value, the same as in the registry loop.
      entries.put("block/" + BuiltInRegistries.BLOCK.getKey(block), properties);
    }
    final TreeMap<String, String> providers = new TreeMap<>();
    final TreeMap<String, String> behaviors = new TreeMap<>();
    // A mod's own id always overwrites the entry, while a provided alias is only recorded if the
    // key is still free, so a real id wins over an alias.
    for (final ModContainer mod : FabricLoader.getInstance().getAllMods()) {
      final ModMetadata metadata = mod.getMetadata();
      final String identity = metadata.getId() + ":" + metadata.getVersion().getFriendlyString();
      providers.put(metadata.getId(), identity);
      for (String alias : metadata.getProvides()) {
        providers.putIfAbsent(alias, identity);
      }
      if (metadata.containsCustomValue("veiled:map-content")) {
        final var contract = metadata.getCustomValue("veiled:map-content");
        // The contract must be a non-blank string; anything else aborts loading with the offending
        // mod id.
        if (contract.getType() != CustomValue.CvType.STRING || contract.getAsString().isBlank()) {
          throw new IllegalStateException("Invalid map-content contract for " + metadata.getId());
        }
        behaviors.put(metadata.getId(), contract.getAsString());
      }
    }
    return MapContentProfile.fingerprint(entries, providers, behaviors);
  }

  /**
   * Yields "name=values" with values sorted by name, e.g. facing with north, south, east, west
   * becomes "facing=east,north,south,west"; the caller then sorts these and joins them with ";".
   */
  private static <T extends Comparable<T>> String propertyDefinition(final Property<T> property) {
    return property.getName() + "=" + property.getPossibleValues().stream()
      .map(property::getName)
      .sorted()
      .collect(Collectors.joining(","));
  }
}
