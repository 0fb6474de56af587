/*
 * Builds the final-result snapshot from the match ledger, preferring recorded facts and falling
 * back to live session data where the ledger has none. Players come out in seat order; each
 * player's starting view is taken from the ledger's initial players and each ending view from the
 * recorded outcome, both matched by player id. Role descriptions come from the session content,
 * and settings come from the game setting catalog plus two fixed chance entries.
 */
package net.dornerex.veiled.game.session.state;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.game.content.core.roles.policies.CoreRoleParameters;
import net.dornerex.veiled.game.content.core.roles.state.RationalChance;
import net.dornerex.veiled.game.content.role.definition.RoleDisplay;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.output.FinalResultSnapshot;
import net.dornerex.veiled.game.history.role.PlayerFinalState;
import net.dornerex.veiled.game.history.role.PlayerInitialState;

/** Captures an immutable snapshot of the final match result. */
final class FinalResultCapture {
    private FinalResultCapture() {
    }

    static FinalResultSnapshot capture(GameSession session) {
        MatchLedger ledger = session.ledger();
        MatchOutcomeRecord outcome = ledger.outcome().orElse(null);
        Map<UUID, PlayerInitialState> initial = new HashMap<>();
        ledger.initialPlayers().forEach(player -> initial.put(player.player(), player));
        Map<UUID, PlayerFinalState> finalStates = new HashMap<>();
        // Without a recorded outcome this map stays empty, so every player's ending fields fall
        // back to the live session.
        if (outcome != null) {
            outcome.players().forEach(player -> finalStates.put(player.player(), player));
        }
        var players = session.playersBySeat().stream().map(player -> {
            PlayerInitialState start = initial.get(player.id());
            PlayerFinalState end = finalStates.get(player.id());
            // A player with no role is shown as "unassigned" and, lacking an outcome entry, is put
            // on the NEUTRAL team.
            String currentRole = player.role() == null ? "unassigned" : player.role().definition().id();
            // Start fields fall back to the live name, seat and current role when the player is
            // missing from the initial list, and end fields fall back to the current role,
            // effective team and alive flag; the three role snapshots are left null instead.
            return new FinalResultSnapshot.Player(
                    player.id(),
                    start == null ? session.playerName(player.id()) : start.username(),
                    start == null ? player.seatIndex() : start.seat(),
                    start == null ? currentRole : start.actualRole().roleId(),
                    end == null ? currentRole : end.actualRole().roleId(),
                    end == null ? player.role() == null ? Team.NEUTRAL : player.effectiveTeam()
                            : end.actualRole().team(),
                    end == null ? player.alive() : end.alive(),
                    start == null ? null : start.actualRole(),
                    start == null ? null : start.apparentRole(),
                    end == null ? null : end.actualRole());
        }).toList();
        var roles = session.content().allRoles().stream().map(role -> new FinalResultSnapshot.Role(
                role.id(),
                role.nameTranslationKey(),
                role.timingTranslationKey(),
                role.abilityTranslationKey(),
                role.afterDeathTranslationKey(),
                role.team(),
                role.archetype(),
                RoleDisplay.archetype(role.id(), role.archetype().name()))).toList();
        // Insertion order keeps the settings in catalog order, each value formatted from the
        // session's configured value.
        var settings = new LinkedHashMap<String, String>();
        for (GameSettingDefinition setting : GameSettingCatalog.all()) {
            settings.put(setting.id(), setting.format(setting.configuredValue(session.config())));
        }
        RationalChance mayor = CoreRoleParameters.MAYOR_REDIRECT;
        RationalChance shabaloth = CoreRoleParameters.SHABALOTH_REVIVE;
        // Chances are written as unreduced fractions by joining the parts, so numerator 1 and
        // denominator 3 give "1/3".
        settings.put("chance.mayor_redirect", mayor.numerator() + "/" + mayor.denominator());
        settings.put("chance.shabaloth_revive", shabaloth.numerator() + "/" + shabaloth.denominator());
        // Id of the first recorded outcome fact in stream order, or 0 when the ledger holds none.
        long outcomeFactId = ledger.facts(MatchOutcomeRecord.class).stream()
                .mapToLong(RecordedFact::id)
                .findFirst()
                .orElse(0);
        // The evaluated-after id is 0 when no outcome was recorded.
        return new FinalResultSnapshot(session.matchId()
                .value(), outcome == null ? 0 : outcome.evaluatedAfterFactId(),
                ledger.latestFactId(),
                outcomeFactId,
                session.committedWinDecision(),
                players,
                roles,
                settings,
                session.publicRosterCounts());
    }
}
