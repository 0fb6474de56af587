/*
 * Content-declared source of blockers. Its stage places them before or after role suppressions,
 * and ALWAYS_EVALUATE makes it run even when its id is asked to be ignored.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

import java.util.List;
import java.util.function.Function;

import net.dornerex.veiled.game.session.state.GameSession;

public record MatchWinBlockerRule(
        String id,
        Stage stage,
        IgnorePolicy ignorePolicy,
        Function<GameSession, List<WinBlocker>> evaluate
) {
    public enum Stage {BEFORE_ROLE_SUPPRESSIONS, AFTER_ROLE_SUPPRESSIONS}

    public enum IgnorePolicy {HONOR_REQUEST, ALWAYS_EVALUATE}
}
