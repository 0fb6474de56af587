// Stand-in for the player animation library's first person settings (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranimcore.api.firstPerson;

/** Which arms an animation shows in first person. */
public final class FirstPersonConfiguration {
    private boolean showLeftArm;
    private boolean showRightArm;

    public FirstPersonConfiguration setShowLeftArm(boolean showLeftArm) {
        this.showLeftArm = showLeftArm;
        return this;
    }

    public FirstPersonConfiguration setShowRightArm(boolean showRightArm) {
        this.showRightArm = showRightArm;
        return this;
    }
}
