/*
 * Gathers the consequences an action produces into per-kind lists before anything touches the
 * game, so that one draft can be inspected, merged and later applied. Callers record effects
 * through the public adder methods, read them back as immutable snapshots, and use the
 * classification queries (world, gameplay, shared-view, observations-only) to decide how the draft
 * is handled. Modifiable observations are completed by a budgeted, resumable preparation step that
 * replaces each request in place with one carrying its prepared domain. Package-private flags and
 * fact ids track invalidation, application and the history facts committed for the draft.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationModificationPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationUnreliabilityCause;
import net.dornerex.veiled.game.knowledge.information.domain.PreparedInformationDomain;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilitySuppression;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.KnowledgeGrant;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PlayerNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PublicNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionPardonCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionRegistrationWinCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionWinCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalRedirectEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ProtectionEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ReviveEffect;
import net.dornerex.veiled.game.mechanics.action.effect.life.ScheduledLethalCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.meeting.BoardVetoEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.AbilityMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.MatchMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryRemoveEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemorySetEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.BorrowAbilityEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.PairedRoleTransformEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.TeamChangeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusRemoval;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Collects the consequences of one action before they are applied.
 */
public final class ResolutionAccumulator {

    /**
     * Ids appended in the order code in this package reports them; duplicates are kept. The public
     * getter hands out an immutable copy, so callers cannot alter this list.
     */
    private final List<Long> committedFactIds = new ArrayList<>();
    /**
     * Set only through the package-private invalidate(); nothing in this class clears it, and
     * merge() does not carry it over from the other draft.
     */
    private boolean invalidated;
    /**
     * Marks that the draft has been applied; like invalidated, it is one-way and is not copied by
     * merge().
     */
    private boolean applied;
    /**
     * Stays in step with unreliabilityCauses: both force methods set it together with the causes,
     * and merge() ORs it so one forcing draft makes the merged draft forced.
     */
    private boolean forceUnreliableInformation;

    /** Returns the ids of the history facts committed for this resolution. */
    public List<Long> committedFactIds() { return List.copyOf(committedFactIds); }
    void committedFact(long id) { committedFactIds.add(id); }
    void invalidate() { invalidated = true; }
    boolean invalidated() { return invalidated; }
    void applied() { applied = true; }
    boolean wasApplied() { return applied; }

    /**
     * Starts empty and is only ever replaced with immutable lists, so the getter can return it
     * without copying.
     */
    private List<RegistrationResolution> registrationTrace = List.of();
    /**
     * Immutable set; force methods replace it wholesale and merge() replaces it with a union, so
     * no caller-held set is ever mutated.
     */
    private Set<InformationUnreliabilityCause> unreliabilityCauses = Set.of();

    /**
     * Each per-kind list below keeps insertion order. Getters return List.copyOf snapshots, which
     * reject null elements, so a null passed to an adder without a null check makes the matching
     * getter throw NullPointerException.
     */
    private final List<LethalAttempt> lethalAttempts = new ArrayList<>();
    private final List<ProtectionEffect> protections = new ArrayList<>();
    private final List<LethalRedirectEffect> lethalRedirects = new ArrayList<>();
    private final List<ObservationRequest> observations = new ArrayList<>();
    private final List<StatusApplication> statusApplications = new ArrayList<>();

    // Statuses that were actually applied.
    private final Set<StatusApplication> appliedStatuses = new HashSet<>();

    /**
     * Membership depends on StatusApplication's equals and hashCode: two equal applications count
     * as one, and a later lookup with an equal instance reports true.
     */
    void statusApplied(StatusApplication status) { appliedStatuses.add(status); }
    boolean wasStatusApplied(StatusApplication status) { return appliedStatuses.contains(status); }
    /**
     * Holds grants recorded by knowledge(); they count as world and gameplay effects but not as
     * shared-view effects.
     */
    private final List<KnowledgeGrant> knowledgeGrans = new ArrayList<>();
    private final List<ExecutionEffect> executions = new ArrayList<>();
    private final List<RoleTransformEffect> transformations = new ArrayList<>();
    private final List<TeamChangeEffect> teamChanges = new ArrayList<>();
    private final List<PairedRoleTransformEffect> pairedTransforms = new ArrayList<>();

    public void changeTeam(TeamChangeEffect effect) { teamChanges.add(effect); }

    public List<TeamChangeEffect> teamChanges() { return List.copyOf(teamChanges); }

    public void pairedTransform(PairedRoleTransformEffect effect) { pairedTransforms.add(effect); }

    public List<PairedRoleTransformEffect> pairedTransforms() { return List.copyOf(pairedTransforms); }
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
     * Mixed list of Fact, Borrow and Veto emissions in recording order. Only Borrow and Veto are
     * mechanical; facts alone still make hasGameplayEffects true but not hasWorldEffects.
     */
    private final List<CommitmentEmission> commitments = new ArrayList<>();
    /**
     * Ordered set of targets kept as a list: explicitTarget skips ids already present, so order is
     * first recording.
     */
    private final List<UUID> explicitTargets = new ArrayList<>();

    public void explicitTarget(UUID playerId) {
        Objects.requireNonNull(playerId);
        // The linear contains check keeps duplicates out; for example recording A, B, A leaves [A,
        // B].
        if (!explicitTargets.contains(playerId)) explicitTargets.add(playerId);
    }

    public List<UUID> explicitTargets() { return List.copyOf(explicitTargets); }

    /**
     * Facts share the commitments list with borrow and veto emissions, which preserves their
     * relative order for commitmentEmissions().
     */
    public void causalFact(HistoryFact fact) {
        commitments.add(new CommitmentEmission.Fact(Objects.requireNonNull(fact)));
    }

    public void borrow(BorrowAbilityEffect effect) {
        commitments.add(new CommitmentEmission.Borrow(Objects.requireNonNull(effect)));
    }

    public void veto(BoardVetoEffect effect) {
        commitments.add(new CommitmentEmission.Veto(Objects.requireNonNull(effect)));
    }

    /**
     * Package-private snapshot of all emissions in recording order; causalFacts() is the filtered
     * public view of the same list.
     */
    List<CommitmentEmission> commitmentEmissions() { return List.copyOf(commitments); }

    /**
     * Returns the causal history facts recorded so far.
     */
    public List<HistoryFact> causalFacts() {
        // Keeps only Fact emissions and unwraps them, preserving order; Borrow and Veto entries
        // are skipped.
        return commitments.stream()
                .filter(CommitmentEmission.Fact.class::isInstance)
                .map(CommitmentEmission.Fact.class::cast)
                .map(CommitmentEmission.Fact::value)
                .toList();
    }

    /**
     * True as soon as any Borrow or Veto emission exists; used by the classification queries so
     * that causal facts alone do not count as mechanical.
     */
    private boolean hasMechanicalCommitment() {
        return commitments.stream().anyMatch(emission -> !(emission instanceof CommitmentEmission.Fact));
    }

    public void suppress(AbilitySuppression suppression) { suppressions.add(suppression); }
    public void notice(PlayerNoticeEffect notice) { notices.add(notice); }
    public List<AbilitySuppression> suppressions() { return List.copyOf(suppressions); }
    public List<PlayerNoticeEffect> notices() { return List.copyOf(notices); }
    public void publicNotice(PublicNoticeEffect notice) { publicNotices.add(notice); }
    public List<PublicNoticeEffect> publicNotices() { return List.copyOf(publicNotices); }

    /**
     * No null check here, unlike the commitment adders above.
     */
    public void lethal(LethalAttempt attempt) { lethalAttempts.add(attempt); }

    /** Sets the source role on this source's lethal attempts that do not have one yet. */
    public void captureSourceRole(UUID source, LethalAttempt.SourceRole role) {
        // replaceAll rewrites matching entries in place. Example: attempts from A (no role), A
        // (role X) and B (no role), with source A and role Y, become A(Y), A(X), B(null). A later
        // call for A leaves A(Y) unchanged because only null roles are filled.
        lethalAttempts.replaceAll(attempt -> attempt.source().equals(source) && attempt.sourceRole() == null
                ? attempt.withSourceRole(role) : attempt);
    }

    public void protect(ProtectionEffect effect) { protections.add(effect); }

    public void redirectLethal(LethalRedirectEffect effect) { lethalRedirects.add(effect); }

    public List<LethalRedirectEffect> lethalRedirects() { return List.copyOf(lethalRedirects); }
    public void observe(ObservationRequest request) { observations.add(request); }
    public void status(StatusApplication application) { statusApplications.add(application); }
    public void knowledge(KnowledgeGrant grant) { knowledgeGrans.add(grant); }
    public void execution(ExecutionEffect effect) { executions.add(effect); }
    public void transform(RoleTransformEffect effect) { transformations.add(effect); }
    public void scheduleLethal(ScheduledLethalCommitment effect) { scheduledLethals.add(effect); }
    public void executionWin(ExecutionWinCommitment effect) { executionWins.add(effect); }
    public void executionRegistrationWin(ExecutionRegistrationWinCommitment effect) {
        executionRegistrationWins.add(effect);
    }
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
     * Replaces any earlier causes with the single FORCED cause instead of adding to them.
     */
    public void forceUnreliableInformation() {
        forceUnreliableInformation = true;
        unreliabilityCauses = Set.of(InformationUnreliabilityCause.FORCED);
    }

    /** Forces unreliability with explicit causes. */
    public void forceUnreliableInformation(Set<InformationUnreliabilityCause> causes) {
        // Set.copyOf takes a snapshot, so later changes to the caller's set are not seen; it
        // throws on a null set or null element before the flag change is visible through the
        // causes.
        forceUnreliableInformation = true;
        unreliabilityCauses = Set.copyOf(causes);
    }

    /** Replaces the registration trace. */
    public void registrationTrace(List<RegistrationResolution> trace) {
        // Overwrites rather than appends; merge() is the only path here that concatenates traces.
        registrationTrace = List.copyOf(trace);
    }

    /** Returns the registration trace. */
    public List<RegistrationResolution> registrationTrace() { return registrationTrace; }

    /**
     * Causes of the forced unreliable information.
     */
    public Set<InformationUnreliabilityCause> unreliabilityCauses() {
        // Returns the held immutable set directly; it is empty until a force method or a merge
        // brings in causes.
        return unreliabilityCauses;
    }

    /** True when unreliable information has been forced. */
    public boolean unreliableInformationForced() {
        return forceUnreliableInformation;
    }

    /** Returns whether this draft contains world-changing effects. */
    public boolean hasWorldEffects() {
        // Counts mechanical commitments and most effect lists, but not observations, role-memory,
        // role-memory set or remove, ability-memory effects, explicit targets or facts without a
        // mechanical commitment. Private notices and knowledge grants do count here.
        return hasMechanicalCommitment()
                || !teamChanges.isEmpty()
                || !pairedTransforms.isEmpty()
                || !lethalAttempts.isEmpty()
                || !protections.isEmpty()
                || !statusApplications.isEmpty()
                || !lethalRedirects.isEmpty()
                || !knowledgeGrans.isEmpty()
                || !executions.isEmpty()
                || !transformations.isEmpty()
                || !revivals.isEmpty()
                || !statusRemovals.isEmpty()
                || !nominationPlacementEffects.isEmpty()
                || !suppressions.isEmpty()
                || !notices.isEmpty()
                || !scheduledLethals.isEmpty()
                || !executionWins.isEmpty()
                || !executionRegistrationWins.isEmpty()
                || !executionPardons.isEmpty()
                || !publicNotices.isEmpty()
                || !matchMemoryEffects.isEmpty();
    }

    /**
     * Same answer as hasWorldEffects(); any change to that list of checks changes this one too.
     */
    public boolean hasUnsafeMechanicalEffects() { return hasWorldEffects(); }

    public boolean hasOnlyObservations() {
        // Needs at least one observation and every other list empty, including all commitments and
        // explicit targets. Example: one observation plus one causal fact gives false, since
        // commitments is not empty. Registration trace, forced unreliability and applied statuses
        // are not checked.
        return !hasMechanicalCommitment()
                && teamChanges.isEmpty()
                && pairedTransforms.isEmpty()
                && !observations.isEmpty()
                && lethalAttempts.isEmpty()
                && protections.isEmpty()
                && lethalRedirects.isEmpty()
                && statusApplications.isEmpty()
                && knowledgeGrans.isEmpty()
                && executions.isEmpty()
                && transformations.isEmpty()
                && scheduledLethals.isEmpty()
                && executionWins.isEmpty()
                && executionRegistrationWins.isEmpty()
                && executionPardons.isEmpty()
                && revivals.isEmpty()
                && statusRemovals.isEmpty()
                && roleMemoryEffects.isEmpty()
                && roleMemorySets.isEmpty()
                && roleMemoryRemovals.isEmpty()
                && matchMemoryEffects.isEmpty()
                && abilityMemoryEffects.isEmpty()
                && nominationPlacementEffects.isEmpty()
                && suppressions.isEmpty()
                && notices.isEmpty()
                && publicNotices.isEmpty()
                && commitments.isEmpty()
                && explicitTargets.isEmpty();
    }

    public boolean hasGameplayEffects() {
        // Broadest query: observations, explicit targets and any commitment including plain facts
        // make it true. Private notices are not checked, so a draft holding only player notices
        // returns false.
        return hasMechanicalCommitment()
                || !teamChanges.isEmpty()
                || !pairedTransforms.isEmpty()
                || !lethalAttempts.isEmpty()
                || !protections.isEmpty()
                || !lethalRedirects.isEmpty()
                || !observations.isEmpty()
                || !statusApplications.isEmpty()
                || !knowledgeGrans.isEmpty()
                || !executions.isEmpty()
                || !transformations.isEmpty()
                || !scheduledLethals.isEmpty()
                || !executionWins.isEmpty()
                || !executionRegistrationWins.isEmpty()
                || !executionPardons.isEmpty()
                || !revivals.isEmpty()
                || !statusRemovals.isEmpty()
                || !roleMemoryEffects.isEmpty()
                || !roleMemorySets.isEmpty()
                || !roleMemoryRemovals.isEmpty()
                || !matchMemoryEffects.isEmpty()
                || !abilityMemoryEffects.isEmpty()
                || !nominationPlacementEffects.isEmpty()
                || !suppressions.isEmpty()
                || !publicNotices.isEmpty()
                || !commitments.isEmpty()
                || !explicitTargets.isEmpty();
    }

    public boolean hasSharedViewEffects() {
        // Covers effects other players can see: mechanical commitments, life, status, role and
        // memory changes, and public notices. Observations, knowledge grants, private notices,
        // explicit targets and plain facts are excluded, so a draft holding only a knowledge grant
        // returns false.
        return hasMechanicalCommitment()
                || !teamChanges.isEmpty()
                || !pairedTransforms.isEmpty()
                || !lethalAttempts.isEmpty()
                || !protections.isEmpty()
                || !lethalRedirects.isEmpty()
                || !statusApplications.isEmpty()
                || !statusRemovals.isEmpty()
                || !executions.isEmpty()
                || !transformations.isEmpty()
                || !revivals.isEmpty()
                || !suppressions.isEmpty()
                || !nominationPlacementEffects.isEmpty()
                || !scheduledLethals.isEmpty()
                || !executionWins.isEmpty()
                || !executionRegistrationWins.isEmpty()
                || !executionPardons.isEmpty()
                || !roleMemoryEffects.isEmpty()
                || !roleMemorySets.isEmpty()
                || !roleMemoryRemovals.isEmpty()
                || !matchMemoryEffects.isEmpty()
                || !abilityMemoryEffects.isEmpty()
                || !publicNotices.isEmpty();
    }

    public boolean hasNonObservationEffects() {
        // Delegates to hasWorldEffects(); note that role-memory and ability-memory effects
        // therefore do not count as non-observation effects here.
        return hasWorldEffects();
    }

    /**
     * Appends the other draft's entries after this draft's own, list by list, leaving the other
     * draft unchanged. Committed fact ids, the invalidated and applied flags and applied statuses
     * are not merged.
     */
    public void merge(ResolutionAccumulator other) {
        teamChanges.addAll(other.teamChanges);
        pairedTransforms.addAll(other.pairedTransforms);
        lethalAttempts.addAll(other.lethalAttempts);
        protections.addAll(other.protections);
        lethalRedirects.addAll(other.lethalRedirects);
        observations.addAll(other.observations);
        statusApplications.addAll(other.statusApplications);
        knowledgeGrans.addAll(other.knowledgeGrans);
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
        commitments.addAll(other.commitments);
        // Routed through explicitTarget so duplicates are dropped; example: [A, B] merged with [B,
        // C] gives [A, B, C].
        other.explicitTargets.forEach(this::explicitTarget);
        // OR keeps forcing sticky: once either side is forced, the merged draft is.
        forceUnreliableInformation |= other.forceUnreliableInformation;
        // Concatenation keeps this draft's trace first; toList() yields an unmodifiable list,
        // matching the field's rule.
        registrationTrace = Stream.concat(registrationTrace.stream(), other.registrationTrace.stream()).toList();
        // Union of both cause sets, so duplicates collapse; example {FORCED} merged with an empty
        // set stays {FORCED}.
        unreliabilityCauses = Stream.concat(unreliabilityCauses.stream(), other.unreliabilityCauses.stream())
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Snapshot taken at call time; it does not see later captureSourceRole rewrites.
     */
    public List<LethalAttempt> lethalAttempts() { return List.copyOf(lethalAttempts); }
    public List<ProtectionEffect> protections() { return List.copyOf(protections); }
    public List<ObservationRequest> observations() { return List.copyOf(observations); }

    /** Prepares modifiable observation domains synchronously. */
    public void prepareObservationDomains(GameSession session) {
        // Builds the same stepwise work used by the budgeted path and drives it through
        // ExactWork's finish(), so both paths rewrite observations identically.
        beginObservationDomains(session).finish();
    }

    /**
     * Returns resumable work over the live observations list: each call to advance continues from
     * the saved index and any half-finished preparation, and snapshots taken from observations()
     * earlier do not show prepared domains.
     */
    ExactWork<Void> beginObservationDomains(GameSession session) {
        return new ExactWork<>() {
            // Position of the next request to examine; it survives between advance calls, so
            // already-handled requests are never prepared twice.
            private int index;
            // Preparation in progress for the request at index, or null when none has started;
            // keeping it lets a budget-limited step resume instead of restarting.
            private ExactWork<PreparedInformationDomain> pending;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                while (index < observations.size()) {
                    var request = observations.get(index);
                    // Only MODIFIABLE requests need a prepared domain; other policies fall through
                    // to the index increment untouched.
                    if (request.modificationPolicy() == InformationModificationPolicy.MODIFIABLE) {
                        // Starts preparation once per request, passing any domain already attached
                        // so the domain can build on it.
                        if (pending == null) {
                            pending = request.domain().beginPreparation(
                                    session,
                                    request,
                                    request.preparedDomain());
                        }
                        // Budget exhausted: return false with index and pending kept, so the next
                        // advance resumes this same preparation.
                        if (!pending.advance(budget)) return false;
                        // Swaps the request in place for a copy carrying the finished domain, then
                        // clears pending so the next modifiable request starts fresh.
                        observations.set(index, request.withPreparedDomain(pending.completedValue()));
                        pending = null;
                    }
                    // The loop rereads size() each pass, so requests appended during preparation
                    // are also processed.
                    index++;
                }
                return true;
            }

            @Override
            public Void completedValue() {
                // Completion means index has reached the end of the list; asking earlier throws
                // instead of returning a partial result.
                if (index < observations.size()) {
                    throw new IllegalStateException("Observation domains are incomplete");
                }
                return null;
            }

            @Override
            public void cancel() {
                // Cancels only the preparation in flight; requests already replaced keep their
                // prepared domains.
                if (pending != null) pending.cancel();
            }
        };
    }
    /**
     * Remaining getters each return an immutable snapshot of their list in recording order, so
     * callers cannot change the draft through them.
     */
    public List<StatusApplication> statusApplications() { return List.copyOf(statusApplications); }
    public List<KnowledgeGrant> knowledgeGrants() { return List.copyOf(knowledgeGrans); }
    public List<ExecutionEffect> executions() { return List.copyOf(executions); }
    public List<RoleTransformEffect> transformations() { return List.copyOf(transformations); }
    public List<ScheduledLethalCommitment> scheduledLethals() { return List.copyOf(scheduledLethals); }
    public List<ExecutionWinCommitment> executionWins() { return List.copyOf(executionWins); }

    public List<ExecutionRegistrationWinCommitment> executionRegistrationWins() {
        return List.copyOf(executionRegistrationWins);
    }

    public List<ExecutionPardonCommitment> executionPardons() { return List.copyOf(executionPardons); }
    public List<ReviveEffect> revivals() { return List.copyOf(revivals); }
    public List<StatusRemoval> statusRemovals() { return List.copyOf(statusRemovals); }
    public List<RoleMemoryEffect> roleMemoryEffects() { return List.copyOf(roleMemoryEffects); }
    public List<RoleMemorySetEffect> roleMemorySets() { return List.copyOf(roleMemorySets); }
    public List<RoleMemoryRemoveEffect> roleMemoryRemovals() {
        return List.copyOf(roleMemoryRemovals);
    }
    public List<AbilityMemoryEffect> abilityMemoryEffects() { return List.copyOf(abilityMemoryEffects); }
    public List<NominationPlacementEffect> nominationPlacementEffects() {
        return List.copyOf(nominationPlacementEffects);
    }
}
