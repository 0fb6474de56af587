/*
 * Three role ratings, each limited to 0 to 4, where mimicry alone may also be -1 to mark that it
 * does not apply.
 */
package net.dornerex.veiled.game.role;

public record RoleScores(int complexity, int stability, int mimicry) {
    public static final int MIMICRY_NOT_APPLICABLE = -1;
    public static final RoleScores UNSCORED = new RoleScores(0, 0, MIMICRY_NOT_APPLICABLE);

    /**
     * Runs on every construction, including UNSCORED, so for example complexity 5 or mimicry -2
     * throws at creation.
     */
    public RoleScores {
        if (complexity < 0 || complexity > 4) {
            throw new IllegalArgumentException("Invalid complexity: " + complexity);
        }
        if (stability < 0 || stability > 4) {
            throw new IllegalArgumentException("Invalid stability: " + stability);
        }
        if (mimicry < MIMICRY_NOT_APPLICABLE || mimicry > 4) {
            throw new IllegalArgumentException("Invalid mimicry: " + mimicry);
        }
    }

    public boolean stableForAuto() {
        // Stability 3 or 4 qualifies; 0 to 2 does not.
        return stability >= 3;
    }

    public boolean hasMimicryScore() {
        return mimicry >= 0;
    }
}
