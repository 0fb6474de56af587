/*
 * Resolves typed player references to UUIDs for admin commands, either as a literal UUID or as a
 * case-insensitive exact name. resolveKnown searches every player the server currently knows
 * about, while resolve searches only the given session's participants. Both reject unknown input
 * and, for names, reject a name shared by more than one player.
 */
package net.dornerex.veiled.command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;

public final class AdminParticipantResolver {
    private AdminParticipantResolver() {}

    /** Resolves a UUID or a unique name among waiting, known, in-match and online players. */
    public static UUID resolveKnown(CommandSourceStack source, String raw) {
        var manager = ServerRuntime.get(source.getServer());
        // Sources are added in order, so for a UUID seen twice the later name wins; online players
        // come last and give the current profile name.
        LinkedHashMap<UUID, String> known = new LinkedHashMap<>();

        manager.connections().waitingRosterEntries().forEach(entry -> known.put(entry.playerId(), entry.lastKnownName()));
        manager.connections().knownPlayerEntries().forEach(entry -> known.put(entry.playerId(), entry.name()));
        if (manager.session() != null) {
            manager.session().players().forEach(player -> known.put(
                player.id(), manager.session().playerName(player.id())));
        }
        source.getServer().getPlayerList().getPlayers().forEach(player ->
            known.put(player.getUUID(), player.getGameProfile().name()));

        UUID parsed = null;
        try {
            parsed = UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; resolved as a name below.
        }
        if (parsed != null) {
            // An unknown UUID is rejected rather than treated as a new participant.
            if (!known.containsKey(parsed)) {
                throw new GameRuleException("UNKNOWN_MATCH_PARTICIPANT", List.of(raw));
            }
            return parsed;
        }
        // Matching is case-insensitive and exact, not by prefix; entries are unique by UUID, so
        // two matches mean two different players share the name.
        var matches = known.entrySet().stream().filter(entry -> entry.getValue().equalsIgnoreCase(raw)).toList();
        if (matches.isEmpty()) {
            throw new GameRuleException("UNKNOWN_MATCH_PARTICIPANT", List.of(raw));
        }
        if (matches.size() != 1) {
            throw new GameRuleException("AMBIGUOUS_MATCH_PARTICIPANT", List.of(raw));
        }
        return matches.getFirst().getKey();
    }

    public static UUID resolve(GameSession session, String raw) {
        UUID parsed = null;
        try {
            parsed = UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; matched against player names below.
        }
        if (parsed != null) {
            // Membership of a parsed UUID is checked by the session, not here.
            session.requireParticipant(parsed);
            return parsed;
        }

        var matches = session.players().stream()
            .filter(player -> session.playerName(player.id()).equalsIgnoreCase(raw))
            .toList();
        if (matches.isEmpty()) {
            throw new GameRuleException("UNKNOWN_MATCH_PARTICIPANT",
                List.of(raw));
        }
        if (matches.size() != 1) {
            throw new GameRuleException("AMBIGUOUS_MATCH_PARTICIPANT",
                List.of(raw));
        }
        return matches.getFirst().id();
    }
}
