// Stand-in for Minecraft's Prediction (host game, not served by any registry); written from this mod's callers.
package net.minecraft.util;

/** A client's prediction that a drop will happen, so the server can confirm it. */
public final class Prediction {
}
