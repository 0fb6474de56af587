package net.dornerex.veiled.game.content.core.abilities.policy;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Plague Doctor infection schedule. */
public final class PlagueSchedule {
    private PlagueSchedule() {
    }

    /** Whether the associated Plague Doctor may infect during this availability context. */
    public static boolean infectionNight(AbilityAvailabilityContext context) {
        // A missing start round counts as round 0.
        int start = context.actor().role().memory().getOrDefault(CoreMemoryKeys.PLAGUE_START_ROUND, 0).intValue();
        int offset = context.session().round() - start;
        // Rounds before the start never allow infection.
        if (offset < 0) return false;
        // For example, with start 2 and interval 3, infection is allowed on rounds 2, 5, 8 and so
        // on.
        int interval = context.session().matchParameters().roleRules().get(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL).intValue();
        // An interval of 0 allows infection only on the start round.
        return interval == 0 ? offset == 0 : offset % interval == 0;
    }

    /** First night round available from the session's current phase. */
    public static int firstAvailableNightRound(GameSession session) {
        // During night resolution the current night is already resolving, so the next one is
        // available. For example, round 4 gives 5.
        return session.phase() == MatchPhase.NIGHT_RESOLUTION ? session.round() + 1 : session.round();
    }
}
