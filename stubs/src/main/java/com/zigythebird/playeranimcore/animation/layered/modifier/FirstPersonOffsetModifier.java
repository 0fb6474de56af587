// Stand-in for the player animation library's first person offset modifier (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranimcore.animation.layered.modifier;

/** Moves first-person arms with the camera offset. */
public class FirstPersonOffsetModifier extends AbstractModifier {
}
