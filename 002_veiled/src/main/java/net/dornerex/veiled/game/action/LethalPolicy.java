/*
 * Flags whether an attack bypasses protection and immunity and whether it may be replaced. NORMAL
 * bypasses nothing and is replaceable; UNSTOPPABLE is the reverse.
 */
package net.dornerex.veiled.game.action;

public record LethalPolicy(boolean ignoresProtection, boolean ignoresImmunity, boolean replaceable) {
    public static final LethalPolicy NORMAL = new LethalPolicy(false, false, true);
    public static final LethalPolicy UNSTOPPABLE = new LethalPolicy(true, true, false);
}
