// Stand-in for the player animation library's animation modifier (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranimcore.animation.layered.modifier;

/** Changes how a controller's animation is applied. */
public abstract class AbstractModifier {
}
