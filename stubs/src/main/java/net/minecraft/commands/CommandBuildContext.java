// Stand-in for Minecraft's CommandBuildContext (host game, not served by any registry); written from this mod's callers.
package net.minecraft.commands;

public interface CommandBuildContext {
}
