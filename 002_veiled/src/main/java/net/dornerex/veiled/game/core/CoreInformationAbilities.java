/*
 * Registers the game's information abilities with AbilityBuilders: start-of-game ones in
 * startInformation and nightly ones in nightlyInformation. Each handler reads the session, seat
 * order, ledger and registration resolver from the ResolutionContext and computes the true
 * reading. It hands that reading to the ResolutionAccumulator, usually as a modifiable
 * ObservationRequest paired with a domain of publicly possible values. Some handlers also set or
 * remove role memory. candidateTruth builds the pair-plus-role reading shared by three start
 * abilities, and observe/observeFixed wrap request creation. Every handler returns true, including
 * those that record nothing.
 */
package net.dornerex.veiled.game.core;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.PlayerRoleGuess;
import net.dornerex.veiled.game.action.KnowledgeGrant;
import net.dornerex.veiled.game.action.ObservationRequest;
import net.dornerex.veiled.game.action.ResolutionAccumulator;
import net.dornerex.veiled.game.action.ResolutionContext;
import net.dornerex.veiled.game.action.RoleMemoryEffect;
import net.dornerex.veiled.game.action.RoleMemoryEffectPolicy;
import net.dornerex.veiled.game.action.RoleMemoryRemoveEffect;
import net.dornerex.veiled.game.action.RoleMemorySetEffect;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.information.GrimoireInformationDomains;
import net.dornerex.veiled.game.information.InformationDomain;
import net.dornerex.veiled.game.information.InformationDomains;
import net.dornerex.veiled.game.information.InformationQueries;
import net.dornerex.veiled.game.information.InformationRecipientPolicy;
import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.KnowledgeEntry;
import net.dornerex.veiled.game.information.ObservationType;
import net.dornerex.veiled.game.information.PlayerRoleValue;
import net.dornerex.veiled.game.information.PublicBooleanDomains;
import net.dornerex.veiled.game.information.PublicInformationDomains;
import net.dornerex.veiled.game.information.PublicRosterPossibilities;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.Team;

/**
 * Static-only holder; the private constructor stops instantiation.
 */
final class CoreInformationAbilities {
    private CoreInformationAbilities() {
    }

    static void startInformation() {
        AbilityBuilders.startInfo("instigator_safe_claims", (context, intent, effects) -> {
            // Only the player InstigatorLeadership names as starting leader gets claims. Any other
            // actor falls through with no effect but still returns true.
            if (!InstigatorLeadership.isStartingLeader(context.session(), intent.actorId())) return true;
            // Draws two roles from the session's role knowledge using the shared session random,
            // so the draw advances that random stream.
            List<RoleDefinition> claims =
                    context.session().roleKnowledge().randomSafeClaimRoles(2, context.session().random());
            // Granted directly as a knowledge entry of type ROLE_ABSENT rather than as an
            // observation request, so no domain is attached and the roles go straight to the actor
            // for the STARTING phase.
            effects.knowledge(new KnowledgeGrant(intent.actorId(), new KnowledgeEntry(
                    ObservationType.ROLE_ABSENT,
                    InformationSubject.none(),
                    InformationValue.roles(claims.stream().map(RoleDefinition::id).toList()),
                    "instigator_safe_claims",
                    0,
                    MatchPhase.STARTING
            )));
            return true;
        });

        // The true reading comes from candidateTruth for VILLAGER. It is either a seat-ordered
        // pair plus one registered role, or a no-match value when no other player registers as
        // that archetype. The domain is the public set of candidate readings for this actor and
        // archetype.
        AbilityBuilders.startInfo("washerwoman_info", DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
                    var truth = candidateTruth(context, intent.actorId(), RoleArchetype.VILLAGER);
                    observe(
                    effects,
                    intent.actorId(),
                    null,
                    ObservationType.CUSTOM,
                    truth.truth(),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.candidateRole(intent.actorId(), RoleArchetype.VILLAGER)
            ); return true;});
        // Same shape as the washerwoman handler, but it looks for players registering as BURDENER.
        AbilityBuilders.startInfo("librarian_info", DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
                    var truth = candidateTruth(context, intent.actorId(), RoleArchetype.BURDENER);
                    observe(
                    effects,
                    intent.actorId(),
                    null,
                    ObservationType.CUSTOM,
                    truth.truth(),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.candidateRole(intent.actorId(), RoleArchetype.BURDENER)
            ); return true;});
        // Same shape as the washerwoman handler, but it looks for players registering as
        // ACCOMPLICE.
        AbilityBuilders.startInfo("investigator_info", DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
                    var truth = candidateTruth(context, intent.actorId(), RoleArchetype.ACCOMPLICE);
                    observe(
                    effects,
                    intent.actorId(),
                    null,
                    ObservationType.CUSTOM,
                    truth.truth(),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.candidateRole(intent.actorId(), RoleArchetype.ACCOMPLICE)
            ); return true;});

        AbilityBuilders.startInfo("chef_info", DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
            // Counts adjacent clockwise pairs in which both seats register as BAD. The modulo
            // pairs the last seat with the first. Example: five seats with BAD at indices 0, 3 and
            // 4 give pairs (3,4) and (4,0), so count is 2. With no seats the loop never runs, so
            // the modulo never divides by zero.
            int count = 0;
            var seats = context.session().seats().clockwise();
            for (int i = 0; i < seats.size(); i++) {
                var left = seats.get(i);
                var right = seats.get((i + 1) % seats.size());
                // Uses registration, not the actual role, so a player who registers differently
                // changes the count.
                if (context.registration().resolve(left.id()).team() == Team.BAD
                        && context.registration().resolve(right.id()).team() == Team.BAD) {
                    count++;
                }
            }
            // The domain is every chef count that PublicRosterPossibilities considers possible for
            // this session.
            observe(
                    effects,
                    intent.actorId(),
                    null,
                    ObservationType.COUNT_RESULT,
                    InformationValue.integer(count),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    InformationDomains.integers(PublicRosterPossibilities.possibleChefCounts(context.session()))
            );
            return true;
        });

        AbilityBuilders.startInfo("fortune_teller_setup", (context, intent, effects) -> {
            // Red-herring candidates are other players whose actual role definition is on the GOOD
            // team; registration is not consulted here. No DysfunctionPolicy is passed for this
            // setup.
            var red = context.session().players().stream()
                    .filter(player -> !player.id().equals(intent.actorId()))
                    .filter(player -> player.role().definition().team() == Team.GOOD)
                    .toList();
            // With no eligible player, nothing is stored, and FORTUNE_RED_HERRING stays absent
            // from the actor's memory.
            if (!red.isEmpty()) {
                effects.roleMemory(new RoleMemoryEffect.Set<>(
                        intent.actorId(),
                    CoreMemoryKeys.FORTUNE_RED_HERRING,
                        context.session().random().choose(red).id()
                ));
            }
            return true;
        });

        AbilityBuilders.startInfo("grandmother_setup", DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // Candidates are other players who register as GOOD. One is chosen at random, stored
            // as the linked player, and revealed with its registered role id.
            var candidates = context.session().players().stream()
                    .filter(player -> !player.id().equals(intent.actorId()))
                    .filter(player -> context.registration().resolve(player.id()).team() == Team.GOOD)
                    .toList();
            // Both the memory link and the observation are skipped when no one else registers as
            // GOOD.
            if (!candidates.isEmpty()) {
                var linked = context.session().random().choose(candidates);
                effects.roleMemory(new RoleMemoryEffect.Set<>(
                        intent.actorId(),
                    CoreMemoryKeys.GRANDMOTHER_LINKED_PLAYER,
                        linked.id()
                ));
                observe(
                        effects,
                        intent.actorId(),
                        null,
                        ObservationType.CUSTOM,
                        InformationValue.playerRoles(List.of(new PlayerRoleValue(
                                linked.id(),
                                context.registration().resolve(linked.id()).roleId()
                        ))),
                        InformationRecipientPolicy.ALIVE_ONLY,
                        PublicInformationDomains.possibleGoodRegistrationClaim(intent.actorId())
                );
            }
            return true;
        });

        AbilityBuilders.startInfo("clockmaker_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // Instigators and accomplices are selected by registered archetype, so both lists
            // follow registration rather than actual roles.
            var instigators = context.session().players().stream().filter(player -> context.registration().resolve(player.id()).archetype() == RoleArchetype.INSTIGATOR).toList();
            var accomplices = context.session().players().stream().filter(player -> context.registration().resolve(player.id()).archetype() == RoleArchetype.ACCOMPLICE).toList();
            // MAX_VALUE is a sentinel for "no pair examined". The loop keeps the smallest circular
            // seat distance over every instigator–accomplice pair. For example, distances 3 and 1
            // give 1.
            int distance = Integer.MAX_VALUE;
            for (GamePlayer instigator : instigators) {
                for (GamePlayer accomplice : accomplices) {
                    distance = Math.min(distance, context.session().seats().circularDistance(instigator.id(), accomplice.id()));
                }
            }
            // If either list was empty, the sentinel survives and is reported as 0.
            observe(effects, intent.actorId(), null, ObservationType.COUNT_RESULT,
                    InformationValue.integer(distance == Integer.MAX_VALUE ? 0 : distance),
                    InformationRecipientPolicy.ALIVE_ONLY, CoreInformationDomains.clockmaker(context));
            return true;
        });

        AbilityBuilders.startInfo("godfather_info", (context, intent, effects) -> {
            // Lists the starting-definition ids of players whose starting archetype was BURDENER,
            // so later role changes are ignored.
            var outsiders = context.session().players().stream()
                    .filter(player -> player.role().startingDefinition().archetype() == RoleArchetype.BURDENER)
                    .map(player -> player.role().startingDefinition().id())
                    .toList();
            // Sent as a fixed request with no domain, and the registration call passes no
            // DysfunctionPolicy.
            observeFixed(effects, intent.actorId(), null, ObservationType.CUSTOM, InformationValue.roles(outsiders), InformationRecipientPolicy.ALIVE_ONLY);
            return true;
        });
    }

    static void nightlyInformation() {
        AbilityBuilders.nightlyInfo("empath_info", AbilityAvailability.ALWAYS, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            var actor = context.player(intent.actorId());
            // A LinkedHashSet keeps neighbour order and collapses duplicates. When the previous
            // and next living players are the same person, that player is counted once. Null
            // neighbours are skipped, so the set holds zero, one or two ids.
            var neighbours = new LinkedHashSet<UUID>();
            var previous = context.session().seats().previousAlive(actor);
            var next = context.session().seats().nextAlive(actor);
            if (previous != null) neighbours.add(previous.id());
            if (next != null) neighbours.add(next.id());
            int count = 0;
            for (UUID neighbour : neighbours) {
                // A neighbour is counted when it registers as BAD. Example: previous registers BAD
                // and next registers GOOD, so count is 1.
                if (context.registration().resolve(neighbour).team() == Team.BAD) count++;
            }
            // The domain is sized by the distinct neighbour count, so a reading of 2 is only
            // offered as possible when two distinct neighbours exist.
            var domain = CoreInformationDomains.empath(context, neighbours.size());
            var request = ObservationRequest.modifiable(actor.id(), new InformationSubject.None(), ObservationType.COUNT_RESULT, InformationValue.integer(count), InformationRecipientPolicy.ALIVE_ONLY, domain);
            effects.observe(request);
            return true;
        });

        AbilityBuilders.nightlyInfo("undertaker_info", AbilityAvailability.NOT_FIRST_NIGHT, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // Looks only for the last successful execution in the current round. With none, no
            // observation is made.
            var deathToday = context.session().ledger().lastSuccessfulExecutionInRound(context.session().round());
            if (deathToday.isPresent()) {
                var target = deathToday.get().player();
                // Reports the executed player's registered role. The domain depends on whether
                // that player is alive at resolution time.
                observe(effects, intent.actorId(), target, ObservationType.PLAYER_ROLE,
                        InformationQueries.registeredRole(context.registration(), target),
                        InformationRecipientPolicy.ALIVE_ONLY,
                        PublicInformationDomains.possibleRegisteredRole(
                                intent.actorId(), target, context.player(target).alive()));
            }
            return true;
        });

        AbilityBuilders.nightlyInfo("oracle_info", AbilityAvailability.NOT_FIRST_NIGHT, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // Counts dead players who currently register as BAD.
            int count = (int) context.session().players().stream()
                    .filter(player -> !player.alive())
                    .filter(player -> context.registration().resolve(player.id()).team() == Team.BAD)
                    .count();
            var request = ObservationRequest.modifiable(intent.actorId(), new InformationSubject.None(), ObservationType.COUNT_RESULT, InformationValue.integer(count), InformationRecipientPolicy.ALIVE_ONLY, CoreInformationDomains.oracle(context));
            effects.observe(request);
            return true;
        });

        AbilityBuilders.nightlyInfo("town_crier_info", AbilityAvailability.NOT_FIRST_NIGHT, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // True when any of today's nominators was recorded with an ACCOMPLICE registration.
            // Records whose registration is null never match.
            boolean privateResult = context.session().ledger().nominationsToday(context.session().round()).stream()
                    .anyMatch(record -> record.nominatorRegistration() != null && record.nominatorRegistration().archetype() == RoleArchetype.ACCOMPLICE);
            // Subjects are the distinct pairs of nominator and whether that nominator was alive at
            // the nomination's round and tick. They let the public domain consider each
            // nominator's possible registration.
            var subjects = context.session().ledger().nominationsToday(context.session().round()).stream()
                    .map(record -> new PublicBooleanDomains.HistoricalSubject(
                            record.nominator(),
                            PublicBooleanDomains.aliveAt(
                                    context.session(), record.nominator(), record.round(), record.tick())))
                    .distinct()
                    .toList();
            var request = ObservationRequest.modifiable(intent.actorId(), InformationSubject.none(),
                    ObservationType.BOOLEAN_RESULT, InformationValue.yesNo(privateResult),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicBooleanDomains.anyRegistration(intent.actorId(), subjects, RoleArchetype.ACCOMPLICE));
            effects.observe(request);
            return true;
        });

        AbilityBuilders.nightlyInfo("flowergirl_info", AbilityAvailability.NOT_FIRST_NIGHT, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // True only when a voter who locked YES today was recorded with an INSTIGATOR
            // registration. Null registrations never match.
            boolean privateResult = context.session().ledger().votesToday(context.session().round()).stream()
                    .anyMatch(record -> record.lockedIntent() == net.dornerex.veiled.game.meeting.VoteIntent.YES
                            && record.voterRegistration() != null
                            && record.voterRegistration().archetype() == RoleArchetype.INSTIGATOR);
            // Subjects are limited to YES voters, keeping the domain consistent with the private
            // result. Each subject pairs the voter with its alive state at lock time, and
            // duplicates are collapsed.
            var subjects = context.session().ledger().votesToday(context.session().round()).stream()
                    .filter(record -> record.lockedIntent() == net.dornerex.veiled.game.meeting.VoteIntent.YES)
                    .map(record -> new PublicBooleanDomains.HistoricalSubject(
                            record.voter(), record.aliveAtLock()))
                    .distinct()
                    .toList();
            var request = ObservationRequest.modifiable(intent.actorId(), InformationSubject.none(),
                    ObservationType.BOOLEAN_RESULT, InformationValue.yesNo(privateResult),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicBooleanDomains.anyRegistration(intent.actorId(), subjects, RoleArchetype.INSTIGATOR));
            effects.observe(request);
            return true;
        });

        AbilityBuilders.nightlyInfo("coroner_info", AbilityAvailability.NOT_FIRST_NIGHT, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // True if any death recorded tonight in this round was caused by a good ability.
            boolean result = context.session().ledger().deathsTonight(context.session().round()).stream()
                    .anyMatch(DeathRecord::causedByGoodAbility);
            var request = ObservationRequest.modifiable(intent.actorId(), InformationSubject.none(),
                    ObservationType.BOOLEAN_RESULT, InformationValue.yesNo(result),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    CorePublicNightHistory.coroner(intent.actorId()));
            effects.observe(request);
            return true;
        });

        // Registered as immediate nightly info. The observation carries the grimoire snapshot,
        // checked against the plausible-snapshot domain.
        AbilityBuilders.nightlyImmediateInfo("spy_grimoire", AbilityAvailability.ALWAYS,
                DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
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
        });

        // Available only while guesses are stored and no result has been marked resolved. The
        // cleanup below makes this predicate false on later nights.
        AbilityBuilders.nightlyInfo("juggler_result", context ->
                context.actor().role().memory().get(CoreMemoryKeys.JUGGLER_GUESSES).isPresent()
                        && !context.actor().role().memory().getOrDefault(CoreMemoryKeys.JUGGLER_RESULT_RESOLVED, false),
                DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // Memory holds an untyped list, and each element is cast to PlayerRoleGuess. A missing
            // entry yields an empty list and a count of 0.
            List<?> storedGuesses = context.player(intent.actorId()).role().memory()
                    .getOrDefault(CoreMemoryKeys.JUGGLER_GUESSES, List.of());
            List<PlayerRoleGuess> guesses = storedGuesses.stream()
                    .map(PlayerRoleGuess.class::cast)
                    .toList();
            int correct = 0;
            for (PlayerRoleGuess guess : guesses) {
                // A guess is correct when it equals the player's registered role id. For example,
                // three guesses with two matching registration give 2.
                if (context.registration().resolve(guess.player()).roleId().equals(guess.roleId())) correct++;
            }
            var request = ObservationRequest.modifiable(intent.actorId(), new InformationSubject.None(), ObservationType.COUNT_RESULT, InformationValue.integer(correct), InformationRecipientPolicy.ALIVE_ONLY, PublicInformationDomains.jugglerCounts(intent.actorId(), guesses));
            // A stored unreliable flag forces the request unreliable regardless of other
            // conditions.
            if (context.player(intent.actorId()).role().memory()
                    .getOrDefault(CoreMemoryKeys.JUGGLER_RESULT_UNRELIABLE, false)) {
                request = request.forcedUnreliable();
            }
            effects.observe(request);
            // After observing, the result is marked resolved, and both the guesses and the
            // unreliable flag are removed under the ALWAYS policy, so the same guesses are never
            // scored twice.
            effects.setRoleMemory(new RoleMemorySetEffect(
                    intent.actorId(),
                    CoreMemoryKeys.JUGGLER_RESULT_RESOLVED,
                    true,
                    RoleMemoryEffectPolicy.ALWAYS));
            effects.removeRoleMemory(new RoleMemoryRemoveEffect(
                    intent.actorId(),
                    CoreMemoryKeys.JUGGLER_GUESSES,
                    RoleMemoryEffectPolicy.ALWAYS));
            effects.removeRoleMemory(new RoleMemoryRemoveEffect(
                    intent.actorId(),
                    CoreMemoryKeys.JUGGLER_RESULT_UNRELIABLE,
                    RoleMemoryEffectPolicy.ALWAYS));
            return true;
        });
    }

    /**
     * Wraps the true value that candidateTruth computes for the candidate-role start abilities.
     */
    private record CandidateReading(InformationValue truth) {
    }

    /**
     * Picks a random other player who registers as the archetype, then a random decoy from players
     * other than the observer and that holder. The holder is drawn first, then the decoy, both
     * from the session random. It returns the two ids with the holder's registered role id. With
     * no holder it returns candidateNoMatch. If nobody but the observer and holder exists, it
     * throws IllegalStateException.
     */
    static CandidateReading candidateTruth(ResolutionContext context, UUID observer, RoleArchetype archetype) {
        var candidates = context.session().players().stream()
                .filter(player -> !player.id().equals(observer))
                .filter(player -> context.registration().resolve(player.id()).archetype() == archetype)
                .toList();
        if (candidates.isEmpty()) {
            return new CandidateReading(InformationValue.candidateNoMatch());
        }
        GamePlayer holder = context.session().random().choose(candidates);
        var decoys = context.session().players().stream()
                .filter(player -> !player.id().equals(observer) && !player.id().equals(holder.id()))
                .toList();
        if (decoys.isEmpty()) throw new IllegalStateException("Candidate information needs a decoy");
        UUID decoy = context.session().random().choose(decoys).id();
        // The pair is sorted by seat index, so its order does not depend on which id holds the
        // role.
        List<UUID> pair = Stream.of(holder.id(), decoy)
                .sorted(Comparator.comparingInt(id -> context.session().player(id).seatIndex()))
                .toList();
        return new CandidateReading(InformationValue.candidateRole(
                pair,
                context.registration().resolve(holder.id()).roleId()
        ));
    }

    /**
     * Builds a modifiable request with a domain. Callers pass null as subject when the observation
     * is about no player.
     */
    static void observe(ResolutionAccumulator effects, UUID observer, UUID subject, ObservationType type, InformationValue value, InformationRecipientPolicy recipients, InformationDomain domain) {
        effects.observe(ObservationRequest.modifiable(observer, net.dornerex.veiled.game.information.InformationSubject.of(subject), type, value, recipients, domain));
    }

    /**
     * Builds a fixed request, which takes no domain, for readings that are sent as-is.
     */
    static void observeFixed(ResolutionAccumulator effects, UUID observer, UUID subject, ObservationType type, InformationValue value, InformationRecipientPolicy recipients) {
        effects.observe(ObservationRequest.fixed(observer, net.dornerex.veiled.game.information.InformationSubject.of(subject), type, value, recipients));
    }

}
