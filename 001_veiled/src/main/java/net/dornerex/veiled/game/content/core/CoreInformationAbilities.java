/*
 * Registers the information abilities for the starting and nightly phases through AbilityBuilders.
 * Each lambda reads the session, the registration resolver and the random source from the
 * ResolutionContext, computes the true value, and hands it to the ResolutionAccumulator. Most
 * values go out as modifiable observation requests, paired with a domain of values the recipient
 * could plausibly be shown. The godfather result uses a fixed request with no domain, and the
 * instigator claims are granted directly as knowledge. The observe, observeFixed,
 * observeHistoricalRegistration and candidateTruth helpers are shared by the registrations, and
 * every lambda returns true on every path, including paths that emit nothing.
 */
package net.dornerex.veiled.game.content.core;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.core.abilities.information.BellkeeperInformationDomains;
import net.dornerex.veiled.game.content.core.abilities.information.CoreInformationDomains;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.policies.InstigatorLeadership;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.GrimoireInformationDomains;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomains;
import net.dornerex.veiled.game.knowledge.information.domain.InformationQueries;
import net.dornerex.veiled.game.knowledge.information.domain.PublicBooleanDomains;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicRosterPossibilities;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.PlayerRoleValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.KnowledgeGrant;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionContext;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.participant.player.GamePlayer;

/** Base information-role effect implementations. */
final class CoreInformationAbilities {
    /**
     * Wraps the true value produced by candidateTruth, so the starting candidate abilities receive
     * one value object rather than separate parts.
     */
    private record CandidateReading(InformationValue truth) {}
    /**
     * The private constructor blocks instantiation, since the class only exposes static
     * registration methods.
     */
    private CoreInformationAbilities() {}

    /**
     * Registers every start-of-game ability in one call. Each builder is keyed by its string id,
     * and the calls that pass UNRELIABLE_INFORMATION also attach a dysfunction policy.
     */
    static void startInformation() {
        AbilityBuilders.startInfo(
            "instigator_safe_claims",
            (context, intent, effects) -> {
                // An actor who is not the starting leader still returns true, so the ability
                // counts as resolved while granting nothing.
                if (!InstigatorLeadership.isStartingLeader(context.session(), intent.actorId())) {
                    return true;
                }
                // Asks the absent-good-role pool for exactly two safe claims, passing along the
                // actor's current role definition.
                List<String> claims = context.session().absentGoodRoles().reserveSafeClaims(
                    2,
                    context.player(intent.actorId()).role().definition()
                );
                // The claims go out as a KnowledgeGrant rather than an observation request, so no
                // domain is attached. The entry is tagged with round 0 and the STARTING phase.
                effects.knowledge(new KnowledgeGrant(
                    intent.actorId(),
                    new KnowledgeEntry(
                        ObservationType.ROLE_ABSENT,
                        InformationSubject.none(),
                        InformationValue.roles(claims),
                        "instigator_safe_claims",
                        0,
                        net.dornerex.veiled.game.session.state.MatchPhase.STARTING
                    )
                ));
                return true;
            }
        );
        // These three abilities share one shape and differ only in the archetype they search for:
        // villager, burdener or accomplice.
        startingCandidateInformation("washerwoman_info", RoleArchetype.VILLAGER);
        startingCandidateInformation("librarian_info", RoleArchetype.BURDENER);
        startingCandidateInformation("investigator_info", RoleArchetype.ACCOMPLICE);

        AbilityBuilders.startInfo(
            "chef_info",
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                // Counts adjacent pairs in which both seats register as BAD, walking the clockwise
                // seat list with wrap-around. With five seats and BAD players at indexes 4 and 0,
                // the step at index 4 pairs seat 4 with seat 0, giving a result of 1. With a
                // single seat, (0 + 1) % 1 is 0, so that seat is compared with itself. An empty
                // list skips the loop and reports 0.
                List<GamePlayer> seats = context.session().seats().clockwise();
                int pairs = 0;
                for (int index = 0; index < seats.size(); index++) {
                    var first = seats.get(index);
                    var second = seats.get((index + 1) % seats.size());
                    // Team is taken from the registration resolver, not the player's effective
                    // team, so registration changes alter the count.
                    if (context.registration().resolve(first.id()).team() == Team.BAD
                        && context.registration().resolve(second.id()).team() == Team.BAD) {
                        pairs++;
                    }
                }
                // The subject is null and the domain comes from the public roster's possible
                // counts, so the domain depends on the session and not on the true pair count.
                observe(
                    effects,
                    intent.actorId(),
                    null,
                    ObservationType.COUNT_RESULT,
                    InformationValue.integer(pairs),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    InformationDomains.integers(PublicRosterPossibilities.possibleChefCounts(context.session()))
                );
                return true;
            }
        );
        AbilityBuilders.startInfo(
            "fortune_teller_setup",
            (context, intent, effects) -> {
                // This setup filters on effectiveTeam, while the grandmother setup below filters
                // on the registered team. It emits no observation and only stores the red-herring
                // player id in role memory.
                var good = context.session().players().stream()
                    .filter(candidate -> !candidate.id().equals(intent.actorId()))
                    .filter(candidate -> candidate.effectiveTeam() == Team.GOOD)
                    .toList();
                // With no other good player, no memory entry is set. Later readers of
                // FORTUNE_RED_HERRING must therefore handle its absence.
                if (!good.isEmpty()) {
                    effects.roleMemory(new RoleMemoryEffect.Set<>(
                        intent.actorId(),
                        CoreMemoryKeys.FORTUNE_RED_HERRING,
                        context.random().choose(good).id()
                    ));
                }
                return true;
            }
        );
        AbilityBuilders.startInfo(
            "grandmother_setup",
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                var good = context.session().players().stream()
                    .filter(candidate -> !candidate.id().equals(intent.actorId()))
                    .filter(candidate -> context.registration().resolve(candidate.id()).team() == Team.GOOD)
                    .toList();
                // Nothing is stored or observed when no other player registers as GOOD.
                if (!good.isEmpty()) {
                    // The randomly chosen player is remembered under GRANDMOTHER_LINKED_PLAYER and
                    // revealed together with their registered role id. The domain is built from
                    // the actor alone, so it does not depend on which player was picked.
                    GamePlayer linked = context.random().choose(good);
                    effects.roleMemory(new RoleMemoryEffect.Set<>(
                        intent.actorId(),
                        CoreMemoryKeys.GRANDMOTHER_LINKED_PLAYER,
                        linked.id()
                    ));
                    observe(effects, intent.actorId(), null, ObservationType.CUSTOM,
                        InformationValue.playerRoles(List.of(new PlayerRoleValue(
                            linked.id(), context.registration().resolve(linked.id()).roleId()
                        ))), InformationRecipientPolicy.ALIVE_ONLY,
                        PublicInformationDomains.possibleGoodRegistrationClaim(intent.actorId()));
                }
                return true;
            }
        );
        AbilityBuilders.startInfo(
            "clockmaker_info",
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                // Players are grouped by registered archetype: instigators on one side and
                // accomplices on the other.
                var evils = context.session().players().stream()
                    .filter(p -> context.registration().resolve(p.id()).archetype() == RoleArchetype.INSTIGATOR)
                    .toList();
                var accomplices = context.session().players().stream()
                    .filter(p -> context.registration().resolve(p.id()).archetype() == RoleArchetype.ACCOMPLICE)
                    .toList();
                // Takes the smallest circular seat distance over every instigator–accomplice pair.
                // Instigators at seats 0 and 6 with an accomplice at seat 3 give min(3, 3) = 3. If
                // either group is empty, the loops never update the minimum, and it stays at
                // MAX_VALUE.
                int minimum = Integer.MAX_VALUE;
                for (var evil : evils) {
                    for (var acc : accomplices) {
                        minimum = Math.min(
                            minimum,
                            context.session().seats().circularDistance(evil.id(), acc.id())
                        );
                    }
                }
                observe(
                    effects,
                    intent.actorId(),
                    null,
                    ObservationType.COUNT_RESULT,
                    InformationValue.integer(minimum == Integer.MAX_VALUE ? 0 : minimum),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    CoreInformationDomains.clockmaker(context)
                );
                return true;
            }
        );
        AbilityBuilders.startInfo(
            "godfather_info",
            (context, intent, effects) -> {
                // Uses each player's starting definition, not the registration resolver, so later
                // role changes and registration effects leave the list unchanged.
                var roles = context.session().players().stream()
                    .filter(p -> p.role().startingDefinition().archetype() == RoleArchetype.BURDENER)
                    .map(p -> p.role().startingDefinition().id())
                    .toList();
                // This result is the only one in this registration block sent as a fixed request,
                // which carries no domain.
                observeFixed(
                    effects,
                    intent.actorId(),
                    null,
                    ObservationType.CUSTOM,
                    InformationValue.roles(roles),
                    InformationRecipientPolicy.ALIVE_ONLY
                );
                return true;
            }
        );
    }

    /**
     * Builds one starting ability per id. The value comes from candidateTruth, and the domain
     * comes from candidateRole, which uses only the actor and the archetype.
     */
    private static void startingCandidateInformation(String id, RoleArchetype archetype) {
        AbilityBuilders.startInfo(
            id,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                CandidateReading reading = candidateTruth(context, intent.actorId(), archetype);
                observe(effects, intent.actorId(), null, ObservationType.CUSTOM, reading.truth(),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.candidateRole(intent.actorId(), archetype));
                return true;
            }
        );
    }

    /**
     * Sends a yes/no result about whether any listed historical subject registered as the given
     * archetype. The subject list goes into the domain, while the truth value is computed by the
     * caller.
     */
    private static void observeHistoricalRegistration(
        ResolutionAccumulator effects,
        UUID observer,
        boolean truth,
        List<PublicBooleanDomains.HistoricalSubject> subjects,
        RoleArchetype archetype
    ) {
        effects.observe(ObservationRequest.modifiable(
            observer,
            InformationSubject.none(),
            ObservationType.BOOLEAN_RESULT,
            InformationValue.yesNo(truth),
            InformationRecipientPolicy.ALIVE_ONLY,
            PublicBooleanDomains.anyRegistration(observer, subjects, archetype)
        ));
    }

    /**
     * Registers the nightly abilities, most of them gated by AbilityAvailability. The juggler
     * result is registered last.
     */
    static void nightlyInformation() {
        AbilityBuilders.nightlyInfo(
            "empath_info",
            AbilityAvailability.ALWAYS,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                GamePlayer actor = context.player(intent.actorId());
                // The LinkedHashSet removes a duplicate when the previous and next living
                // neighbours are the same player, for example when only two players are alive.
                // That player is then counted once. Null neighbours, meaning no living neighbour
                // in that direction, are skipped.
                Set<UUID> neighbours = new LinkedHashSet<>();
                GamePlayer previous = context.session().seats().previousAlive(actor);
                GamePlayer next = context.session().seats().nextAlive(actor);
                if (previous != null) {
                    neighbours.add(previous.id());
                }
                if (next != null) {
                    neighbours.add(next.id());
                }
                int count = 0;
                for (UUID neighbour : neighbours) {
                    if (context.registration().resolve(neighbour).team() == Team.BAD) {
                        count++;
                    }
                }
                // The domain is sized by the actual number of distinct neighbours (0, 1 or 2), not
                // by a fixed count of two.
                net.dornerex.veiled.game.knowledge.information.domain.InformationDomain domain =
                    CoreInformationDomains.empath(context, neighbours.size());
                var request = net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest
                    .modifiable(
                    actor.id(),
                    new net.dornerex.veiled.game.knowledge.information.value.InformationSubject.None(),
                    net.dornerex.veiled.game.knowledge.information.delivery.ObservationType.COUNT_RESULT,
                    net.dornerex.veiled.game.knowledge.information.value.InformationValue.integer(count),
                    net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy.ALIVE_ONLY,
                    domain
                );
                effects.observe(request);
                return true;
            }
        );
        AbilityBuilders.nightlyInfo(
            "bellkeeper_info",
            AbilityAvailability.ALWAYS,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                // The history query reads the ledger for the selected round. Both the neighbour
                // set and the truth value use that same round, so they describe the same night.
                var history = new net.dornerex.veiled.game.history.query.MatchHistoryQueries(
                    context.session().ledger()
                );
                var neighbours = history.livingNeighboursAtNightStart(
                    context.selectedRound(),
                    intent.actorId()
                );
                // Truth is whether any of those night-start neighbours was directly targeted by a
                // bad night ability. The domain is built from the same round and neighbour set.
                boolean truth = history.wasDirectlyTargetedByBadNightAbility(
                    context.selectedRound(),
                    neighbours
                );
                var request = net.dornerex.veiled.game.mechanics.action.effect.knowledge
                    .ObservationRequest.modifiable(
                    intent.actorId(),
                    net.dornerex.veiled.game.knowledge.information.value.InformationSubject.none(),
                    net.dornerex.veiled.game.knowledge.information.delivery.ObservationType
                        .BOOLEAN_RESULT,
                    net.dornerex.veiled.game.knowledge.information.value.InformationValue.yesNo(
                        truth
                    ),
                    net.dornerex.veiled.game.knowledge.information.delivery
                        .InformationRecipientPolicy.ALIVE_ONLY,
                    BellkeeperInformationDomains.forNight(context.selectedRound(), neighbours)
                );
                effects.observe(request);
                return true;
            }
        );
        AbilityBuilders.nightlyInfo(
            "undertaker_info",
            AbilityAvailability.NOT_FIRST_NIGHT,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                // If the selected round has no successful execution, no observation is made and
                // the ability still returns true.
                Optional<ExecutionRecord> execution =
                    context.session().ledger().lastSuccessfulExecutionInRound(context.selectedRound());
                if (execution.isPresent()) {
                    UUID target = execution.get().player();
                    // Reveals the executed player's registered role. The domain receives the
                    // target's current alive flag, read at resolution time.
                    observe(effects, intent.actorId(), target, ObservationType.PLAYER_ROLE,
                        InformationQueries.registeredRole(context.registration(), target),
                        InformationRecipientPolicy.ALIVE_ONLY,
                        PublicInformationDomains.possibleRegisteredRole(
                            intent.actorId(), target, context.player(target).alive()));
                }
                return true;
            }
        );
        AbilityBuilders.nightlyInfo(
            "oracle_info",
            AbilityAvailability.NOT_FIRST_NIGHT,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                // Counts dead players whose registration resolves to BAD, so living players never
                // contribute to the result.
                int bad = (int) context.session().players().stream()
                    .filter(player -> !player.alive())
                    .filter(player -> context.registration().resolve(player.id()).team() == Team.BAD)
                    .count();
                var request = net.dornerex.veiled.game.mechanics.action.effect.knowledge
                    .ObservationRequest.modifiable(
                    intent.actorId(),
                    new net.dornerex.veiled.game.knowledge.information.value.InformationSubject.None(),
                    net.dornerex.veiled.game.knowledge.information.delivery.ObservationType
                        .COUNT_RESULT,
                    net.dornerex.veiled.game.knowledge.information.value.InformationValue.integer(
                        bad
                    ),
                    net.dornerex.veiled.game.knowledge.information.delivery
                        .InformationRecipientPolicy.ALIVE_ONLY,
                    CoreInformationDomains.oracle(context)
                );
                effects.observe(request);
                return true;
            }
        );
        AbilityBuilders.nightlyInfo(
            "town_crier_info",
            AbilityAvailability.NOT_FIRST_NIGHT,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                // Truth is whether any nomination today came from a player registered as an
                // accomplice. Records without a nominator registration are skipped and never count
                // as a match.
                boolean truth = context.session().ledger().nominationsToday(context.selectedRound()).stream()
                    .anyMatch(record -> record.nominatorRegistration() != null
                    && record.nominatorRegistration().archetype() == RoleArchetype.ACCOMPLICE);
                // Builds one subject per nomination from the same ledger query. Each subject
                // carries the nominator, whether they were alive before that event, and the event
                // id. distinct() drops equal subjects, so repeat entries do not enlarge the
                // domain.
                var subjects = context.session().ledger().nominationsToday(context.selectedRound()).stream()
                    .map(record -> {
                        long event = PublicBooleanDomains.eventId(context.session(), record);
                        return new PublicBooleanDomains.HistoricalSubject(record.nominator(),
                            PublicBooleanDomains.aliveBeforeEvent(
                                context.session(), record.nominator(), event), event);
                    }).distinct().toList();
                observeHistoricalRegistration(effects, intent.actorId(), truth, subjects,
                    RoleArchetype.ACCOMPLICE);
                return true;
            }
        );
        AbilityBuilders.nightlyInfo(
            "flowergirl_info",
            AbilityAvailability.NOT_FIRST_NIGHT,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                // Only YES votes whose voter registered as an instigator make the answer yes.
                // Votes without a voter registration are ignored.
                boolean truth = context.session().ledger().votesToday(context.selectedRound()).stream()
                    .anyMatch(record -> record.lockedIntent() == VoteIntent.YES
                    && record.voterRegistration() != null
                    && record.voterRegistration().archetype() == RoleArchetype.INSTIGATOR);
                // Subjects are filtered to YES votes as well, matching the truth condition. Each
                // subject uses the voter's alive state at lock time together with the event id.
                var subjects = context.session().ledger().votesToday(context.selectedRound()).stream()
                    .filter(record -> record.lockedIntent() == VoteIntent.YES)
                    .map(record -> new PublicBooleanDomains.HistoricalSubject(record.voter(),
                        record.aliveAtLock(), PublicBooleanDomains.eventId(context.session(), record)))
                    .distinct().toList();
                observeHistoricalRegistration(effects, intent.actorId(), truth, subjects,
                    RoleArchetype.INSTIGATOR);
                return true;
            }
        );
        AbilityBuilders.nightlyInfo(
            "coroner_info",
            AbilityAvailability.NOT_FIRST_NIGHT,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                // Deaths are read for the session's current round, while the other nightly
                // abilities read the selected round. Truth is yes when any of those deaths was
                // caused by a good ability.
                boolean truth = context.session().ledger()
                    .deathsTonight(context.session().round()).stream()
                    .anyMatch(record -> record.causedByGoodAbility());
                var request = net.dornerex.veiled.game.mechanics.action.effect.knowledge
                    .ObservationRequest.modifiable(
                    intent.actorId(),
                    net.dornerex.veiled.game.knowledge.information.value.InformationSubject.none(),
                    net.dornerex.veiled.game.knowledge.information.delivery.ObservationType
                        .BOOLEAN_RESULT,
                    net.dornerex.veiled.game.knowledge.information.value.InformationValue.yesNo(
                        truth
                    ),
                    net.dornerex.veiled.game.knowledge.information.delivery
                        .InformationRecipientPolicy.ALIVE_ONLY,
                    CorePublicNightHistory.coroner(context.session(), intent.actorId())
                );
                effects.observe(request);
                return true;
            }
        );
        // Registered through nightlyImmediateInfo rather than nightlyInfo. It reveals the
        // session's grimoire snapshot as the value, paired with a plausible-snapshot domain.
        AbilityBuilders.nightlyImmediateInfo(
            "spy_grimoire",
            AbilityAvailability.ALWAYS,
            DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                observe(
                    effects,
                    intent.actorId(),
                    null,
                    ObservationType.CUSTOM,
                    context.session().grimoire().snapshot(),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    GrimoireInformationDomains.plausibleSnapshot()
                );
                return true;
            }
        );
        // Registration of the juggler result is handed to a separate class at the end of the
        // nightly batch.
        net.dornerex.veiled.game.content.core.abilities.information
            .JugglerInformation.registerResult();
    }

    /**
     * Picks one other player who registers as the archetype and one random decoy from everyone
     * else. It returns both seats, ordered by seat, together with the true player's registered
     * role.
     */
    static CandidateReading candidateTruth(
        ResolutionContext context,
        UUID actor,
        RoleArchetype archetype
    ) {
        List<GamePlayer> matching = context.session().players().stream()
            .filter(player -> !player.id().equals(actor))
            .filter(player -> context.registration().resolve(player.id()).archetype() == archetype)
            .toList();
        // With no matching player, the result is the no-match value and no random draws are made.
        if (matching.isEmpty()) {
            return new CandidateReading(InformationValue.candidateNoMatch());
        }
        // The decoy may be any other player except the actor and the required player, so it can
        // match the archetype too.
        GamePlayer required = context.random().choose(matching);
        List<GamePlayer> candidates = context.session().players().stream()
            .filter(player -> !player.id().equals(actor) && !player.id().equals(required.id()))
            .toList();
        // Fails when the actor and the required player are the only players, because then no decoy
        // can be chosen.
        if (candidates.isEmpty()) {
            throw new IllegalStateException("Candidate information needs a decoy");
        }
        UUID decoy = context.random().choose(candidates).id();
        // Sorting by seat index hides which id is the required one. A required player at seat 5
        // and a decoy at seat 2 give [decoy, required].
        List<UUID> pair = Stream.of(required.id(), decoy)
            .sorted(Comparator.comparingInt(id -> context.session().player(id).seatIndex()))
            .toList();
        return new CandidateReading(InformationValue.candidateRole(
            pair,
            context.registration().resolve(required.id()).roleId()
        ));
    }

    /**
     * Wraps the subject id with InformationSubject.of and sends a modifiable request that carries
     * the given domain. Callers here pass null when the result concerns no single player.
     */
    static void observe(
        ResolutionAccumulator effects,
        UUID player,
        UUID subject,
        ObservationType type,
        InformationValue value,
        InformationRecipientPolicy recipient,
        InformationDomain domain
    ) {
        effects.observe(ObservationRequest.modifiable(
            player,
            InformationSubject.of(subject),
            type,
            value,
            recipient,
            domain
        ));
    }

    /**
     * Same as observe, but it builds a fixed request, which takes no domain argument.
     */
    static void observeFixed(
        ResolutionAccumulator effects,
        UUID player,
        UUID subject,
        ObservationType type,
        InformationValue value,
        InformationRecipientPolicy recipient
    ) {
        effects.observe(ObservationRequest.fixed(
            player,
            InformationSubject.of(subject),
            type,
            value,
            recipient
        ));
    }

}
