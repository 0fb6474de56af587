/*
 * Turns a finished game session into a Markdown prompt for a narrator. The one-argument render
 * collects player names, builds the dossier from the session and its ledger, and hands both to the
 * two-argument render. That method writes the fixed narrator rules and then the dossier sections
 * in a set order: public setup, per-player truth, terminology, role descriptions, private
 * information, chronological evidence, story threads and, when present, the outcome. Player ids
 * are turned into names only through the JournalFormatter, so every section labels a player the
 * same way.
 */
package net.dornerex.veiled.journal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.GameSession;

public final class NarrativeDossierRenderer {
    /**
     * Builds the id-to-name map the formatter needs, then the dossier, and renders both. The map
     * keeps insertion order: seated players first, then any ids known only from the ledger.
     */
    public String render(final GameSession session) {
        final Map<UUID, String> names = new LinkedHashMap<>();
        // Seated players are named first with the session's display name, so their entries are
        // already present when the ledger pass runs.
        session.playersBySeat().forEach(player -> names.put(player.id(), session.playerName(player.id())));
        // putIfAbsent only fills ids not yet in the map. A player who is both seated and in the
        // ledger's initial players keeps the session name. An id found only in the ledger still
        // gets its recorded username, so the formatter can label it.
        session.ledger().initialPlayers().forEach(player -> names.putIfAbsent(player.player(), player.username()));
        return render(new NarrativeDossierBuilder(session, session.ledger()).build(), new JournalFormatter(names));
    }

    /**
     * Works with any dossier and formatter, not just one built from a session. A null outcome
     * drops the final role and state lines from every player block and skips the whole Outcome
     * section. Every other dossier accessor is iterated or appended without a null check.
     */
    public String render(final NarrativeDossier dossier, final JournalFormatter format) {
        // The rules are two constant text blocks, so this header and the rule list are the same
        // for every match. Only the sections appended after them depend on the dossier.
        final StringBuilder text = new StringBuilder("""
                # Veiled post-game narrative dossier
                
                ## Narrator rules
                
                """)
                .append("""
                        # Narrative selection and compression
                        
                        # Knowledge and server truth
                        
                        Server truth, registration identity, mechanical information, delivered information, and player knowledge are different facts.
                        Never claim a player knew a server-truth fact unless the dossier records that it was delivered to them.
                        Learning that a role is in play does not reveal its holder. A candidate result does not identify which candidate matched.
                        Registration-based information is not automatically unreliable. Use the recorded registration provenance.
                        Describe what information established, not how useful, strong, convincing, suspicious, or informative it seemed.
                        Do not say that a candidate result pointed to one candidate unless another recorded fact actually identified which candidate matched.
                        Use Veiled terminology from the terminology section when describing game mechanics.
                        Do not reproduce or interpret engine identifiers. Narrator input is expected to contain player-facing terminology only.
                        Never infer the identity of an unspecified game effect. Every effect referenced in the dossier must be named explicitly; omit a claim if the dossier does not identify the effect.
                        When discussing a nomination, distinguish the nominator from the nominee. Avoid possessive wording when it could make that distinction ambiguous.
                        Do not infer beliefs, suspicions, intentions, reasoning, strategy, or motivation from a player's actions.
                        Do not call an action a mistake, bluff, deception, deduction, sacrifice, or deliberate setup unless the dossier establishes it.
                        Do not claim a vote caused qualification when the recorded arithmetic says the nomination would still qualify without it.
                        
                        # Player names
                        
                        Use the recorded Minecraft usernames. Do not invent aliases or replacement names.
                        Introduce a player's role when it first matters, then normally use their username alone.
                        
                        The journal contains more information than should appear in the final narration.
                        
                        Your job is not to mention every true fact.
                        Your job is to select the facts that make the match understandable, surprising, funny, tense, or causally interesting.
                        
                        Your audience are the players who were playing the match.
                        Each of them has knowledge of the game, but only knows their perspective of the events.
                        
                        Before including a detail, ask whether it does at least one of these:
                        
                        - explains why an important outcome happened;
                        - reveals hidden information that changes how an earlier event is understood;
                        - establishes a setup that pays off later;
                        - completes a causal chain;
                        - creates an important reversal, coincidence, save, failure, or close call;
                        - materially affects an execution, death, role change, information result, or win condition;
                        - forms a meaningful repeated pattern across the match.
                        
                        If a fact does none of these, omit it.
                        
                        Mechanical relevance is not the same as narrative relevance. A fact can be correct and still not belong in the story.
                        
                        Do not summarize every night, morning, day, and meeting. Empty or uneventful phases may disappear completely from the narration.
                        
                        Do not mention ordinary information results unless they later matter, reveal something interesting, establish a useful pattern, or differ meaningfully from server truth.
                        
                        Do not describe comfortable vote totals in detail. Exact vote arithmetic is mainly worth narrating when a vote is close, ghost votes or modifiers matter, an execution-board replacement depends on the score, or the result has an important later consequence.
                        
                        Do not list every voter unless the identities of those voters matter. Prefer:
                        "VeiledDev1 passed comfortably with six votes."
                        over listing six names when none of those individual votes is important.
                        
                        When an individual vote is decisive, name that voter and explain why.
                        
                        Do not repeat a player's role every time they act after their identity has already been introduced, unless the role itself explains the interaction.
                        
                        Do not restate the complete death history near the end of the narration. Refer back only to earlier deaths that directly matter to the ending.
                        
                        Do not restate the full roster after the opening introduction.
                        
                        Do not explain standard Veiled mechanics merely because the journal contains their rules.
                        
                        Do not mention a failed action if it had no consequence, revealed no interesting hidden interaction, and never mattered later.
                        
                        Do not mention an information result merely to say that it existed.
                        
                        Do not narrate the absence of an event unless that absence is itself interesting. "Nobody died" matters when a protection, immunity, redirect, failed kill, or deliberate no-kill explains it. Otherwise an empty night can simply be skipped.
                        
                        If several journal entries describe one event, compress them into one causal passage rather than narrating each log entry separately.
                        
                        When the same interaction repeats, treat it as one developing thread. Explain the mechanic on the first occurrence and summarize later repetitions.
                        
                        Prefer one strong connection between two events over several weaker observations about them.
                        
                        For a short match of roughly three nights, prefer a compact narration. A typical target is about 400-650 words unless unusually dense interactions genuinely require more.
                        
                        Try to keep the narration concise and to the point.
                        
                        Avoid repetition and repeat sentences with similar structure.
                        
                        The final narration should feel shorter and more selective than the journal.
                        
                        Return only the finished narration. Do not append offers for alternative versions, commentary about your process, or suggestions such as offering a theatrical or shorter version.
                        """)
                .append("\n\n").append("## Public match setup\n\n").append(dossier.publicSetup()).append("\n\n")
                .append("## Post-game player truth\n\n");
        // Writes one block per dossier player with the starting actual and apparent roles. The
        // final role and state lines are added only when the outcome lists that player. A blank
        // line closes each block.
        for (final var player : dossier.players()) {
            text.append(format.player(player.player())).append("\nStarting actual role: ")
                    .append(player.actualIdentity()).append("\nApparent role: ").append(player.apparentIdentity())
                    .append('\n');
            // The outcome list is searched once per player with findFirst. If a player is listed
            // twice, only the first entry is used. If a player is missing from the outcome, no
            // final lines are written for them.
            if (dossier.outcome() != null)
                dossier.outcome().players().stream().filter(finalState -> finalState.player().equals(player.player()))
                        .findFirst()
                        .ifPresent(finalState -> text.append("Final role: ").append(finalState.identity())
                                .append("\nFinal state: ").append(finalState.alive() ? "alive" : "dead").append('\n'));
            // The trailing blank line separates player blocks, and it also separates the last
            // block from the terminology heading.
            text.append('\n');
        }
        // Each term is written as "name - description", one per line. An empty list leaves the
        // heading with nothing under it.
        text.append("## Veiled terminology\n\n");
        for (final var term : dossier.terminology())
            text.append(term.name()).append(" - ").append(term.description()).append('\n');

        // Role descriptions use the same one-line "identity - description" shape as the
        // terminology.
        text.append("\n## Relevant role descriptions\n\n");
        for (final var role : dossier.roles())
            text.append(role.identity()).append(" - ").append(role.description()).append('\n');

        text.append("\n## Private information received\n\n");
        // Each information entry is headed by its ledger fact id. Evidence lines and story-thread
        // supporting ids use the same id space, so "#12" points to the same fact in every section.
        for (final var information : dossier.information()) {
            text.append("### Fact #").append(information.factId()).append("\n\n").append("Recipient: ")
                    .append(format.player(information.recipient())).append('\n').append("Timing: ")
                    .append(information.timing()).append('\n').append("Source: ").append(information.source())
                    .append('\n').append("Delivered result: ").append(information.deliveredResult()).append('\n');
            // Only distorted entries get this line. An entry is distorted when its undistorted
            // result is non-null, so the narrator sees both values only when they differ.
            if (information.distorted())
                text.append("Undistorted result: ").append(information.undistortedResult()).append('\n');
            // The reliability line is optional, and knowledge grants never carry one.
            if (information.reliabilityExplanation() != null)
                text.append("Reliability context: ").append(information.reliabilityExplanation()).append('\n');
            text.append("Knowledge boundary: ").append(information.knowledgeBoundary()).append('\n');
            // Writes one sentence per registration that changed during this query. The list is
            // empty for knowledge grants, so they never get these lines.
            for (final var registration : information.changedRegistrations())
                text.append("Registration interaction: ").append(format.player(registration.subject()))
                        .append(" had true identity ").append(registration.actualIdentity())
                        .append(" but registered as ").append(registration.registeredIdentity())
                        .append(" for this information query.\n");
            text.append('\n');
        }
        text.append("## Selected chronological evidence\n\n");
        // Each evidence line has the form "Fact #7 (round 2, <phase>): <text>". The facts arrive
        // already in ledger timeline order, and that order is kept here.
        for (final var fact : dossier.facts())
            text.append("Fact #").append(fact.factId()).append(" (round ").append(fact.round()).append(", ")
                    .append(fact.phase()).append("): ").append(fact.description()).append('\n');

        text.append("\n## Deterministic story threads\n\n");
        for (final var thread : dossier.storyThreads()) {
            // Supporting ids are prefixed with "#" and comma-joined. For example, ids 3 and 9 give
            // "Supporting facts: #3, #9". An empty list leaves the label with nothing after it.
            text.append("### ").append(thread.title()).append("\n\n").append("Supporting facts: ")
                    .append(thread.supportingFacts().stream().map(id -> "#" + id).collect(Collectors.joining(", ")))
                    .append("\n\n").append(thread.narratorHint()).append("\n\n");
        }
        if (dossier.outcome() != null) {
            // The winning team string is printed verbatim, followed by " wins."
            text.append("\n## Outcome\n\n").append(dossier.outcome().winningTeam()).append(" wins.\n");
            // A null reason leaves out the victory condition line but still prints the winner and
            // the living players.
            if (dossier.outcome().reason() != null)
                text.append("Victory condition: ").append(dossier.outcome().reason()).append('\n');
            // Only players with alive true are listed, each with their final identity. Dead
            // players appear only in the player-truth section. If nobody is alive, the "Living
            // players:" header stands alone.
            text.append("Living players:\n");
            for (final var player : dossier.outcome().players()) {
                if (player.alive())
                    text.append("- ").append(format.player(player.player())).append(": ").append(player.identity())
                            .append('\n');
            }
        }
        return text.toString();
    }
}
