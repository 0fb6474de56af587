/*
 * Builds a GameSession for one match from validated rules, the roster and a prepared world
 * runtime. The shorter constructors fill in defaults: a catalogue from registries, and a roster
 * analysis service planned over that same catalogue. create validates the configuration first. It
 * then makes one GamePlayer per id in seat order, marking who is connected. Finally it wraps the
 * server, runtime, lobby callback, names and voice service in a new MinecraftMatchHost that the
 * session receives alongside the roster, seed and shared services.
 */
package net.dornerex.veiled.server.match;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.debug.MatchAuditStore;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.core.roles.policies.GeneralRules;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.content.setup.MatchSetupPlan;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.infrastructure.voice.VoicePolicyService;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedMatchRuntime;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class GameSessionFactory {
    /**
     * Collaborators shared by every session this factory creates; only the lobby callback is
     * checked for null.
     */
    private final MinecraftServer server; private final net.dornerex.veiled.game.mechanics.meeting.HandStateService hands; private final Consumer<ServerPlayer> enterLobby; private final MatchAuditStore audits; private final VoicePolicyService voice; private final ContentCatalog content; private final RosterAnalysisService rosterAnalysis;
    public GameSessionFactory(MinecraftServer server, net.dornerex.veiled.game.mechanics.meeting.HandStateService hands, Consumer<ServerPlayer> enterLobby, MatchAuditStore audits, VoicePolicyService voice) { this(server, hands, enterLobby, audits, voice, ContentCatalog.fromRegistries()); }
    /**
     * With no analysis service given, one is built over the same catalogue the sessions will
     * receive, so planning and play see the same content.
     */
    public GameSessionFactory(MinecraftServer server, net.dornerex.veiled.game.mechanics.meeting.HandStateService hands, Consumer<ServerPlayer> enterLobby, MatchAuditStore audits, VoicePolicyService voice, ContentCatalog content) { this(server, hands, enterLobby, audits, voice, content, new RosterAnalysisService(new RosterPlanner(content))); }
    public GameSessionFactory(MinecraftServer server, net.dornerex.veiled.game.mechanics.meeting.HandStateService hands, Consumer<ServerPlayer> enterLobby, MatchAuditStore audits, VoicePolicyService voice, ContentCatalog content, RosterAnalysisService rosterAnalysis) { this.server = server; this.hands = hands; this.enterLobby = Objects.requireNonNull(enterLobby); this.audits = audits; this.voice = voice; this.content = content; this.rosterAnalysis = rosterAnalysis; }

    public GameSession create(MatchId id, GameConfig config, RosterConfiguration rosterConfig, List<UUID> order, Set<UUID> connected, Map<UUID, String> names, PreparedMatchRuntime runtime, RoleRoster roster, MatchSetupPlan matchSetupPlan, long gameSeed) {
        // Rules and roster configuration are validated before any player or host is built.
        GeneralRules.validate(config, rosterConfig);
        // The LinkedHashMap keeps the sequence of order, and the session receives it as its player
        // map. A duplicate id keeps its first position, but the later GamePlayer replaces the
        // earlier one.
        LinkedHashMap<UUID, GamePlayer> players = new LinkedHashMap<>();
        // Ids in order but missing from connected start disconnected, and ids only in connected
        // are ignored. Each player gets the config's dead yes-vote limit.
        for (UUID uuid : order) { var player = new GamePlayer(uuid, config.deadYesVoteLimit()); player.setConnected(connected.contains(uuid)); players.put(uuid, player); }
        // A fresh host is made for each session, and the match map is taken from the prepared
        // runtime's world definition.
        return new GameSession(id, new MinecraftMatchHost(server, runtime, enterLobby, names, voice), config, rosterConfig, runtime.world().definition().matchMap(), players, roster, gameSeed, hands, audits, content, matchSetupPlan, rosterAnalysis);
    }
}
