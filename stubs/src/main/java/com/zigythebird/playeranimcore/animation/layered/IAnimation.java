// Stand-in for the player animation library's animation layer (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranimcore.animation.layered;

/** One layer of a player's animation stack. */
public interface IAnimation {
    boolean isActive();
}
