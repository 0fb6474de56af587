/*
 * Decides how a match ends and when deaths become visible. checkWinConditions evaluates only once
 * the session's resolution is stable, records the first outcome to the ledger, journal and audit
 * log, and tries to write a narrative dossier beside the journal; that outcome then stays fixed.
 * Finalized deaths wait in a pending set until announceDeaths splashes them, and in concealed
 * phases they are not revealed at once; instead the victim gets a private splash when announced.
 * Public declarations and death announcements are kept as history and handed out as copies.
 */
package net.dornerex.veiled.game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.action.PublicNoticeEffect;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.history.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.PlayerFinalState;
import net.dornerex.veiled.game.history.RoleSnapshot;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.presentation.PublicDeclaration;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.win.WinConditionEvaluator;
import net.dornerex.veiled.journal.JournalPaths;
import net.dornerex.veiled.journal.NarrativeDossierRenderer;
import net.dornerex.veiled.network.notice.UiNoticePriority;

final class SessionOutcome {
    private final GameSession session;
    private final WinConditionEvaluator winConditions;

    WinConditionEvaluator winConditions() {
        return winConditions;
    }

    /**
     * Null until a winner is found; once set, checkWinConditions returns true without evaluating
     * again.
     */
    private GameOutcome outcome;
    /**
     * Either flag stops narrativePending, so only one of saveNarrative and detachNarrativeWrite
     * ever produces the dossier.
     */
    private boolean narrativeSaved;
    private boolean narrativeDetached;
    /**
     * Victims awaiting announceDeaths; the second set holds those finalized while life changes
     * were concealed, who also get a private splash.
     */
    private final Set<UUID> pendingDeathAnnouncements = new HashSet<>();
    private final Set<UUID> pendingPrivateDeathAnnouncements = new HashSet<>();
    private final List<PublicDeathAnnouncement> publicDeathAnnouncements = new ArrayList<>();
    private final List<PublicDeclaration> publicDeclarations = new ArrayList<>();

    void recordPublicDeclaration(PublicNoticeEffect effect) {
        // Sequence numbers start at 1 and follow list size, so the third declaration gets 3.
        publicDeclarations.add(new PublicDeclaration(publicDeclarations.size() + 1L,
            session.round(), effect.titleTranslationKey(),
            effect.subtitleTranslationKey(), effect.argument()));
    }

    List<PublicDeclaration> publicDeclarations() {
        return List.copyOf(publicDeclarations);
    }

    List<PublicDeathAnnouncement> publicDeathAnnouncements() {
        return List.copyOf(publicDeathAnnouncements);
    }

    SessionOutcome(GameSession session) {
        this.session = session;
        this.winConditions = new WinConditionEvaluator(session);
    }

    /**
     * Returns false while resolution is unstable or no rule has won. A failed dossier write is
     * logged, not thrown, and leaves narrativeSaved false, so a later saveNarrative or
     * detachNarrativeWrite can still produce it.
     */
    boolean checkWinConditions() {
        if (outcome != null) return true;
        if (!session.resolution().stable()) return false;
        Optional<GameOutcome> result = winConditions.evaluate();
        if (result.isPresent()) {
            outcome = result.get();
            var ledger = session.ledger();
            // Taken before the outcome fact is written, so the record names the last fact the
            // evaluation could see.
            long evaluatedAfter = ledger.latestFactId();
            // Final states follow seat order and use each player's current role definition, not
            // the starting definition recorded at setup.
            var finalPlayers = session.playersBySeat().stream()
                .map(player -> {
                    RoleDefinition role = player.role().definition();
                    return new PlayerFinalState(player.id(), player.alive(),
                        new RoleSnapshot(role.id(), role.team(), role.archetype()));
                }).toList();
            ledger.outcome(session.factContext(), new MatchOutcomeRecord(
                outcome, evaluatedAfter, finalPlayers));
            if (session.journal() != null) {
                session.journal().gameEnded(outcome);
            }
            session.audit("game_outcome", outcome.winningTeam() + ":" + outcome.ruleId());
            try {
                saveNarrative();
            } catch (IOException | RuntimeException exception) {
                Veiled.LOGGER.error("Could not write narrative dossier for match {}. Shutdown will retry.", session.matchId(), exception);
            }
            return true;
        }
        return false;
    }

    GameOutcome outcome() {
        return outcome;
    }

    boolean narrativePending() {
        // True only after an outcome exists, before the dossier was saved or detached, and when
        // the journal has a file path.
        return outcome != null && !narrativeSaved && !narrativeDetached
            && session.journal() != null && session.journal().path() != null;
    }

    /**
     * Renders the dossier now and marks it detached so saveNarrative will not also write it;
     * returns null when nothing is pending.
     */
    PendingNarrativeWrite detachNarrativeWrite() {
        if (!narrativePending()) return null;
        Path path = JournalPaths.narrativeBeside(session.journal().path());
        String dossier = new NarrativeDossierRenderer().render(session);
        narrativeDetached = true;
        return new PendingNarrativeWrite(path, dossier);
    }

    void saveNarrative() throws IOException {
        if (!narrativePending()) {
            return;
        }
        Files.writeString(JournalPaths.narrativeBeside(session.journal().path()),
            new NarrativeDossierRenderer().render(session), StandardCharsets.UTF_8);
        narrativeSaved = true;
    }

    /**
     * Outside concealed phases each victim is revealed at once and all views are republished once
     * for the batch; an empty list publishes nothing. Every victim still waits for announceDeaths.
     */
    void onDeathsFinalized(List<DeathRecord> deaths) {
        boolean concealed = concealLifeChanges();
        for (DeathRecord death : deaths) {
            pendingDeathAnnouncements.add(death.victim());
            if (concealed) pendingPrivateDeathAnnouncements.add(death.victim());
            if (!concealed) session.presentation().revealLifeState(death.victim());
        }
        if (!concealed && !deaths.isEmpty()) {
            session.views().publishAll();
        }
    }

    void announceDeaths() {
        // Keeps pending victims, in seat order, who are still dead, so a victim revived before
        // announcement gets no splash; both pending sets are cleared either way. Example: A and B
        // pending, B revived, so A is announced alone with the single key.
        var deaths = session.playersBySeat().stream()
            .filter(player -> pendingDeathAnnouncements.contains(player.id()) && !player.alive())
            .toList();
        pendingDeathAnnouncements.clear();
        for (GamePlayer death : deaths) {
            if (pendingPrivateDeathAnnouncements.contains(death.id()))
                session.presentation().splash(death.id(),
                    "splash.veiled.death.title", "splash.veiled.death.subtitle", "",
                    UiNoticePriority.LIFE_EVENT, "life");
        }
        pendingPrivateDeathAnnouncements.clear();
        if (deaths.isEmpty()) {
            return;
        }
        // Exactly one death uses the single key; more deaths join the names with commas, e.g. "A,
        // B".
        PublicDeathAnnouncement announcement = new PublicDeathAnnouncement(deaths.size() == 1
            ? "splash.veiled.public_death.single"
            : "splash.veiled.public_death.multiple",
            deaths.stream().map(player -> session.playerName(player.id()))
                .collect(Collectors.joining(", ")));
        publicDeathAnnouncements.add(announcement);
        session.presentation().splashAll(announcement.titleTranslationKey(), "",
            announcement.argument(),
            UiNoticePriority.LIFE_EVENT, "life");
    }

    /**
     * announceDeaths ignores the phase; this wrapper skips it while life changes are concealed,
     * leaving victims pending.
     */
    void announcePublicDeaths() {
        if (!concealLifeChanges()) announceDeaths();
    }

    /**
     * RETURN_HOME, NIGHT_SELECTION and NIGHT_RESOLUTION hide deaths and revivals; every other
     * phase shows them.
     */
    private boolean concealLifeChanges() {
        return switch (session.phase()) {
            case RETURN_HOME, NIGHT_SELECTION, NIGHT_RESOLUTION -> true;
            default -> false;
        };
    }

    /**
     * A revival in a concealed phase is not revealed here, and nothing in this class queues it for
     * later.
     */
    void onPlayerRevived(UUID targetId) {
        if (concealLifeChanges()) return;
        session.presentation().revealLifeState(targetId);
        session.views().publishAll();
    }
}
