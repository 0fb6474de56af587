/*
 * Builds a GameSession from inputs that were resolved earlier. It first validates the config
 * against the roster configuration. It then creates one GamePlayer per participant with its
 * connected flag, and wires in a MinecraftMatchHost bound to the prepared runtime and the lobby
 * world. The constructors chain so that omitted services are derived from the ones given. Every
 * session created by one factory shares the server, hand state, world, audit, voice, content and
 * roster-analysis services passed in at construction.
 */
package net.dornerex.veiled.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.debug.MatchAuditStore;
import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchId;
import net.dornerex.veiled.game.core.GeneralRules;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleRoster;
import net.dornerex.veiled.game.role.RosterAnalysisService;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterPlanner;
import net.dornerex.veiled.game.setup.MatchSetupPlan;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.dornerex.veiled.voice.VoicePolicyService;
import net.dornerex.veiled.world.PreparedMatchRuntime;
import net.dornerex.veiled.world.WorldHost;
import net.minecraft.server.MinecraftServer;

/** Creates fully initialised sessions from resolved lifecycle inputs. */
public final class GameSessionFactory {
    private final MinecraftServer server;
    private final HandStateService hands;
    private final WorldHost worlds;
    private final MatchAuditStore audits;
    private final VoicePolicyService voice;
    private final ContentCatalog content;
    private final RosterAnalysisService rosterAnalysis;

    public GameSessionFactory(MinecraftServer server, HandStateService hands, WorldHost worlds,
                              MatchAuditStore audits, VoicePolicyService voice) {
        // Without an explicit catalog, content is read from the registries.
        this(server, hands, worlds, audits, voice, ContentCatalog.fromRegistries());
    }

    public GameSessionFactory(
        MinecraftServer server, HandStateService hands, WorldHost worlds,
        MatchAuditStore audits, VoicePolicyService voice, ContentCatalog content) {
        // The roster planner is built over the same content catalog that the sessions receive, so
        // roster analysis and the session see the same content.
        this(server, hands, worlds, audits, voice, content,
            new RosterAnalysisService(new RosterPlanner(content)));
    }

    public GameSessionFactory(
        MinecraftServer server, HandStateService hands, WorldHost worlds,
        MatchAuditStore audits, VoicePolicyService voice, ContentCatalog content,
        RosterAnalysisService rosterAnalysis) {
        this.server = server;
        this.hands = hands;
        this.worlds = worlds;
        this.audits = audits;
        this.voice = voice;
        this.content = content;
        this.rosterAnalysis = rosterAnalysis;
    }

    public GameSession create(MatchId matchId, GameConfig config,
                              RosterConfiguration rosterConfiguration,
                              List<UUID> participants, Set<UUID> connectedParticipants,
                              Map<UUID, String> participantNames,
                              PreparedMatchRuntime runtime, RoleRoster roster,
                              MatchSetupPlan setupPlan, long seed) {
        // Validation comes first, so an invalid config and roster pair fails before any player or
        // host object is built.
        GeneralRules.validate(config, rosterConfiguration);
        // Insertion order follows the participants list; a UUID listed twice yields one entry, and
        // the later GamePlayer replaces the earlier one.
        LinkedHashMap<UUID, GamePlayer> players = new LinkedHashMap<>();
        for (UUID id : participants) {
            // Each player starts with the config's dead yes-vote limit.
            GamePlayer player = new GamePlayer(id, config.deadYesVoteLimit());
            // Connection status is taken only for listed participants; connected IDs that are not
            // participants are ignored.
            player.setConnected(connectedParticipants.contains(id));
            players.put(id, player);
        }
        // The map definition comes from the prepared runtime's world, not from a separate
        // argument.
        return new GameSession(matchId,
            new MinecraftMatchHost(server, runtime, worlds.lobby(), participantNames, voice),
            config, rosterConfiguration, runtime.world().definition(), players, roster,
            seed, hands, audits, content, setupPlan, rosterAnalysis);
    }
}
