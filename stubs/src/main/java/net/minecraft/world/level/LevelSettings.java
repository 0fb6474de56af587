// Stand-in for Minecraft's LevelSettings (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;

/** The settings a new world is created with. */
public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
