// Stand-in for Minecraft's PlayerChatMessage (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.chat;

/** A chat message as a player sent it. */
public record PlayerChatMessage(Component decoratedContent) {
}
