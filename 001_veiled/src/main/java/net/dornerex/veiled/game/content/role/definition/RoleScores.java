/*
 * Validates three calibration scores at construction, each from 0 to 4, except that mimicry may
 * also be -1 to mean it has no score.
 */
package net.dornerex.veiled.game.content.role.definition;

/** Calibration scores on a 0-4 scale. */
public record RoleScores(int complexity, int stability, int mimicry) {
    public static final int MIMICRY_NOT_APPLICABLE = -1;
    public static final RoleScores UNSCORED =
            new RoleScores(0, 0, MIMICRY_NOT_APPLICABLE);

    public RoleScores {
        if (complexity < 0 || complexity > 4)
            throw new IllegalArgumentException("Invalid complexity: " + complexity);
        if (stability < 0 || stability > 4)
            throw new IllegalArgumentException("Invalid stability: " + stability);
        // The lower bound is -1 rather than 0 so that the not-applicable sentinel passes.
        if (mimicry < MIMICRY_NOT_APPLICABLE || mimicry > 4)
            throw new IllegalArgumentException("Invalid mimicry: " + mimicry);
    }

    /**
     * Only stability 3 or 4 returns true; for example, 2 returns false.
     */
    public boolean stableForAuto() {
        return stability >= 3;
    }

    public boolean hasMimicryScore() {
        return mimicry >= 0;
    }
}
