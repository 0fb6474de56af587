/*
 * Pairs a win blocker with one claim; record equality makes it a lookup key for withdrawals.
 */
package net.dornerex.veiled.presentation.recap;

import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.mechanics.win.rules.WinBlocker;

record BlockedClaim(
        WinBlocker blocker,
        WinClaim claim
) {
}
