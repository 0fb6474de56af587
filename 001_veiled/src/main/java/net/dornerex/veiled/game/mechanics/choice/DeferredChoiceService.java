/*
 * Keeps deferred ability choices ("obligations") that players answer later and runs them through
 * the session's resolution queue. acquire spends a use of the ability, snapshots the owner's role
 * generation and source role, and opens an obligation. confirm, recoverIfMissing or drain's
 * automatic fallback then moves it to READY. Each drain call schedules at most one ready batch: a
 * single obligation or a whole simultaneous group. The batch's completion callback harvests win
 * claims, logs public actions and marks the batch RESOLVED. The boundary flag locks player answers
 * and lets NIGHT_PREPARATION choices become due.
 */
package net.dornerex.veiled.game.mechanics.choice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.PublicActionRecord;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.prompt.PendingAbilityPrompt;
import net.dornerex.veiled.game.mechanics.prompt.PromptAnswer;
import net.dornerex.veiled.game.mechanics.prompt.PromptRoute;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutContext;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicy;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class DeferredChoiceService {
  /**
   * The lifecycle runs OPEN to READY to RESOLVING to RESOLVED. drain can also force an OPEN or
   * READY obligation into READY with a Skipped answer when the owner's role generation has
   * changed.
   */
  public enum State { OPEN, READY, RESOLVING, RESOLVED }
  public enum RolePolicy { RETAIN_ACQUIRED, REQUIRE_ORIGINAL_ROLE }
  public enum Checkpoint { CASCADE, NIGHT_PREPARATION }
  public enum OutcomeRelevance { INFORMATION_ONLY, CAN_CHANGE_OUTCOME }

  /**
   * Holds the snapshot taken at acquisition plus the mutable answer and outcome fields. Only the
   * enclosing service writes those fields, and its only construction site is acquire, which always
   * passes triggerEligible as true.
   */
  public static final class Obligation {
    private final PendingAbilityPrompt input;
    private final AbilityInstance capability;
    private final boolean triggerEligible;
    private final RolePolicy rolePolicy;
    private final Checkpoint finalCheckpoint;
    private final PromptTimeoutPolicy fallbackPolicy;
    private final Set<UUID> dependencies;
    private final UUID simultaneousGroup;
    private final OutcomeRelevance outcomeRelevance;
    private final AbilityTarget contingency;
    private final LethalAttempt.SourceRole sourceRole;
    private State state = State.OPEN;
    private PromptAnswer answer;
    private boolean fallbackSelected;
    private AbilityResolution result;
    private String failure;
    /**
     * Stores capability.lockedCopy() instead of the passed instance, while acquire consumes the
     * use on the passed instance. Set.copyOf rejects null dependency ids.
     */
    private Obligation(PendingAbilityPrompt input, AbilityInstance capability, boolean triggerEligible, RolePolicy rolePolicy, Checkpoint finalCheckpoint, PromptTimeoutPolicy fallbackPolicy, Set<UUID> dependencies, UUID simultaneousGroup, OutcomeRelevance outcomeRelevance, AbilityTarget contingency, LethalAttempt.SourceRole sourceRole) { this.input = input; this.capability = capability.lockedCopy(); this.triggerEligible = triggerEligible; this.rolePolicy = rolePolicy; this.finalCheckpoint = finalCheckpoint; this.fallbackPolicy = fallbackPolicy; this.dependencies = Set.copyOf(dependencies); this.simultaneousGroup = simultaneousGroup; this.outcomeRelevance = outcomeRelevance; this.contingency = contingency; this.sourceRole = sourceRole; }
    public UUID id() { return input.promptId(); }
    public UUID owner() { return input.player(); }
    public PendingAbilityPrompt input() { return input; }
    public AbilityInstance capability() { return capability; }
    public State state() { return state; }
    public PromptAnswer answer() { return answer; }
    public AbilityResolution result() { return result; }
    public String failure() { return failure; }
    public boolean fallbackSelected() { return fallbackSelected; }
    public boolean triggerEligible() { return triggerEligible; }
    public RolePolicy rolePolicy() { return rolePolicy; }
    public Checkpoint finalCheckpoint() { return finalCheckpoint; }
    public PromptTimeoutPolicy fallbackPolicy() { return fallbackPolicy; }
    public Set<UUID> dependencies() { return dependencies; }
    public UUID simultaneousGroup() { return simultaneousGroup; }
    public OutcomeRelevance outcomeRelevance() { return outcomeRelevance; }
    public AbilityTarget contingency() { return contingency; }
    public LethalAttempt.SourceRole sourceRole() { return sourceRole; }
  }

  private final GameSession session;
  /**
   * Insertion order matters: drain and ready walk this map in acquisition order, so the earliest
   * ready obligation is scheduled first. No code here removes entries, so dependency lookups
   * always find their target.
   */
  private final Map<UUID, Obligation> obligations = new LinkedHashMap<>();
  /**
   * Counter folded into each new obligation id. Together with the match id it gives deterministic,
   * distinct ids within one service.
   */
  private long sequence;
  private boolean boundaryClosed;
  private final List<WinClaim> claims = new ArrayList<>();
  /**
   * Contingencies are keyed by owner and ability instance, so a second save for the same pair
   * overwrites the first.
   */
  private record ContingencyKey(UUID owner, UUID capability) {}
  private final Map<ContingencyKey, AbilityTarget> contingencies = new LinkedHashMap<>();

  /**
   * Pre-stores a target that fallbackAnswer prefers over the timeout policy. It is validated now
   * against the ability's effective target spec and rejected once the boundary is closed.
   */
  public void saveContingency(UUID owner, UUID capability, AbilityTarget target) {
    var actor = session.player(owner);
    AbilityInstance ability = session.findAbility(actor, capability);
    var spec = ability.definition().effectiveTargetSpec(new TargetSpecContext(session, actor, ability));
    if (boundaryClosed || !AbilityTargetValidator.valid(session, actor, ability, spec, target)) {
      throw new GameRuleException("INVALID_TARGET");
    }
    contingencies.put(new ContingencyKey(owner, capability), target);
  }

  public DeferredChoiceService(GameSession session) { this.session = session; }
  public List<Obligation> obligations() { return List.copyOf(obligations.values()); }
  /**
   * pending includes RESOLVING obligations, so holdsOutcome stays true until the completion
   * callback marks them RESOLVED.
   */
  public List<Obligation> pending() { return obligations.values().stream().filter(value -> value.state != State.RESOLVED).toList(); }
  public boolean contains(UUID id) { return obligations.containsKey(id); }
  public boolean boundaryClosed() { return boundaryClosed; }
  public void openBoundary() { boundaryClosed = false; }
  public List<WinClaim> claims() { return List.copyOf(claims); }
  public boolean holdsOutcome() { return pending().stream().anyMatch(value -> value.outcomeRelevance == OutcomeRelevance.CAN_CHANGE_OUTCOME); }

  /**
   * Validation happens before any state change, so a rejected call neither consumes a use nor
   * advances the sequence.
   */
  public Obligation acquire(UUID owner, AbilityInstance capability, GameEvent event, TargetSpec targets, RolePolicy rolePolicy, Checkpoint checkpoint, PromptTimeoutPolicy fallback, Set<UUID> dependencies, UUID simultaneousGroup, OutcomeRelevance outcomeRelevance) {
    if (!capability.hasUses()) throw new IllegalStateException("Choice capability has no uses remaining");
    // Dependencies may only name obligations that already exist, so every dependency points to an
    // earlier acquisition and cycles cannot form.
    if (!obligations.keySet().containsAll(dependencies)) throw new IllegalArgumentException("Unknown choice dependency");
    // A new member may not join a group whose members are already resolving or resolved, nor a
    // group that contains one of its own dependencies. Either case would stop the group from ever
    // being fully ready together.
    if (simultaneousGroup != null && obligations.values().stream().anyMatch(value -> simultaneousGroup.equals(value.simultaneousGroup) && (value.state == State.RESOLVING || value.state == State.RESOLVED || dependencies.contains(value.id())))) {
      throw new IllegalArgumentException("Invalid simultaneous choice group");
    }
    // With sequence 0 the name is the match id followed by ":choice:0". nameUUIDFromBytes hashes
    // that into a name-based UUID, and sequence++ makes the next id differ.
    UUID id = UUID.nameUUIDFromBytes((session.matchId() + ":choice:" + sequence++).getBytes(StandardCharsets.UTF_8));
    // The owner's current role generation is recorded here. Later REQUIRE_ORIGINAL_ROLE checks
    // compare against it.
    PendingAbilityPrompt input = new PendingAbilityPrompt(id, owner, capability.instanceId(), event, targets, PromptVisibility.PRIVATE, Long.MAX_VALUE, session.player(owner).roleGeneration(), PromptRoute.TRIGGER_NOW);
    GamePlayer sourceActor = session.player(owner);
    var sourceDefinition = sourceActor.role().definition();
    // The contingency is copied at acquisition, so a saveContingency made later does not affect
    // this obligation. The source role captures definition id, effective team and archetype as
    // they are now, for later attachment to effects.
    Obligation obligation = new Obligation(input, capability, true, rolePolicy, checkpoint, fallback, dependencies, simultaneousGroup, outcomeRelevance, contingencies.get(new ContingencyKey(owner, capability.instanceId())), new LethalAttempt.SourceRole(sourceDefinition.id(), sourceActor.effectiveTeam(), sourceDefinition.archetype()));
    obligations.put(id, obligation);
    capability.consume();
    requestSettlement();
    return obligation;
  }

  public void confirm(UUID owner, UUID id, AbilityTarget target) {
    // Records in admin provenance that the player edited this choice; that runs only once every
    // check in the private confirm has passed.
    confirm(owner, id, target, () -> session.adminDecisionProvenance().playerEdited(owner, id));
  }

  /**
   * Every check comes before beforeCommit, so provenance is written only for answers that will
   * actually be stored. A role-generation mismatch is reported as UNKNOWN_PROMPT, the same code as
   * an unknown id.
   */
  private void confirm(UUID owner, UUID id, AbilityTarget target, Runnable beforeCommit) {
    requireHealthyResolution();
    var obligation = requireOwnedChoice(owner, id);
    if (obligation.state != State.OPEN) throw new GameRuleException("PROMPT_ALREADY_ANSWERED");
    if (boundaryClosed || session.phase() == MatchPhase.GAME_END) throw new GameRuleException("NIGHT_CHOICES_LOCKED");
    if (obligation.rolePolicy == RolePolicy.REQUIRE_ORIGINAL_ROLE && session.player(owner).roleGeneration() != obligation.input.ownerRoleGeneration()) {
      throw new GameRuleException("UNKNOWN_PROMPT");
    }
    if (!AbilityTargetValidator.valid(session, session.player(owner), obligation.capability, obligation.input.targetSpec(), target)) {
      throw new GameRuleException("INVALID_TARGET");
    }
    beforeCommit.run();
    obligation.answer = new PromptAnswer.Target(target);
    obligation.state = State.READY;
    requestSettlement();
  }

  public void requestSettlement() { session.resolution().requestSettlement(); }

  /**
   * The state is checked first so that an already answered choice yields an unchanged result
   * instead of the PROMPT_ALREADY_ANSWERED exception confirm would throw.
   */
  public AdminResult confirmIfMissing(UUID owner, UUID id, AbilityTarget target, Runnable beforeCommit) {
    var obligation = requireOwnedChoice(owner, id);
    if (obligation.state != State.OPEN) return AdminResult.unchanged("already_answered");
    confirm(owner, id, target, beforeCommit);
    return AdminResult.applied("deferred_answered");
  }

  /**
   * Mirrors confirm's locking and role checks but reports a role mismatch as STALE_ADMIN_DECISION.
   * It stores the computed fallback instead of a player target.
   */
  public AdminResult recoverIfMissing(UUID owner, UUID id, Runnable beforeCommit) {
    var obligation = requireOwnedChoice(owner, id);
    if (obligation.state != State.OPEN) return AdminResult.unchanged("already_answered");
    requireHealthyResolution();
    if (boundaryClosed || session.phase() == MatchPhase.GAME_END) throw new GameRuleException("NIGHT_CHOICES_LOCKED");
    if (obligation.rolePolicy == RolePolicy.REQUIRE_ORIGINAL_ROLE && session.player(owner).roleGeneration() != obligation.input.ownerRoleGeneration()) {
      throw new GameRuleException("STALE_ADMIN_DECISION");
    }
    // beforeCommit runs before the fallback is looked up, so it has already run when the call
    // returns recovery_not_configured.
    beforeCommit.run();
    var fallback = fallbackAnswer(obligation);
    if (fallback.isEmpty()) return AdminResult.rejected(AdminResult.Code.UNAVAILABLE, "recovery_not_configured");
    obligation.answer = fallback.get();
    obligation.fallbackSelected = true;
    obligation.state = State.READY;
    requestSettlement();
    return AdminResult.applied("deferred_recovered");
  }

  /**
   * Returns the obligation or throws; a wrong owner gets PROMPT_NOT_OWNED rather than
   * UNKNOWN_PROMPT.
   */
  private Obligation requireOwnedChoice(UUID owner, UUID id) {
    var obligation = obligations.get(id);
    if (obligation == null) throw new GameRuleException("UNKNOWN_PROMPT");
    if (!obligation.owner().equals(owner)) throw new GameRuleException("PROMPT_NOT_OWNED");
    return obligation;
  }

  /**
   * Answers are refused while the resolution queue is evaluating or after it has failed.
   */
  private void requireHealthyResolution() {
    if (session.resolution().evaluating()) throw new GameRuleException("RESOLUTION_PENDING");
    if (session.resolution().status() == ResolutionStatus.FAILED) {
      throw new GameRuleException("RESOLUTION_FAILED");
    }
  }

  /**
   * A saved contingency wins only if it is still valid against the current session. Otherwise the
   * timeout policy decides, and an empty result means no automatic answer exists.
   */
  private Optional<PromptAnswer> fallbackAnswer(Obligation obligation) {
    if (obligation.contingency != null && AbilityTargetValidator.valid(session, session.player(obligation.owner()), obligation.capability, obligation.input.targetSpec(), obligation.contingency)) {
      return Optional.of(new PromptAnswer.Target(obligation.contingency));
    }
    return obligation.fallbackPolicy.resolve(new PromptTimeoutContext(session, obligation.input, session.player(obligation.owner()), obligation.capability, true));
  }

  /**
   * Closing the boundary requests settlement because closing can make NIGHT_PREPARATION choices
   * and open fallbacks due. openBoundary makes no such request.
   */
  public void closeBoundary() { boundaryClosed = true; requestSettlement(); }
  /**
   * Only obligations currently RESOLVING receive the reason. A recorded failure keeps ready()
   * false for that obligation.
   */
  public void failed(String reason) { obligations.values().stream().filter(value -> value.state == State.RESOLVING).forEach(value -> value.failure = reason); }

  /**
   * Returns false when nothing is ready. Otherwise it schedules one batch and returns true.
   */
  public boolean drain(AbilityExecutor executor) {
    for (var obligation : obligations.values()) {
      if (obligation.state == State.RESOLVED || obligation.state == State.RESOLVING) continue;
      // A role change turns the choice into a Skipped READY answer. This overrides an answer that
      // was already confirmed.
      if (obligation.rolePolicy == RolePolicy.REQUIRE_ORIGINAL_ROLE && session.player(obligation.owner()).roleGeneration() != obligation.input.ownerRoleGeneration()) {
        obligation.answer = new PromptAnswer.Skipped();
        obligation.state = State.READY;
      }
      // After the boundary closes, every still-open choice must get a fallback. If one has none,
      // its failure is recorded and the exception aborts the whole drain, leaving later
      // obligations untouched.
      if (obligation.state == State.OPEN && boundaryClosed) {
        try {
          obligation.answer = fallbackAnswer(obligation).orElseThrow(() -> new IllegalStateException("Due choice has no automatic fallback: " + obligation.id()));
        }
        catch (RuntimeException exception) { obligation.failure = exception.toString(); throw exception; }
        obligation.fallbackSelected = true;
        obligation.state = State.READY;
      }
    }
    // Filtered in map order, so the first element is the earliest acquired obligation that is
    // ready.
    var ready = obligations.values().stream().filter(this::ready).toList();
    if (ready.isEmpty()) return false;
    Obligation first = ready.getFirst();
    // ready(first) requires every member of its group to satisfy the same conditions, so all
    // members appear in the ready list and the group is scheduled whole. For example, with A and B
    // in group G and B still OPEN, neither is ready.
    var group = first.simultaneousGroup == null ? List.of(first) : ready.stream().filter(value -> first.simultaneousGroup.equals(value.simultaneousGroup)).toList();
    // Marking the batch RESOLVING before enqueueing makes later drain calls skip it.
    group.forEach(value -> value.state = State.RESOLVING);
    // For death triggers, the death's logical phase is carried into the resolution before the
    // evaluation is enqueued.
    if (first.input.trigger() instanceof GameEvent.PlayerDied death) {
      session.resolution().carryLogicalPhase(death.death().logicalPhase());
    }
    // The group members are evaluated in sequence. Only Target answers execute, and Skipped or
    // other answers complete with null, so result stays null for them.
    var evaluation = ExactWork.sequence(group, choice -> {
      var answer = choice.answer;
      if (answer instanceof PromptAnswer.Target target) {
        var execution = ActionExecutionId.create();
        // A fresh execution id is linked to the owner and choice in admin provenance before
        // execution begins.
        session.adminDecisionProvenance().execution(choice.owner(), choice.id(), execution);
        return executor.beginAcquired(choice.owner(), choice.capability, target.value(), choice.input.trigger(), execution)
          .map(result -> {
            choice.result = result;
            result.effects().captureSourceRole(choice.owner(), choice.sourceRole);
            return result;
          });
      }
      return ExactWork.<AbilityResolution>completed(null);
    });
    // The callback runs when the queued evaluation completes. Every member becomes RESOLVED
    // whether its ability succeeded or not, which unblocks its dependents.
    session.resolution().enqueueChoiceEvaluation(evaluation, () -> {
      for (var choice : group) {
        // Only successful results contribute WinClaim causal facts to claims and, for publicly
        // visible abilities, a public action record for the current round and tick.
        if (choice.result != null && choice.result.successful()) {
          choice.result.effects().causalFacts().stream()
            .filter(WinClaim.class::isInstance)
            .map(WinClaim.class::cast)
            .forEach(claims::add);
          if (choice.capability.definition().actionVisibility() == ActionVisibility.PUBLIC) {
            session.ledger().publicAction(session.factContext(), new PublicActionRecord(session.round(), session.currentTick(), choice.owner(), choice.capability.definition().id(), choice.result.intent().target()));
          }
        }
        choice.state = State.RESOLVED;
      }
    });
    return true;
  }

  /**
   * Decides whether an obligation can be scheduled now. Skipped answers bypass the checkpoint and
   * role checks so that they can always drain.
   */
  private boolean ready(Obligation value) {
    if (value.state != State.READY || value.failure != null) return false;
    // NIGHT_PREPARATION choices wait for the boundary to close, unless they were skipped.
    if (!(value.answer instanceof PromptAnswer.Skipped)
        && value.finalCheckpoint == Checkpoint.NIGHT_PREPARATION
        && !boundaryClosed) return false;
    // Every dependency must be fully RESOLVED; a RESOLVING dependency still blocks.
    if (value.dependencies.stream().anyMatch(id -> obligations.get(id).state != State.RESOLVED)) return false;
    if (!(value.answer instanceof PromptAnswer.Skipped)
        && value.rolePolicy == RolePolicy.REQUIRE_ORIGINAL_ROLE
        && session.player(value.owner()).roleGeneration() != value.input.ownerRoleGeneration()) return false;
    // Grouped choices are ready only together: each member must be READY with no failure, past its
    // checkpoint and with resolved dependencies.
    return value.simultaneousGroup == null || obligations.values().stream()
      .filter(other -> value.simultaneousGroup.equals(other.simultaneousGroup))
      .allMatch(other -> other.state == State.READY && other.failure == null
        && (other.answer instanceof PromptAnswer.Skipped
          || other.finalCheckpoint == Checkpoint.CASCADE
          || boundaryClosed)
        && other.dependencies.stream().allMatch(id -> obligations.get(id).state == State.RESOLVED));
  }
}
