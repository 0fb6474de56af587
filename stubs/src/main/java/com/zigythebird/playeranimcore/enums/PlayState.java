// Stand-in for the player animation library's play state (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranimcore.enums;

/** What a controller's state handler asks for: keep playing or stop. */
public enum PlayState {
    CONTINUE, STOP
}
