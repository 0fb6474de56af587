// Stand-in for Brigadier's message text (no registry serves it); written from this mod's callers.
package com.mojang.brigadier;

/** Text shown to a user: errors and suggestion tooltips. */
public interface Message {
    String getString();
}
