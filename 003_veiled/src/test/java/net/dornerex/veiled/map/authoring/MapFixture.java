package net.dornerex.veiled.map.authoring;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Host lines that author and publish a playable match map through the mod's own commands: a stone
 * floor, one closed house with a door per slot, meeting area, day spawn, seats and an execution
 * spot, then "editor save-exit". The admin must be in the game and allowed to administer (the
 * client's own player: HostRun.client(dir, admin, ...) after "join admin").
 */
public final class MapFixture {
    /** What the admin is told once the map is published. */
    public static final String PUBLISHED = "Map saved and editor closed.";

    private MapFixture() {
    }

    /** The lines for a map with 1 to 8 player slots; the save is given 200 ticks to finish. */
    public static List<String> lines(String admin, String mapId, int slots) {
        if (slots < 1 || slots > 8) throw new IllegalArgumentException("1 to 8 slots");
        String as = "as " + admin + " /veiled editor ";
        List<String> lines = new ArrayList<>(List.of("as " + admin + " /veiled map create blank " + mapId + " 20", "tick 20",
                "fill " + admin + " -12 63 -12 12 63 12 minecraft:stone"));
        for (int slot = 0; slot < slots; slot++) {
            int x = -12 + 6 * (slot % 4), z = slot < 4 ? 8 : -12, door = slot < 4 ? z : z + 4;
            String facing = slot < 4 ? "north" : "south";
            lines.add(fill(admin, x, 63, z, x + 4, 67, z + 4, "stone"));
            lines.add(fill(admin, x + 1, 64, z + 1, x + 3, 66, z + 3, "air"));
            lines.add(fill(admin, x + 2, 64, door, x + 2, 64, door, "oak_door[half=lower,facing=" + facing + "]"));
            lines.add(fill(admin, x + 2, 65, door, x + 2, 65, door, "oak_door[half=upper,facing=" + facing + "]"));
        }
        lines.addAll(List.of("tp " + admin + " 0.5 64 0.5", as + "set day 2", as + "set meeting 5", as + "execution add 0.5"));
        for (int slot = 0; slot < slots; slot++) {
            double angle = 2 * Math.PI * slot / slots;
            lines.add(as + "slot add");
            lines.add(String.format(Locale.ROOT, "tp %s %.1f 64 %.1f", admin, -9.5 + 6 * (slot % 4), slot < 4 ? 10.5 : -9.5));
            lines.add(as + "slot house set " + slot + " 1");
            lines.add(String.format(Locale.ROOT, "tp %s %.2f 64 %.2f", admin, 0.5 + 3 * Math.cos(angle), 0.5 + 3 * Math.sin(angle)));
            lines.add(as + "slot seat set " + slot + " 0.5");
        }
        lines.addAll(List.of(as + "save-exit", "tick 200"));
        return lines;
    }

    private static String fill(String admin, int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        return "fill " + admin + " " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2 + " minecraft:" + block;
    }
}
