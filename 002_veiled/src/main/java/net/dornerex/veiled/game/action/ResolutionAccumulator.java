/*
 * Gathers the effects one resolution produces into per-kind lists, so code can add effects in any
 * order and read snapshots afterwards. Adders append without deduplication, except for explicit
 * targets, and getters return List.copyOf snapshots. The has* checks each test a different subset
 * of the lists to classify what was collected. merge folds another accumulator into this one,
 * appending its lists in order and combining the unreliability flag, the causes and the
 * registration trace. Instances are mutable.
 */
package net.dornerex.veiled.game.action;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.ability.AbilitySuppression;
import net.dornerex.veiled.game.information.InformationUnreliabilityCause;
import net.dornerex.veiled.game.information.registration.RegistrationResolution;

/** Collects the effects produced during resolution. */
public final class ResolutionAccumulator {
    /**
     * Set by either forceUnreliableInformation overload and OR-ed in merge; no method here resets
     * it to false.
     */
    private boolean forceUnreliableInformation;
    /**
     * Starts empty; the setter replaces it and merge concatenates onto it, so it is always an
     * unmodifiable list.
     */
    private List<RegistrationResolution> registrationTrace = List.of();
    /**
     * Starts empty; each forceUnreliableInformation overload replaces it rather than adding to it,
     * while merge takes the union.
     */
    private java.util.Set<InformationUnreliabilityCause> unreliabilityCauses = java.util.Set.of();

    /**
     * Stores an unmodifiable copy, so later changes to the caller's list do not show here;
     * List.copyOf throws NullPointerException on a null list or element.
     */
    public void registrationTrace(List<RegistrationResolution> trace) {
        registrationTrace = List.copyOf(trace);
    }

    /**
     * Returns the stored list directly; it is already unmodifiable, so no copy is needed.
     */
    public List<RegistrationResolution> registrationTrace() {
        return registrationTrace;
    }

    public java.util.Set<InformationUnreliabilityCause> unreliabilityCauses() {
        return unreliabilityCauses;
    }

    /**
     * Each list keeps effects in insertion order. The adders below do not check for null, but the
     * getters' List.copyOf throws NullPointerException if a null was added, so callers must pass
     * non-null effects.
     */
    private final List<LethalAttempt> lethalAttempts = new ArrayList<>();
    private final List<ProtectionEffect> protections = new ArrayList<>();
    private final List<LethalRedirectEffect> lethalRedirects = new ArrayList<>();
    private final List<ObservationRequest> observations = new ArrayList<>();
    private final List<StatusApplication> statusApplications = new ArrayList<>();
    private final List<KnowledgeGrant> knowledgeGrants = new ArrayList<>();
    private final List<ExecutionEffect> executions = new ArrayList<>();
    private final List<RoleTransformEffect> transformations = new ArrayList<>();
    private final List<ScheduledLethalCommitment> scheduledLethals = new ArrayList<>();
    private final List<ExecutionWinCommitment> executionWins = new ArrayList<>();
    private final List<ExecutionRegistrationWinCommitment> executionRegistrationWins = new ArrayList<>();
    private final List<ExecutionPardonCommitment> executionPardons = new ArrayList<>();
    private final List<ReviveEffect> revivals = new ArrayList<>();
    private final List<StatusRemoval> statusRemovals = new ArrayList<>();
    private final List<RoleMemoryEffect> roleMemoryEffects = new ArrayList<>();
    private final List<RoleMemorySetEffect> roleMemorySets = new ArrayList<>();
    private final List<RoleMemoryRemoveEffect> roleMemoryRemovals = new ArrayList<>();
    private final List<MatchMemoryEffect<?>> matchMemoryEffects = new ArrayList<>();
    private final List<AbilityMemoryEffect> abilityMemoryEffects = new ArrayList<>();
    private final List<NominationPlacementEffect> nominationPlacementEffects = new ArrayList<>();
    private final List<AbilitySuppression> suppressions = new ArrayList<>();
    private final List<PlayerNoticeEffect> notices = new ArrayList<>();
    private final List<PublicNoticeEffect> publicNotices = new ArrayList<>();
    /**
     * Stored as plain Objects; of the has* checks only hasGameplayEffects reads this list.
     */
    private final List<Object> causalFacts = new ArrayList<>();
    /**
     * Kept in first-selection order without duplicates, which a List with a contains check gives
     * and a plain Set would not.
     */
    private final List<UUID> explicitTargets = new ArrayList<>();

    /** Records an explicitly selected target, ignoring duplicates. */
    public void explicitTarget(UUID playerId) {
        java.util.Objects.requireNonNull(playerId);
        // Linear contains check; for example, adding A, B, A leaves [A, B].
        if (!explicitTargets.contains(playerId)) explicitTargets.add(playerId);
    }

    /**
     * Returns an unmodifiable snapshot; targets added later do not appear in it.
     */
    public List<UUID> explicitTargets() { return List.copyOf(explicitTargets); }

    /**
     * Null facts are rejected here, unlike in most other adders.
     */
    public void causalFact(Object fact) { causalFacts.add(java.util.Objects.requireNonNull(fact)); }

    public List<Object> causalFacts() { return List.copyOf(causalFacts); }

    public void suppress(AbilitySuppression suppression) { suppressions.add(suppression); }

    public void notice(PlayerNoticeEffect notice) { notices.add(notice); }

    public List<AbilitySuppression> suppressions() { return List.copyOf(suppressions); }

    public List<PlayerNoticeEffect> notices() { return List.copyOf(notices); }

    public void publicNotice(PublicNoticeEffect notice) { publicNotices.add(notice); }

    public List<PublicNoticeEffect> publicNotices() { return List.copyOf(publicNotices); }

    public void lethal(LethalAttempt attempt) { lethalAttempts.add(attempt); }

    public void protect(ProtectionEffect effect) { protections.add(effect); }

    public void redirectLethal(LethalRedirectEffect effect) { lethalRedirects.add(effect); }

    public List<LethalRedirectEffect> lethalRedirects() { return List.copyOf(lethalRedirects); }

    public void observe(ObservationRequest request) { observations.add(request); }

    public void status(StatusApplication application) { statusApplications.add(application); }

    public void knowledge(KnowledgeGrant grant) { knowledgeGrants.add(grant); }

    public void execution(ExecutionEffect effect) { executions.add(effect); }

    public void transform(RoleTransformEffect effect) { transformations.add(effect); }

    public void scheduleLethal(ScheduledLethalCommitment effect) { scheduledLethals.add(effect); }

    public void executionWin(ExecutionWinCommitment effect) { executionWins.add(effect); }

    public void executionRegistrationWin(ExecutionRegistrationWinCommitment effect) { executionRegistrationWins.add(effect); }

    public void executionPardon(ExecutionPardonCommitment effect) { executionPardons.add(effect); }

    public void revive(ReviveEffect effect) { revivals.add(effect); }

    public void removeStatus(StatusRemoval removal) { statusRemovals.add(removal); }

    public void roleMemory(RoleMemoryEffect effect) { roleMemoryEffects.add(effect); }

    public void setRoleMemory(RoleMemorySetEffect effect) { roleMemorySets.add(effect); }

    public void removeRoleMemory(RoleMemoryRemoveEffect effect) { roleMemoryRemovals.add(effect); }

    public void matchMemory(MatchMemoryEffect<?> effect) { matchMemoryEffects.add(effect); }

    public List<MatchMemoryEffect<?>> matchMemoryEffects() { return List.copyOf(matchMemoryEffects); }

    public void abilityMemory(AbilityMemoryEffect effect) { abilityMemoryEffects.add(effect); }

    public void nominationPlacement(NominationPlacementEffect effect) { nominationPlacementEffects.add(effect); }

    /**
     * Marks information unreliable with FORCED as the only cause, discarding any causes set
     * before.
     */
    public void forceUnreliableInformation() {
        forceUnreliableInformation = true;
        unreliabilityCauses = java.util.Set.of(InformationUnreliabilityCause.FORCED);
    }

    /**
     * Sets the flag with the given causes, replacing earlier ones; Set.copyOf throws
     * NullPointerException on a null set or element. An empty set still sets the flag and leaves
     * no recorded cause.
     */
    public void forceUnreliableInformation(java.util.Set<InformationUnreliabilityCause> causes) {
        forceUnreliableInformation = true;
        unreliabilityCauses = java.util.Set.copyOf(causes);
    }

    /**
     * Reports the flag only; unreliabilityCauses says why.
     */
    public boolean unreliableInformationForced() { return forceUnreliableInformation; }

    /**
     * True if any world-changing list is non-empty, player notices and match memory included;
     * observations, role and ability memory, causal facts and explicit targets alone do not count.
     */
    public boolean hasWorldEffects() {
        return !lethalAttempts.isEmpty() || !protections.isEmpty()
                || !statusApplications.isEmpty()
                || !lethalRedirects.isEmpty() || !knowledgeGrants.isEmpty()
                || !executions.isEmpty() || !transformations.isEmpty()
                || !revivals.isEmpty() || !statusRemovals.isEmpty()
                || !nominationPlacementEffects.isEmpty()
                || !suppressions.isEmpty() || !notices.isEmpty()
                || !scheduledLethals.isEmpty() || !executionWins.isEmpty()
                || !executionRegistrationWins.isEmpty() || !executionPardons.isEmpty()
                || !publicNotices.isEmpty()
                || !matchMemoryEffects.isEmpty();
    }

    /** Same as {@link #hasWorldEffects()}. */
    public boolean hasUnsafeMechanicalEffects() { return hasWorldEffects(); }

    /** Whether anything other than player notices has been collected. */
    public boolean hasGameplayEffects() {
        // Checks every list except player notices; the unreliability flag, causes and registration
        // trace are ignored, so an accumulator holding only those reports false.
        return !lethalAttempts.isEmpty() || !protections.isEmpty()
                || !lethalRedirects.isEmpty() || !observations.isEmpty()
                || !statusApplications.isEmpty()
                || !knowledgeGrants.isEmpty() || !executions.isEmpty()
                || !transformations.isEmpty() || !scheduledLethals.isEmpty()
                || !executionWins.isEmpty() || !executionRegistrationWins.isEmpty() || !executionPardons.isEmpty()
                || !revivals.isEmpty() || !statusRemovals.isEmpty()
                || !roleMemoryEffects.isEmpty() || !roleMemorySets.isEmpty()
                || !roleMemoryRemovals.isEmpty() || !matchMemoryEffects.isEmpty()
                || !abilityMemoryEffects.isEmpty() || !nominationPlacementEffects.isEmpty()
                || !suppressions.isEmpty() || !publicNotices.isEmpty()
                || !causalFacts.isEmpty() || !explicitTargets.isEmpty();
    }

    /**
     * True if any list other than observations, knowledge grants, player notices, causal facts and
     * explicit targets is non-empty; unlike hasWorldEffects it counts role and ability memory.
     */
    public boolean hasSharedViewEffects() {
        return !lethalAttempts.isEmpty() || !protections.isEmpty()
                || !lethalRedirects.isEmpty() || !statusApplications.isEmpty()
                || !statusRemovals.isEmpty() || !executions.isEmpty()
                || !transformations.isEmpty() || !revivals.isEmpty()
                || !suppressions.isEmpty() || !nominationPlacementEffects.isEmpty()
                || !scheduledLethals.isEmpty() || !executionWins.isEmpty()
                || !executionRegistrationWins.isEmpty() || !executionPardons.isEmpty()
                || !roleMemoryEffects.isEmpty() || !roleMemorySets.isEmpty()
                || !roleMemoryRemovals.isEmpty() || !matchMemoryEffects.isEmpty()
                || !abilityMemoryEffects.isEmpty() || !publicNotices.isEmpty();
    }

    /**
     * Delegates to hasWorldEffects, so an accumulator holding only observations yields false,
     * while one holding only a player notice yields true.
     */
    public boolean hasNonObservationEffects() { return hasWorldEffects(); }

    /**
     * Appends each of other's lists after this one's, so effects keep this-then-other order; other
     * is only read, not cleared.
     */
    public void merge(ResolutionAccumulator other) {
        lethalAttempts.addAll(other.lethalAttempts);
        protections.addAll(other.protections);
        lethalRedirects.addAll(other.lethalRedirects);
        observations.addAll(other.observations);
        statusApplications.addAll(other.statusApplications);
        knowledgeGrants.addAll(other.knowledgeGrants);
        executions.addAll(other.executions);
        transformations.addAll(other.transformations);
        scheduledLethals.addAll(other.scheduledLethals);
        executionWins.addAll(other.executionWins);
        executionRegistrationWins.addAll(other.executionRegistrationWins);
        executionPardons.addAll(other.executionPardons);
        revivals.addAll(other.revivals);
        statusRemovals.addAll(other.statusRemovals);
        roleMemoryEffects.addAll(other.roleMemoryEffects);
        roleMemorySets.addAll(other.roleMemorySets);
        roleMemoryRemovals.addAll(other.roleMemoryRemovals);
        matchMemoryEffects.addAll(other.matchMemoryEffects);
        abilityMemoryEffects.addAll(other.abilityMemoryEffects);
        nominationPlacementEffects.addAll(other.nominationPlacementEffects);
        suppressions.addAll(other.suppressions);
        notices.addAll(other.notices);
        publicNotices.addAll(other.publicNotices);
        causalFacts.addAll(other.causalFacts);
        // Goes through explicitTarget so targets already present are skipped; for example, this
        // [A] merged with other [A, B] gives [A, B].
        other.explicitTargets.forEach(this::explicitTarget);
        // Once either side is forced unreliable, the result stays forced.
        forceUnreliableInformation |= other.forceUnreliableInformation;
        // Keeps this trace first, then other's; Stream.toList yields an unmodifiable list.
        registrationTrace = java.util.stream.Stream.concat(registrationTrace.stream(), other.registrationTrace.stream()).toList();
        // Union of both cause sets, so duplicates collapse: {FORCED} merged with {FORCED} stays
        // {FORCED}.
        unreliabilityCauses = java.util.stream.Stream.concat(unreliabilityCauses.stream(), other.unreliabilityCauses.stream())
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /**
     * Like every getter below, returns an unmodifiable snapshot copy.
     */
    public List<LethalAttempt> lethalAttempts() { return List.copyOf(lethalAttempts); }

    public List<ProtectionEffect> protections() { return List.copyOf(protections); }

    public List<ObservationRequest> observations() { return List.copyOf(observations); }

    public List<StatusApplication> statusApplications() { return List.copyOf(statusApplications); }

    public List<KnowledgeGrant> knowledgeGrants() { return List.copyOf(knowledgeGrants); }

    public List<ExecutionEffect> executions() { return List.copyOf(executions); }

    public List<RoleTransformEffect> transformations() { return List.copyOf(transformations); }

    public List<ScheduledLethalCommitment> scheduledLethals() { return List.copyOf(scheduledLethals); }

    public List<ExecutionWinCommitment> executionWins() { return List.copyOf(executionWins); }

    public List<ExecutionRegistrationWinCommitment> executionRegistrationWins() { return List.copyOf(executionRegistrationWins); }

    public List<ExecutionPardonCommitment> executionPardons() { return List.copyOf(executionPardons); }

    public List<ReviveEffect> revivals() { return List.copyOf(revivals); }

    public List<StatusRemoval> statusRemovals() { return List.copyOf(statusRemovals); }

    public List<RoleMemoryEffect> roleMemoryEffects() { return List.copyOf(roleMemoryEffects); }

    public List<RoleMemorySetEffect> roleMemorySets() { return List.copyOf(roleMemorySets); }

    public List<RoleMemoryRemoveEffect> roleMemoryRemovals() { return List.copyOf(roleMemoryRemovals); }

    public List<AbilityMemoryEffect> abilityMemoryEffects() { return List.copyOf(abilityMemoryEffects); }

    public List<NominationPlacementEffect> nominationPlacementEffects() { return List.copyOf(nominationPlacementEffects); }
}
