/*
 * Turns a game session into a single Markdown dossier for a post-game narrator. The session
 * overload builds a player-name map and a NarrativeDossier, then passes both to the dossier
 * overload. The dossier overload writes the sections in a fixed order: narrator rules, public
 * setup, per-player truth, terminology, role descriptions, private information, chronological
 * facts and story threads. The outcome section comes last and only when the dossier has an
 * outcome. JournalFormatter turns every player UUID into display text, so the name map decides how
 * each player is named.
 */
package net.dornerex.veiled.presentation.journal.render;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.presentation.journal.analysis.NarrativeDossierBuilder;
import net.dornerex.veiled.presentation.journal.model.NarrativeDossier;

public final class NarrativeDossierRenderer
{
    /**
     * Seated players are named first, in seat order, through session.playerName. The ledger's
     * initial players then fill in any ids that are still missing.
     */
    public String render(GameSession session)
    {
        // LinkedHashMap keeps insertion order, so seated players come before players known only
        // from the ledger.
        var names = new LinkedHashMap<UUID, String>();

        session.playersBySeat().forEach(player -> names.put(player.id(), session.playerName(player.id())));
        // putIfAbsent keeps the name already taken from the session for a seated player. A player
        // who appears only in the ledger's initial list still gets the ledger username.
        session.ledger().initialPlayers().forEach(player -> names.putIfAbsent(player.player(), player.username()));
        // The builder gets both the session and the session's own ledger, so the dossier and the
        // name map come from the same game record.
        return render(new NarrativeDossierBuilder(session, session.ledger()).build(), new JournalFormatter(names));
    }

    /** Renders an already built dossier. */
    public String render(NarrativeDossier dossier, JournalFormatter format)
    {
        // Sections are appended in a fixed order and each heading ends with a blank line. The text
        // never changes the order of the dossier's lists.
        var text = new StringBuilder();

        text.append("# Veiled post-game narrative dossier\n\n");
        text.append("## Narrator rules\n\n");
        text.append(NarratorInstructions.POST_GAME).append("\n\n");

        text.append("## Public match setup\n\n").append(dossier.publicSetup()).append("\n\n");
        text.append("## Post-game player truth\n\n");

        // Each player gets starting actual and apparent roles. Final role and alive or dead state
        // are added when the outcome has an entry for that player.
        for (var player: dossier.players()) {
            text.append(format.player(player.player()))
                    .append("\nStarting actual role: ").append(player.actualIdentity())
                    .append("\nApparent role: ").append(player.apparentIdentity())
                    .append('\n');

            if (dossier.outcome() != null) {
                // The outcome's player list is scanned once per player and the first entry with
                // the same id is used. A player with no outcome entry gets no final lines.
                dossier.outcome().players().stream()
                        .filter(finalState -> finalState.player().equals(player.player()))
                        .findFirst()
                        .ifPresent(finalState -> text.append("Final role: ").append(finalState.identity())
                                .append("\nFinal state: ").append(finalState.alive() ? "alive" : "dead")
                                .append('\n'));
            }
            // A blank line follows every player block, so blocks stay separate whether or not
            // final lines were written.
            text.append('\n');
        }

        text.append("## Veiled terminology\n\n");
        for (var term: dossier.terminology()) {
            text.append(term.name()).append(" - ").append(term.description()).append('\n');
        }

        text.append("\n## Relevant role descriptions\n\n");
        for (var role: dossier.roles()) {
            text.append(role.identity()).append(" - ").append(role.description()).append('\n');
        }

        text.append("\n## Private information received\n\n");
        // Each fact block always has recipient, timing, source, delivered result and knowledge
        // boundary. The other lines depend on the fact's flags and lists.
        for (var information: dossier.information()) {
            text.append("### Fact #").append(information.factId()).append("\n\n")
                    .append("Recipient: ").append(format.player(information.recipient())).append("\n")
                    .append("Timing: ").append(information.timing()).append("\n")
                    .append("Source: ").append(information.source()).append("\n")
                    .append("Delivered result: ").append(information.deliveredResult()).append('\n');
            // The undistorted result is written only when the delivered result was distorted, so
            // readers can compare the two.
            if (information.distorted()) {
                text.append("Undistorted result: ").append(information.undistortedResult()).append('\n');
            }
            // A null reliability explanation leaves out the whole line instead of printing "null".
            if (information.reliabilityExplanation() != null) {
                text.append("Reliability context: ").append(information.reliabilityExplanation()).append('\n');
            }
            text.append("Knowledge boundary: ").append(information.knowledgeBoundary()).append('\n');
            // Each changed registration adds its own line; an empty list adds none.
            for (var registration : information.changedRegistrations()) {
                text.append("Registration interaction: ").append(format.player(registration.subject()))
                        .append(" had true identity ").append(registration.actualIdentity())
                        .append(" but registered as ").append(registration.registeredIdentity())
                        .append(" for this information query.\n");
            }
            text.append('\n');
        }

        text.append("## Selected chronological evidence\n\n");
        for (var fact: dossier.facts()) {
            text.append("Fact #").append(fact.factId())
                    .append(" (round ").append(fact.round()).append(", ").append(fact.phase()).append("): ")
                    .append(fact.description()).append('\n');
        }

        text.append("\n## Deterministic story threads\n\n");
        for (var thread: dossier.storyThreads()) {
            text.append("### ").append(thread.title()).append("\n\n")
                    .append("Supporting facts: ")
                    .append(thread.supportingFacts().stream().map(id -> "#" + id).collect(Collectors.joining(", ")))
                    .append("\n\n")
                    .append(thread.narratorHint())
                    .append("\n\n");
        }

        // The whole outcome section is skipped when the dossier has no outcome.
        if (dossier.outcome() != null) {
            text.append("\n## Outcome\n\n")
                    .append(dossier.outcome().winningTeam()).append(" wins.\n");
            if (dossier.outcome().reason() != null) {
                text.append("Victory condition: ").append(dossier.outcome().reason()).append('\n');
            }
            // The "Living players:" heading is written even if no player is alive; dead players
            // are left out of the list.
            text.append("Living players:\n");
            for (var player: dossier.outcome().players()) {
                if (player.alive()) {
                    text.append("- ").append(format.player(player.player())).append(": ")
                            .append(player.identity()).append('\n');
                }
            }
        }
        return text.toString();
    }
}
