/*
 * Describes a death before it is resolved: victim, cause, sources, lethal attempts with their
 * execution ids, and optional ordinals parallel to the attempts. Requests for one victim combine
 * through merge and split back through onlyFirstAttempt, remainingAttempts and withoutAttempt,
 * which rebuild sources from the kept attempts. Every change yields a new copy; the with- and
 * retarget methods swap one field and keep the rest.
 */
package net.dornerex.veiled.game.mechanics.death.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.life.ExecutionOrigin;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;

public record DeathRequest(UUID victim, DeathCause cause, List<DeathSource> sources, boolean replaceable,
        List<LethalAttempt> attempts, SuccessionCause successionCause, Set<ActionExecutionId> executionIds,
        List<Long> contributionOrdinals, ExecutionOrigin executionOrigin) {
    public DeathRequest(UUID victim, DeathCause cause, List<DeathSource> sources, boolean replaceable,
            List<LethalAttempt> attempts, SuccessionCause successionCause, Set<ActionExecutionId> executionIds,
            List<Long> contributionOrdinals) { this(victim, cause, sources, replaceable, attempts, successionCause, executionIds, contributionOrdinals, null); }
    public DeathRequest(UUID victim, DeathCause cause, List<DeathSource> sources, boolean replaceable,
            List<LethalAttempt> attempts, SuccessionCause successionCause, Set<ActionExecutionId> executionIds) { this(victim, cause, sources, replaceable, attempts, successionCause, executionIds, List.of()); }
    /**
     * Derives execution ids from the attempts, skipping attempts that have none.
     */
    public DeathRequest(UUID victim, DeathCause cause, List<DeathSource> sources, boolean replaceable,
            List<LethalAttempt> attempts, SuccessionCause successionCause) {
        this(victim, cause, sources, replaceable, attempts, successionCause,
                attempts.stream()
                        .map(LethalAttempt::executionId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toUnmodifiableSet()));
    }
    /**
     * These shorter constructors pass a null execution origin, so they accept only causes other
     * than EXECUTION; use execution() for those.
     */
    public DeathRequest(UUID victim, DeathCause cause, List<DeathSource> sources, boolean replaceable, List<LethalAttempt> attempts) { this(victim, cause, sources, replaceable, attempts, null); }
/**
 * Invariants: an execution origin is present exactly when the cause is EXECUTION, and
 * contributionOrdinals is empty or holds one entry per attempt. Collections are copied, so null
 * lists or elements are rejected.
 */
public DeathRequest {
        if ((cause == DeathCause.EXECUTION) != (executionOrigin != null)) throw new IllegalArgumentException("Execution origin must match the death cause"); sources = List.copyOf(sources); attempts = List.copyOf(attempts); executionIds = Set.copyOf(executionIds); contributionOrdinals = List.copyOf(contributionOrdinals); if (!contributionOrdinals.isEmpty() && contributionOrdinals.size() != attempts.size()) throw new IllegalArgumentException("Contribution ordinals must match attempts"); }
    public DeathRequest(UUID victim, DeathCause cause, List<DeathSource> sources, boolean replaceable) {
        this(victim, cause, sources, replaceable, List.of());
    }
    /**
     * An execution has no sources or attempts, only its origin.
     */
    public static DeathRequest execution(UUID victim, ExecutionOrigin origin, boolean replaceable) { return new DeathRequest(victim, DeathCause.EXECUTION, List.of(), replaceable, List.of(), null, Set.of(), List.of(), origin); }
    /**
     * Keeps this request's cause, and its succession cause unless null; the result is replaceable
     * only if both are. Victims and execution origins must match, so two requests both lacking an
     * origin can merge.
     */
    public DeathRequest merge(DeathRequest other) {
        if (!victim.equals(other.victim)) throw new IllegalArgumentException("Cannot merge different victims");
        if (!java.util.Objects.equals(executionOrigin, other.executionOrigin)) throw new IllegalArgumentException("Cannot merge different execution origins");
        return new DeathRequest(victim, cause,
                Stream.concat(sources.stream(), other.sources.stream()).toList(),
                replaceable && other.replaceable,
                Stream.concat(attempts.stream(), other.attempts.stream()).toList(),
                successionCause == null ? other.successionCause : successionCause,
                Stream.concat(executionIds.stream(), other.executionIds.stream())
                        .collect(Collectors.toUnmodifiableSet()), mergedOrdinals(other), executionOrigin);
    }
    /**
     * Ordinals survive only if they still line up with the merged attempts: a side without
     * attempts contributes nothing, otherwise both sides need ordinals. Example: attempts [a,b]
     * with ordinals [3,4] merged with [c] lacking ordinals gives three attempts and no ordinals.
     */
    private List<Long> mergedOrdinals(DeathRequest other) { if (attempts.isEmpty()) return other.contributionOrdinals; if (other.attempts.isEmpty()) return contributionOrdinals; return !contributionOrdinals.isEmpty() && !other.contributionOrdinals.isEmpty() ? Stream.concat(contributionOrdinals.stream(), other.contributionOrdinals.stream()).toList() : List.of(); }
    /**
     * A request with no attempts is returned unchanged.
     */
    public DeathRequest onlyFirstAttempt() { return attempts.isEmpty() ? this : subset(0, 1); }
    /**
     * Null when nothing follows the first attempt, for example with a single attempt.
     */
    public DeathRequest remainingAttempts() { return attempts.size() < 2 ? null : subset(1, attempts.size()); }
    /**
     * Drops every attempt equal to excluded, returns null if none remain, and recomputes
     * replaceable from the kept attempts' policies. Example: attempts [a,b,c] minus b keep indices
     * 0 and 2, replaceable only if both a's and c's policies are.
     */
    public DeathRequest withoutAttempt(LethalAttempt excluded) { var retained = IntStream.range(0, attempts.size()).filter(i -> !attempts.get(i).equals(excluded)).boxed().toList(); return retained.isEmpty() ? null : subset(retained, retained.stream().allMatch(i -> attempts.get(i).policy().replaceable())); }
    /**
     * Index-range split that keeps this request's own replaceable flag.
     */
    private DeathRequest subset(int from, int to) { return subset(IntStream.range(from, to).boxed().toList(), replaceable); }
    // Keeps execution ids not tied to any attempt, drops those of unselected attempts.
    private DeathRequest subset(List<Integer> indices, boolean selectedReplaceable) { var selected = indices.stream().map(attempts::get).toList(); var ordinals = contributionOrdinals.isEmpty() ? List.<Long>of() : indices.stream().map(contributionOrdinals::get).toList(); var selectedIds = new LinkedHashSet<>(executionIds); attempts.stream().map(LethalAttempt::executionId).forEach(selectedIds::remove); selected.stream().map(LethalAttempt::executionId).filter(Objects::nonNull).forEach(selectedIds::add); return new DeathRequest(victim, cause, selected.stream().map(a -> new DeathSource(a.source(), a.abilityId(), a.attackKind(), a.sourceRole().team(), a.sourceRole().archetype())).toList(), selectedReplaceable, selected, successionCause, selectedIds, ordinals, executionOrigin); }
    public DeathRequest withSuccessionCause(SuccessionCause value) { return new DeathRequest(victim, cause, sources, replaceable, attempts, value, executionIds, contributionOrdinals, executionOrigin); }
    /**
     * Adds ids to the existing set rather than replacing it.
     */
    public DeathRequest withExecutionIds(Set<ActionExecutionId> ids) { return new DeathRequest(victim, cause, sources, replaceable, attempts, successionCause,
                Stream.concat(executionIds.stream(), ids.stream()).collect(Collectors.toUnmodifiableSet()), contributionOrdinals, executionOrigin); }
    /**
     * Moves the request to another victim and replaces the succession cause, even with null.
     */
    public DeathRequest retarget(UUID target, SuccessionCause succession) { return new DeathRequest(target, cause, sources, replaceable, attempts, succession, executionIds, contributionOrdinals, executionOrigin); }
}
