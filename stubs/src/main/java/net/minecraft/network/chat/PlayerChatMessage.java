// Stand-in for Minecraft's PlayerChatMessage (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.chat;

/** A chat message: the text as the player typed it, and as it is shown. */
public record PlayerChatMessage(String signedContent, Component decoratedContent) {
}
