/*
 * Assembles a NarrativeDossier from a game session and its match ledger. The constructor sets up
 * the player-name lookup, and build runs the story, information, fact and outcome projections over
 * the ledger. Its glossary and role list are gathered from what those projections and the ledger
 * actually mention. Role identities are rendered as "Role [Team, Archetype]" strings throughout.
 */
package net.dornerex.veiled.journal;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.RoleSnapshot;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.Observation;
import net.dornerex.veiled.game.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RosterCounts;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.text.GameTerm;
import net.dornerex.veiled.text.VeiledMarkup;

public final class NarrativeDossierBuilder
{
    private final GameSession session;
    private final MatchLedger ledger;
    private final JournalFormatter format;

    /**
     * Names come first from the session in seat order. Ledger players absent from the session are
     * added with their recorded username, and putIfAbsent keeps the session name whenever both
     * exist.
     */
    public NarrativeDossierBuilder(GameSession session, MatchLedger ledger)
    {
        this.session = session;
        this.ledger = ledger;
        LinkedHashMap<UUID, String> names = new LinkedHashMap<>();
        session.playersBySeat().forEach(player -> names.put(player.id(), session.playerName(player.id())));
        ledger.initialPlayers().forEach(player -> names.putIfAbsent(player.player(), player.username()));
        this.format = new JournalFormatter(names, session.content());
    }

    /**
     * The order of steps matters. Threads must exist before the glossary and facts are built, and
     * the glossary also needs the role descriptions and information, because terms are gathered
     * from all three.
     */
    public NarrativeDossier build()
    {
        NarrativeSourceLabeler labels = new NarrativeSourceLabeler(session.content(), ledger.initialPlayers(), format);
        List<StoryThread> threads = new PostGameNarrativeAnalyzer(format, labels).analyze(ledger);
        NarrativeInformationProjector projector = new NarrativeInformationProjector(format, labels);
        // Timeline facts that project to nothing are dropped, and the rest are sorted by fact id
        // rather than by timeline position.
        List<NarrativeInformation> information = ledger.timeline().stream()
            .map(projector::project)
            .flatMap(Optional::stream)
            .sorted(Comparator.comparingLong(NarrativeInformation::factId))
            .toList();
        List<NarrativeRoleDescription> roles = relevantRoleIds().stream()
            .map(this::describeRole)
            .toList();
        // The glossary is the deduplicated union of terms used by roles, information and threads,
        // sorted alphabetically by display name.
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
            ))
            .toList();
        // A ledger without an outcome yields a null outcome in the dossier.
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
     * Builds the role's description from its ability text, plus its after-death text when that key
     * is present and not blank. The role's terms gather the markup terms, a GOOD or EVIL term for
     * non-neutral teams, and the archetype term.
     */
    private NarrativeRoleDescription describeRole(String roleId)
    {
        RoleDefinition role = session.content().role(roleId);
        VeiledMarkup.Parsed parsed = VeiledMarkup.parse(EnglishCatalog.requireText(role.abilityTranslationKey()));
        LinkedHashSet<GameTerm> terms = new LinkedHashSet<>(parsed.terms());
        if (role.team() != Team.NEUTRAL)
        {
            terms.add(role.team() == Team.GOOD ? GameTerm.GOOD : GameTerm.EVIL);
        }
        // The archetype term is looked up by the archetype's enum name in lower case, so each
        // archetype needs a GameTerm under that name.
        terms.add(GameTerm.require(role.archetype().name().toLowerCase(Locale.ROOT)));
        String description = parsed.plainText();
        if (role.afterDeathTranslationKey() != null && !role.afterDeathTranslationKey().isBlank())
        {
            VeiledMarkup.Parsed afterDeath = VeiledMarkup.parse(
                EnglishCatalog.requireText(role.afterDeathTranslationKey())
            );
            description += " " + afterDeath.plainText();
            terms.addAll(afterDeath.terms());
        }
        return new NarrativeRoleDescription(
            role.id(),
            identity(new RoleSnapshot(role.id(), role.team(), role.archetype())),
            description,
            terms
        );
    }

    private NarrativeTermDefinition describeTerm(GameTerm term)
    {
        return new NarrativeTermDefinition(
            term,
            EnglishCatalog.plainText(term.nameTranslationKey()),
            EnglishCatalog.plainText(term.descriptionTranslationKey())
        );
    }

    private Set<GameTerm> collectTerminology(
            List<NarrativeRoleDescription> roles, List<NarrativeInformation> information,
            List<StoryThread> threads)
    {
        Set<GameTerm> terms = new LinkedHashSet<>();
        roles.forEach(role -> terms.addAll(role.terminology()));
        information.forEach(value -> terms.addAll(value.terminology()));
        threads.forEach(thread -> terms.addAll(thread.terminology()));
        return terms;
    }

    /**
     * A LinkedHashSet keeps each role id once, in first-seen order. Roles come from starting
     * actual and apparent roles, observations, knowledge grants, role changes and final actual
     * roles.
     */
    private Set<String> relevantRoleIds()
    {
        Set<String> roles = new LinkedHashSet<>();
        ledger.initialPlayers().forEach(player ->
        {
            roles.add(player.actualRole().roleId());
            roles.add(player.apparentRole().roleId());
        });
        ledger.timeline().forEach(fact ->
        {
            if (fact.value() instanceof Observation observation)
            {
                collectRoles(roles, observation.deliveredValue());
                collectRoles(roles, observation.mechanicalValue());
                // Only registrations that changed add roles; both the actual and the registered
                // role are kept.
                observation.provenance().registrations().stream()
                    .filter(RegistrationResolution::changed)
                    .forEach(value ->
                    {
                        roles.add(value.actualIdentity().roleId());
                        roles.add(value.registeredIdentity().roleId());
                    });
            }
        });
        ledger.knowledgeGrants().forEach(grant -> collectRoles(roles, grant.entry().value()));
        ledger.roleChanges().forEach(change ->
        {
            roles.add(change.previousRole());
            roles.add(change.newRole());
        });
        ledger.outcome().ifPresent(outcome -> outcome.players()
            .forEach(player -> roles.add(player.actualRole().roleId())));
        return roles;
    }

    /**
     * Adds every role id an information value names; value types not listed here add nothing.
     */
    private void collectRoles(Set<String> roles, InformationValue value)
    {
        switch (value.type())
        {
            case ROLE -> roles.add(value.roleId());
            case ROLES -> roles.addAll(value.roleIds());
            // A candidate role with no matching registration contributes no role id.
            case CANDIDATE_ROLE -> {
                if (!value.candidateRole().noMatchingRegistration())
                {
                    roles.add(value.candidateRole().roleId());
                }
            }
            case PLAYER_ROLE_PAIRS -> value.playerRoles().forEach(pair -> roles.add(pair.roleId()));
            case GRIMOIRE -> value.grimoire().forEach(entry -> roles.add(entry.roleId()));
            default -> {
            }
        }
    }

    /**
     * The reason stays null when the outcome has no reason key.
     */
    private NarrativeOutcome projectOutcome(MatchOutcomeRecord record)
    {
        String reason = record.outcome().reasonTranslationKey() == null
            ? null
            : EnglishCatalog.plainText(record.outcome().reasonTranslationKey());
        return new NarrativeOutcome(
            team(record.outcome().winningTeam()),
            reason,
            record.players().stream()
                .map(player -> new NarrativeFinalPlayer(
                    player.player(),
                    player.alive(),
                    identity(player.actualRole())
                ))
                .toList()
        );
    }

    private String identity(RoleSnapshot role)
    {
        return format.role(role.roleId()) + " [" + team(role.team()) + ", "
            + format.archetype(role.archetype()) + "]";
    }

    /**
     * Team.BAD is shown as "Evil"; every other team uses the formatter's name.
     */
    private String team(Team team)
    {
        return team == Team.BAD ? "Evil" : format.team(team);
    }

    /**
     * Only the public slot counts are reported, never which roles were selected.
     */
    private String publicSetup()
    {
        RosterCounts counts = session.publicRosterCounts();
        return "Base roster: " + counts.villagers() + " Villager, "
            + counts.burdeners() + " Burdener, " + counts.accomplices() + " Accomplice, "
            + counts.instigators() + " Instigator slots. Players knew roles in the possible-role "
            + "pool could appear, but not the selected roles.";
    }
}
