/*
 * Picks, from the recorded facts up to a cutoff id, the context records that explain the result
 * and turns each into a recap contribution, a subtitle and lineage edges. It first gathers root
 * fact ids and the identities involved from the deciding history, the contributions already
 * selected and the ending subtitles. It then walks the fact index once, in order. On the way,
 * deferred night actions and fool saves are turned into built context records. Each kind has its
 * own test for whether it touches those roots or identities, and the output lists are built in
 * fact order.
 */
package net.dornerex.veiled.presentation.recap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.content.core.roles.policies.FoolInterception;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.action.ResultContextRecord;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.action.night.NightDeferralService;
import net.dornerex.veiled.game.mechanics.win.model.WinDecision;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapSubtitle;
import net.dornerex.veiled.presentation.recap.model.ResultContribution;
import net.dornerex.veiled.presentation.recap.model.ResultEdge;

/**
 * Has no fields, so nothing is kept between calls to project.
 */
final class ResultContextProjector {
    /**
     * Output of one projection; contributions and subtitles are added together, so they line up
     * one to one, while edges run from a contribution to the selected results it shares facts
     * with.
     */
    record Selection(
            List<ResultContribution> contributions,
            List<RecapSubtitle> subtitles,
            List<ResultEdge> edges
    ) {
    }

    Selection project(
            WinDecision decision,
            RecapFactIndex index,
            long through,
            List<ResultContribution> selected,
            List<RecapSubtitle> endings,
            Set<Long> decidingHistory
    ) {
        // Root fact ids: a context counts as linked when any of its affected facts is in this set.
        Set<Long> roots = new HashSet<>(decidingHistory);
        selected.forEach(result -> roots.addAll(result.evidenceFactIds()));
        endings.forEach(result -> roots.addAll(result.supportingFactIds()));
        // Identities already involved in the result: owners of decisive claims (null owners
        // skipped) and the actor and subjects of every selected contribution.
        Set<HistoricalIdentity> identities = new HashSet<>();
        decision.decisiveClaims().forEach(claim -> {
            if (claim.ownerIdentity() != null) {
                identities.add(claim.ownerIdentity());
            }
        });
        selected.forEach(result -> {
            if (result.actor() != null) {
                identities.add(result.actor());
            }
            identities.addAll(result.subjects());
        });

        List<ResultContribution> results = new ArrayList<>();
        List<RecapSubtitle> subtitles = new ArrayList<>();
        List<ResultEdge> edges = new ArrayList<>();
        // Stops at the first fact past through, so later facts are reached only if the index
        // yields facts in ascending id order.
        for (RecordedFact<?> fact : index.facts()) {
            if (fact.id() > through) {
                break;
            }
            ResultContextRecord context = fact.value() instanceof ResultContextRecord record
                    ? record
                    : null;
            // A deferred action becomes a NIGHT_DEFERRED context only once its resolution exists
            // at or before the cutoff. Its affected facts are the committed effects, the
            // resolution and the deferral itself: effects 40 and 41, resolution 42 and deferral 35
            // give [40, 41, 42, 35]. The resolution's value must be an ActionResolutionRecord or
            // the cast throws.
            if (fact.value() instanceof NightDeferralService.DeferredAction deferred) {
                RecordedFact<?> resolution = index.resolution(deferred.executionId()).orElse(null);
                if (resolution != null && resolution.id() <= through) {
                    ActionResolutionRecord action = (ActionResolutionRecord) resolution.value();
                    List<Long> affected = new ArrayList<>(action.committedEffectFactIds());
                    affected.add(resolution.id());
                    affected.add(deferred.deferralFactId());
                    context = new ResultContextRecord(
                            ResultContextRecord.Kind.NIGHT_DEFERRED,
                            deferred.source(),
                            List.of(),
                            affected,
                            ""
                    );
                }
            }
            // A fool save counts only for an identity already involved, and its only affected fact
            // is the save itself.
            if (fact.value() instanceof FoolInterception.FoolSaved saved
                    && identities.contains(saved.identity())) {
                context = new ResultContextRecord(
                        ResultContextRecord.Kind.FOOL_SURVIVAL,
                        saved.identity(),
                        List.of(),
                        List.of(fact.id()),
                        ""
                );
            }
            // Facts with no context, or with a context that has no actor, contribute nothing.
            if (context == null || context.actor() == null) {
                continue;
            }
            ResultContextRecord captured = context;
            // holder compares only player and role generation, so any involved identity with the
            // same pair matches, even if other fields differ.
            boolean linked = context.affectedFactIds().stream().anyMatch(roots::contains);
            boolean holder = identities.stream().anyMatch(identity ->
                    identity.player().equals(captured.actor().player())
                            && identity.roleGeneration() == captured.actor().roleGeneration()
            );
            // Exhaustive switch with no default: a new kind fails compilation until it has a
            // relevance rule here and an id below.
            boolean relevant = switch (context.kind()) {
                case DEATH_DEFERRED, NIGHT_DEFERRED, REDIRECTED_SUCCESSION -> linked;
                case GENERAL_OBJECTIVE, HITMAN_UNFINISHED, FOOL_SURVIVAL -> holder;
                case VENDETTA_HOLD -> decision.decisiveClaims().stream()
                        .anyMatch(claim -> claim.ruleId().equals(captured.ruleId()))
                        || context.subjects().stream().anyMatch(identities::contains)
                        || linked;
                case ABILITY_DEVOURED -> context.subjects().stream().anyMatch(identities::contains);
            };
            if (!relevant) {
                continue;
            }
            // Presentation id, used in the translation key; VENDETTA_HOLD maps to an aftermath id
            // rather than its own name.
            String id = switch (context.kind()) {
                case DEATH_DEFERRED -> "death_deferred";
                case NIGHT_DEFERRED -> "night_deferred";
                case REDIRECTED_SUCCESSION -> "redirected_succession";
                case GENERAL_OBJECTIVE -> "general_objective";
                case HITMAN_UNFINISHED -> "hitman_unfinished";
                case FOOL_SURVIVAL -> "fool_survival";
                case VENDETTA_HOLD -> "vendetta_aftermath";
                case ABILITY_DEVOURED -> "ability_devoured";
            };
            // Evidence is the affected facts plus this fact, keeping only ids from 1 to through
            // that the index knows; duplicates are dropped when the lists are built below.
            List<Long> evidence = new ArrayList<>(context.affectedFactIds());
            evidence.add(fact.id());
            evidence.removeIf(value -> value <= 0 || value > through
                    || index.fact(value).isEmpty());
            // Only the two deferral kinds are reported as a deferred action; every other kind
            // counts as a changed objective.
            ResultContribution.Kind kind = context.kind()
                    == ResultContextRecord.Kind.DEATH_DEFERRED
                    || context.kind() == ResultContextRecord.Kind.NIGHT_DEFERRED
                    ? ResultContribution.Kind.ACTION_DEFERRED
                    : ResultContribution.Kind.OBJECTIVE_CHANGED;
            List<HistoricalIdentity> subjects = context.subjects();
            RecapMessage message;
            RecapMessage.Player actor = new RecapMessage.Player(context.actor().player());
            // A redirected succession needs a selected SUCCESSION contribution that shares a fact
            // with it, has at least two subjects and uses a presentation id other than this one;
            // otherwise the context is dropped. The message names that contribution's actor and
            // its second subject.
            if (context.kind() == ResultContextRecord.Kind.REDIRECTED_SUCCESSION) {
                ResultContribution succession = selected.stream()
                        .filter(result -> result.kind() == ResultContribution.Kind.SUCCESSION
                                && result.evidenceFactIds().stream()
                                .anyMatch(captured.affectedFactIds()::contains))
                        .findFirst()
                        .orElse(null);
                if (succession == null || succession.subjects().size() < 2
                        || succession.presentationId().equals(id)) {
                    continue;
                }
                message = RecapMessage.of(
                        "result.veiled.modifier." + id + ".subtitle",
                        actor,
                        new RecapMessage.Player(succession.actor().player()),
                        new RecapMessage.Player(succession.subjects().get(1).player())
                );
            } else if (context.kind() == ResultContextRecord.Kind.ABILITY_DEVOURED) {
                // Devouring is shown only when there is a victim; the first subject is named with
                // the ending title of the context's rule.
                if (subjects.isEmpty()) {
                    continue;
                }
                message = RecapMessage.of(
                        "result.veiled.modifier." + id + ".subtitle",
                        actor,
                        new RecapMessage.Player(subjects.getFirst().player()),
                        new RecapMessage.Nested(RecapPresentationRegistry
                                .endingTitle(context.ruleId()))
                );
            } else {
                message = RecapMessage.of(
                        "result.veiled.modifier." + id + ".subtitle",
                        actor
                );
            }
            // The contribution's event id is this fact's id, which the edge loop below compares
            // against.
            results.add(new ResultContribution(
                    fact.id(),
                    id,
                    kind,
                    context.actor(),
                    subjects,
                    evidence.stream().distinct().toList()
            ));
            subtitles.add(new RecapSubtitle(
                    message,
                    evidence.stream().distinct().toList()
            ));
            // Links this fact to each other selected result whose evidence overlaps the affected
            // facts; a selected result with this fact's id is skipped, so no edge points at
            // itself.
            for (ResultContribution event : selected) {
                if (event.eventId() != fact.id()
                        && event.evidenceFactIds().stream()
                        .anyMatch(context.affectedFactIds()::contains)) {
                    edges.add(new ResultEdge(
                            fact.id(),
                            event.eventId(),
                            ResultEdge.Relationship.PRESERVED_LINEAGE
                    ));
                }
            }
        }
        // Returned lists are unmodifiable copies.
        return new Selection(List.copyOf(results), List.copyOf(subtitles), List.copyOf(edges));
    }
}
