/*
 * Pairs a rejected win claim with every blocker that applied to it, and keeps an unmodifiable copy
 * of the blocker list.
 */
package net.dornerex.veiled.game.mechanics.win.model;

import java.util.List;

import net.dornerex.veiled.game.mechanics.win.rules.WinBlocker;

public record BlockedWinClaim(WinClaim claim, List<WinBlocker> blockers) {
    public BlockedWinClaim {
        blockers = List.copyOf(blockers);
    }
}
