// Stand-in for the player animation library's first person mode (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranimcore.api.firstPerson;

/** How an animation shows in first person: not at all, or by drawing the third-person model's arms. */
public enum FirstPersonMode {
    NONE, THIRD_PERSON_MODEL
}
