// Stand-in for Minecraft's GameRules (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** A level's game rule values. */
public class GameRules {
    /**
     * Stores set rule values in a map and returns a rule's default until it is set.
     */
    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>("locator_bar", true);
    public static final GameRule<Integer> RESPAWN_RADIUS = new GameRule<>("respawn_radius", 10);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
    public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>("spawn_monsters", true);
    public static final GameRule<Boolean> SPAWN_PATROLS = new GameRule<>("spawn_patrols", true);
    public static final GameRule<Boolean> SPAWN_PHANTOMS = new GameRule<>("spawn_phantoms", true);
    public static final GameRule<Boolean> SPAWN_WANDERING_TRADERS = new GameRule<>("spawn_wandering_traders", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();
    private final FeatureFlagSet enabledFeatures;

    /** Rules at their defaults for a world with these features. */
    public GameRules(FeatureFlagSet enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public GameRules() {
        this(FeatureFlags.DEFAULT_FLAGS);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    /**
     * The server argument is ignored here, so setting a rule triggers none of Minecraft's change
     * handling.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }
}
