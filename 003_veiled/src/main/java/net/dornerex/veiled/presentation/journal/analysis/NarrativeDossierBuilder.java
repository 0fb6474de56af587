/*
 * Assembles a post-game narrative dossier from the content catalog, the final result and a history
 * ledger. The constructors build a player-name map and a JournalFormatter. build then runs the
 * story-thread analyzer and projects timeline facts into information entries and narrative facts.
 * It also gathers each role and game term those outputs touch, so that each one can be described.
 * Role identities are rendered as "role [team, archetype]" strings, with the BAD team always
 * labelled Evil. The public roster counts become a fixed setup sentence. build reads only the
 * final fields set at construction.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.history.HistoryView;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.game.history.output.FinalResultSnapshot;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.presentation.journal.model.NarrativeDossier;
import net.dornerex.veiled.presentation.journal.model.NarrativeFact;
import net.dornerex.veiled.presentation.journal.model.NarrativeFinalPlayer;
import net.dornerex.veiled.presentation.journal.model.NarrativeInformation;
import net.dornerex.veiled.presentation.journal.model.NarrativeOutcome;
import net.dornerex.veiled.presentation.journal.model.NarrativePlayerTruth;
import net.dornerex.veiled.presentation.journal.model.NarrativeRoleDescription;
import net.dornerex.veiled.presentation.journal.model.NarrativeTermDefinition;
import net.dornerex.veiled.presentation.journal.model.StoryThread;
import net.dornerex.veiled.presentation.journal.render.EnglishCatalog;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.dornerex.veiled.presentation.text.VeiledMarkup;

public final class NarrativeDossierBuilder {

    private final ContentCatalog content;
    private final RosterCounts publicRoster;
    private final HistoryView ledger;
    private final JournalFormatter format;

    /**
     * Live-session entry point. The catalog and final result come from the session's history
     * snapshot, but facts are read from the separately supplied ledger.
     */
    public NarrativeDossierBuilder(GameSession session, HistoryView ledger) {
        this(
                session.content(),
                session.historySnapshot().result(),
                ledger
        );
    }

    /**
     * The snapshot is passed twice, once for its result and once as the HistoryView the facts are
     * read from.
     */
    public NarrativeDossierBuilder(ContentCatalog content, FinalHistorySnapshot snapshot) {
        this(content, snapshot.result(), snapshot);
    }

    private NarrativeDossierBuilder(ContentCatalog content, FinalResultSnapshot result, HistoryView ledger) {
        this.content = content;
        publicRoster = result.publicRosterCounts();
        this.ledger = ledger;

        // Names from the final result win. Initial players only fill ids the result lacks, through
        // putIfAbsent. For example, a player listed in both with different names keeps the
        // result's name.
        LinkedHashMap<UUID, String> names = new LinkedHashMap<>();
        result.players().forEach(player -> names.put(player.id(), player.name()));
        ledger.initialPlayers().forEach(player -> names.putIfAbsent(player.player(), player.username()));
        format = new JournalFormatter(names, content);
    }

    /**
     * A single labeler is shared by the analyzer, the information projector and the fact
     * projector, so source labels stay consistent. Threads must exist before facts are projected,
     * because the fact projector keeps only facts the threads cite, and before terminology is
     * collected.
     */
    public NarrativeDossier build() {
        NarrativeSourceLabeler labels = new NarrativeSourceLabeler(content, ledger.initialPlayers(), format);
        List<StoryThread> threads = new PostGameNarrativeAnalyzer(format, labels).analyze(ledger);
        NarrativeInformationProjector projector = new NarrativeInformationProjector(format, labels);
        // Timeline facts that the projector returns empty for are dropped. The rest are sorted by
        // ascending fact id instead of being kept in timeline order.
        List<NarrativeInformation> information = ledger.timeline().stream()
                .map(projector::project)
                .flatMap(Optional::stream)
                .sorted(Comparator.comparingLong(NarrativeInformation::factId))
                .toList();
        List<NarrativeRoleDescription> roles = relevantRoleIds().stream().map(this::describeRole).toList();
        // Terms repeated across roles, information and threads collapse into one set entry. The
        // definitions are then sorted alphabetically by their English name.
        List<NarrativeTermDefinition> terms = collectTerminology(roles, information, threads).stream()
                .map(this::describeTerm)
                .sorted(Comparator.comparing(NarrativeTermDefinition::name))
                .toList();
        List<NarrativeFact> facts = new NarrativeFactProjector(format, labels).project(ledger, threads);
        List<NarrativePlayerTruth> players = ledger.initialPlayers().stream()
                .map(player -> new NarrativePlayerTruth(
                        player.player(),
                        identity(player.actualRole()),
                        identity(player.apparentRole())
                )).toList();
        // The outcome field is null when the ledger has recorded no outcome.
        return new NarrativeDossier(
                players,
                roles,
                terms,
                information,
                facts,
                threads,
                ledger.outcome().map(this::projectOutcome).orElse(null),
                publicSetup()
        );
    }

    /**
     * Parses the role's ability text into plain text and the terms it marks. It then adds the team
     * term, skipped for NEUTRAL, and the archetype term found by the archetype constant's name
     * lower-cased in the root locale.
     */
    private NarrativeRoleDescription describeRole(String roleId) {
        RoleDefinition role = content.role(roleId);
        VeiledMarkup.Parsed parsed = VeiledMarkup.parse(EnglishCatalog.requireText(role.abilityTranslationKey()));
        LinkedHashSet<GameTerm> terms = new LinkedHashSet<>(parsed.terms());
        // Any team other than GOOD and NEUTRAL gets the EVIL term.
        if (role.team() != Team.NEUTRAL) terms.add(role.team() == Team.GOOD ? GameTerm.GOOD : GameTerm.EVIL);
        terms.add(GameTerm.require(role.archetype().name().toLowerCase(Locale.ROOT)));
        String description = parsed.plainText();
        // After-death text is appended with a single space only when its key is non-null and not
        // blank, and its terms join the same set.
        if (role.afterDeathTranslationKey() != null && !role.afterDeathTranslationKey().isBlank()) {
            VeiledMarkup.Parsed afterDeath = VeiledMarkup.parse(EnglishCatalog.requireText(role.afterDeathTranslationKey()));
            description += " " + afterDeath.plainText();
            terms.addAll(afterDeath.terms());
        }
        return new NarrativeRoleDescription(
                role.id(),
                identity(new RoleSnapshot(role.id(), role.team(), role.archetype())),
                description, terms
        );
    }

    private NarrativeTermDefinition describeTerm(GameTerm term) {
        return new NarrativeTermDefinition(
                term,
                EnglishCatalog.plainText(term.nameTranslationKey()),
                EnglishCatalog.plainText(term.descriptionTranslationKey())
        );
    }

    private Set<GameTerm> collectTerminology(
            List<NarrativeRoleDescription> roles,
            List<NarrativeInformation> information,
            List<StoryThread> threads
    ) {
        Set<GameTerm> terms = new LinkedHashSet<>();
        roles.forEach(role -> terms.addAll(role.terminology()));
        information.forEach(value -> terms.addAll(value.terminology()));
        threads.forEach(thread -> terms.addAll(thread.terminology()));
        return terms;
    }

    /**
     * Collects each role id the dossier may mention. These are each initial player's actual and
     * apparent role, roles inside observed delivered and mechanical values, both sides of changed
     * registrations, knowledge-grant values, both sides of role changes, and the actual roles of
     * outcome players. The set keeps first-seen order, which becomes the order of the role
     * descriptions.
     */
    private Set<String> relevantRoleIds() {
        Set<String> roles = new LinkedHashSet<>();
        ledger.initialPlayers().forEach(player -> {
            roles.add(player.actualRole().roleId());
            roles.add(player.apparentRole().roleId());
        });
        ledger.timeline().forEach(fact -> {
            if (fact.value() instanceof Observation observation) {
                collectRoles(roles, observation.deliveredValue());
                collectRoles(roles, observation.mechanicalValue());
                // Only registrations flagged as changed add their actual and registered roles.
                observation.provenance().registrations().stream()
                        .filter(RegistrationResolution::changed)
                        .forEach(value -> {
                            roles.add(value.actualIdentity().roleId());
                            roles.add(value.registeredIdentity().roleId());
                        });
            }
        });
        ledger.knowledgeGrants().forEach(grant -> collectRoles(roles, grant.entry().value()));
        ledger.roleChanges().forEach(change -> {
            roles.add(change.previousRole());
            roles.add(change.newRole());
        });
        ledger.outcome().ifPresent(outcome -> outcome.players().forEach(player -> roles.add(player.actualRole().roleId())));
        return roles;
    }

    /**
     * Pulls role ids out of role-bearing value types. A candidate role that marks no matching
     * registration adds nothing, and every other value type is ignored.
     */
    private void collectRoles(Set<String> roles, InformationValue value) {
        switch (value.type()) {
            case ROLE -> roles.add(value.roleId());
            case ROLES -> roles.addAll(value.roleIds());
            case CANDIDATE_ROLE -> {
                if (!value.candidateRole().noMatchingRegistration()) roles.add(value.candidateRole().roleId());
            }
            case PLAYER_ROLE_PAIRS -> value.playerRoles().forEach(pair -> roles.add(pair.roleId()));
            case GRIMOIRE -> value.grimoire().forEach(entry -> roles.add(entry.roleId()));
            default -> {
            }
        }
    }

    /**
     * The reason stays null when the outcome has no translation key.
     */
    private NarrativeOutcome projectOutcome(MatchOutcomeRecord record) {
        String reason = record.outcome().reasonTranslationKey() == null
                ? null : EnglishCatalog.plainText(record.outcome().reasonTranslationKey());
        return new NarrativeOutcome(
                team(record.outcome().winningTeam()), reason,
                record.players().stream()
                        .map(player -> new NarrativeFinalPlayer(player.player(), player.alive(), identity(player.actualRole())))
                        .toList()
        );
    }

    /**
     * For example, a role the formatter names "X" on team GOOD, with an archetype formatted "Y",
     * becomes "X [" plus the team label plus ", Y]".
     */
    private String identity(RoleSnapshot role) {
        return format.role(role.roleId())
                + " [" + team(role.team()) + ", " + format.archetype(role.archetype()) + "]";
    }

    /**
     * BAD is hard-coded to "Evil". Other teams use the formatter's label.
     */
    private String team(Team team) {
        return team == Team.BAD ? "Evil" : format.team(team);
    }

    /**
     * With counts 5, 2, 1, 1, 0 this yields "Base roster: 5 Villager, 2 Burdener, 1 Accomplice, 1
     * Instigator, 0 Neutral slots." followed by the pool sentence. The labels stay singular
     * whatever the count.
     */
    private String publicSetup() {
        RosterCounts counts = publicRoster;
        return "Base roster: " + counts.villagers() + " Villager, "
                + counts.burdeners() + " Burdener, "
                + counts.accomplices() + " Accomplice, "
                + counts.instigators() + " Instigator, "
                + counts.neutrals() + " Neutral slots. "
                + "Players knew roles in the possible-role pool could appear, but not the selected roles.";
    }
}
