/*
 * Builds the per-match pieces before a session starts. These are the checked match parameters, the
 * legal public roster scenarios for the current player count, random streams from the match seed,
 * and the item systems. Invalid role thresholds or an empty scenario list throw
 * IllegalArgumentException, so no assembly exists for a match that cannot start.
 */
package net.dornerex.veiled.game.session.state;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterScenario;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.game.items.item.MatchItemSystems;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchHost;
import net.dornerex.veiled.game.session.random.MatchRandomStreams;
import net.dornerex.veiled.game.session.random.RandomDomain;

/** Snapshot and independent random/item systems for exactly one match. */
record SessionAssembly(
        MatchParameters parameters,
        List<RosterScenario> scenarios,
        MatchRandomStreams random,
        MatchItemSystems items)
{

    static SessionAssembly prepare(MatchId matchId,
                                   GameConfig configuration,
                                   RosterConfiguration roster,
                                   Map<UUID, GamePlayer> players,
                                   long seed,
                                   MatchHost host,
                                   RosterAnalysisService analysis)
    {
        MatchParameters parameters = MatchParameters.snapshot(configuration, roster);
        // Copied into an immutable list, which also rejects null entries.
        List<RosterScenario> scenarios = List.copyOf(analysis.publicScenarios(roster, players.size()));
        // A roster with no legal public scenario for this player count cannot start.
        if (scenarios.isEmpty()) {
            throw new IllegalArgumentException("Match was created with no legal public roster scenario.");
        }
        MatchRandomStreams random = new MatchRandomStreams(seed);
        // Item systems get the forensics and economy streams drawn from this one seeded source,
        // the raw seed, the player count and ids, and the host's photograph repository for this
        // match.
        MatchItemSystems items = new MatchItemSystems(
                matchId.value(),
                parameters.economy(),
                players.size(),
                players.keySet(),
                seed,
                random.stream(RandomDomain.FORENSICS),
                random.stream(RandomDomain.ECONOMY),
                host.photographRepository(matchId.value()));
        return new SessionAssembly(parameters, scenarios, random, items);
    }
}
