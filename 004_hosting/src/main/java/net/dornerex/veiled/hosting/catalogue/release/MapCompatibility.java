package net.dornerex.veiled.hosting.catalogue.release;

import java.util.ArrayList;
import java.util.List;

/**
 * What a map release needs from the host that loads it. JSON keys are the component names.
 * <p>
 * Mismatch categories: minecraft, map_schema, acoustics, navigation, movement, content, stems,
 * build and legacy_mods. The last two are advisory: the release can still be tried on the host.
 * A content fingerprint that is not a "veiled-world-content-v1:" profile is from the legacy
 * installed-mods scheme and is reported as legacy_mods.
 */
public record MapCompatibility(
        String minecraftVersion,
        int mapSchema,
        int acousticFormat,
        int navigationFormat,
        String movementProfile,
        String veiledBuildFingerprint,
        String registryProfileFingerprint,
        List<String> requiredStemIds) {

    public record Mismatch(String category, String required, String installed) {}

    public MapCompatibility {
        for (var text : new String[] {minecraftVersion, movementProfile, veiledBuildFingerprint, registryProfileFingerprint}) {
            if (text == null || text.isBlank()) throw new IllegalArgumentException("Invalid map compatibility");
        }
        if (mapSchema <= 0 || acousticFormat <= 0 || navigationFormat <= 0) {
            throw new IllegalArgumentException("Invalid map compatibility");
        }
        requiredStemIds = List.copyOf(requiredStemIds);
    }

    /** True when no mismatch other than an advisory one stands against the host. */
    public boolean canLoadOn(MapCompatibility host) {
        return mismatches(host).stream()
                .allMatch(mismatch -> mismatch.category().equals("build") || mismatch.category().equals("legacy_mods"));
    }

    /** Every difference from the host, blocking ones first. */
    public List<Mismatch> mismatches(MapCompatibility host) {
        var result = new ArrayList<Mismatch>();
        differ(result, "minecraft", minecraftVersion, host.minecraftVersion);
        differ(result, "map_schema", Integer.toString(mapSchema), Integer.toString(host.mapSchema));
        differ(result, "acoustics", Integer.toString(acousticFormat), Integer.toString(host.acousticFormat));
        differ(result, "navigation", Integer.toString(navigationFormat), Integer.toString(host.navigationFormat));
        differ(result, "movement", movementProfile, host.movementProfile);
        boolean profiled = registryProfileFingerprint.startsWith(MapContentProfile.PREFIX);
        if (profiled) differ(result, "content", registryProfileFingerprint, host.registryProfileFingerprint);
        if (!host.requiredStemIds.containsAll(requiredStemIds)) {
            result.add(new Mismatch("stems", String.join(",", requiredStemIds), String.join(",", host.requiredStemIds)));
        }
        differ(result, "build", veiledBuildFingerprint, host.veiledBuildFingerprint);
        if (!profiled) differ(result, "legacy_mods", registryProfileFingerprint, host.registryProfileFingerprint);
        return List.copyOf(result);
    }

    private static void differ(List<Mismatch> result, String category, String required, String installed) {
        if (!required.equals(installed)) result.add(new Mismatch(category, required, installed));
    }
}
