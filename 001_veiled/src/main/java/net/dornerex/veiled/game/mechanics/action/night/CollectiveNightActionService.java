/*
 * Runs the nightly shared-target choice for the Hydra holder and its living accomplices.
 * beginNight opens one decision per participant and records provenance (role generation, life
 * revision and the holder's ability instance) so that later changes to those counters can
 * invalidate a choice. select, clear and the admin force paths edit decisions only during night
 * selection and before freezing. freeze snapshots the decisions once, admit keeps the snapshot
 * entries whose provenance still matches, and lock writes the admitted choices to the ledger and
 * builds the LockedHydraDecision. handoff can later rewrite that locked decision for a new holder
 * in the same round.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.core.abilities.policy.GoonRecruitment;
import net.dornerex.veiled.game.content.core.roles.policies.HydraRules;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.NightTargetCommitmentRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecValidator;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class CollectiveNightActionService {
  public static final Set<RuleConcept> HYDRA_CONCEPTS =
      Set.of(RuleConcept.SHARED_TARGET_AGREEMENT);
  /**
   * Spec that select validates every participant's target against; holder and accomplices share
   * it.
   */
  public static final TargetSpec HYDRA_TARGETS =
      TargetSpec.playerList(1, 2, true, true);

  /**
   * One participant's slot: source is the holder whose ability backs it, and target stays null
   * until chosen. forcedSkip marks a pass written by forceSkipIfMissing, forceResolveUnresolved or
   * a targetless handoff.
   */
  public record CollectiveDecision(
      UUID instanceId, UUID participant, UUID source, AbilityTarget target, boolean forcedSkip) {}

  public record CollectiveDecisionView(UUID instanceId, AbilityTarget target, NightDecisionState state, boolean locked, boolean available) {}

  private final GameSession session;
  /**
   * Result of lock for one round: participants are the admitted participants, and selections holds
   * only those whose target was a player list.
   */
  public record LockedHydraDecision(
      int round,
      UUID hydra,
      List<UUID> participants,
      Map<UUID, Set<UUID>> selections) {
    /**
     * Copies the list and each selection set so that later changes to the collections passed in
     * cannot alter a locked decision.
     */
    public LockedHydraDecision {
      participants = List.copyOf(participants);
      selections = selections.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> Set.copyOf(e.getValue())));
    }

    /**
     * True only when every participant has a selection and all sets are equal. For participants
     * [H, A] with {H:{x}, A:{x}} it returns true; with A:{x, y}, or with A missing because it
     * passed, the equality or size check fails.
     */
    public boolean unanimous() {
      if (participants.isEmpty() || selections.size() != participants.size()) return false;
      Set<UUID> first = selections.get(participants.getFirst());
      return first != null
          && participants.stream().map(selections::get).allMatch(first::equals);
    }
    /**
     * Empty when the holder passed or was not admitted, which makes lock skip the target
     * commitment record.
     */
    public Set<UUID> hydraSelection() {
      return selections.getOrDefault(hydra, Set.of());
    }
  }
  /**
   * Keyed by decision instance id in insertion order; lock reads the first value's source as the
   * holder.
   */
  private final Map<UUID, CollectiveDecision> decisions = new LinkedHashMap<>();
  /**
   * Set by lock, replaced by handoff and cleared by beginNight; while non-null, selectionLocked
   * refuses further edits.
   */
  private LockedHydraDecision lockedHydra;
  /**
   * Counters of the participant and the holder, plus the holder's ability instance, taken when a
   * slot is opened or a target chosen; a difference from the players' current counters marks the
   * choice as stale.
   */
  private record Provenance(
      int roleGeneration,
      long lifeRevision,
      UUID sourceAbility,
      int sourceRoleGeneration,
      long sourceLifeRevision) {}
  private final Map<UUID, Provenance> provenance = new LinkedHashMap<>();
  /**
   * Set once by freeze and cleared by beginNight; while non-null, edits are refused and stale
   * provenance no longer resets a choice.
   */
  private List<CollectiveDecision> frozen;
  /**
   * Subset of frozen that passed admit; lock records choices from this list only.
   */
  private List<CollectiveDecision> admitted;

  /**
   * Throws ABILITY_UNAVAILABLE if source is not the active holder or carries no ability with
   * definition id hydra_resolve; otherwise captures that ability's instance id and both players'
   * current counters.
   */
  private Provenance prepareProvenance(UUID participant, UUID source) {
    GamePlayer player = session.player(participant);
    GamePlayer holder = session.player(source);
    if (!HydraRules.isActiveHolder(session, source)) {
      throw new GameRuleException("ABILITY_UNAVAILABLE");
    }
    AbilityInstance capability = holder.abilities().stream()
        .filter(ability -> ability.definition().id().equals("hydra_resolve"))
        .findFirst().orElseThrow(() -> new GameRuleException("ABILITY_UNAVAILABLE"));
    return new Provenance(
        player.roleGeneration(), player.lifeRevision(), capability.instanceId(),
        holder.roleGeneration(), holder.lifeRevision());
  }

  private void capture(UUID participant, UUID source) {
    provenance.put(participant, prepareProvenance(participant, source));
  }

  public List<CollectiveDecision> adminSnapshot() {
    return List.copyOf(decisions.values());
  }

  /**
   * Read-only check: unlike decisionState it never resets a stale choice, it only reports it as
   * UNRESOLVED until freeze, after which the stored target or pass is reported unchanged.
   */
  public NightDecisionState peekDecisionState(UUID participant, UUID instanceId) {
    GamePlayer player = session.player(participant);
    CollectiveDecision decision = decisions.get(instanceId);
    if (decision == null || !decision.participant().equals(participant) || !player.alive()) {
      return NightDecisionState.NOT_APPLICABLE;
    }
    Provenance original = provenance.get(participant);
    if (frozen == null && original != null && (
        original.roleGeneration() != player.roleGeneration()
            || original.lifeRevision() != player.lifeRevision())) {
      return NightDecisionState.UNRESOLVED;
    }
    return decision.target() != null ? NightDecisionState.SELECTED
        : decision.forcedSkip() ? NightDecisionState.PASSED : NightDecisionState.UNRESOLVED;
  }

  /**
   * Admin path that fills only an unanswered slot; editable runs first, so a locked or
   * out-of-phase call throws rather than returning unchanged.
   */
  public AdminResult selectIfMissing(
      UUID owner, UUID id, AbilityTarget target, Runnable beforeCommit) {
    editable(owner, id);
    if (peekDecisionState(owner, id) != NightDecisionState.UNRESOLVED) {
      return AdminResult.unchanged("already_answered");
    }
    select(owner, id, target, beforeCommit);
    return AdminResult.applied("collective_selected");
  }

  /**
   * beforeCommit runs before any state change, so a throw from it leaves the slot untouched. If
   * provenance was stale it is dropped and not recaptured, so admit later excludes this
   * participant's pass.
   */
  public AdminResult forceSkipIfMissing(UUID owner, UUID id, Runnable beforeCommit) {
    CollectiveDecision decision = editable(owner, id);
    if (peekDecisionState(owner, id) != NightDecisionState.UNRESOLVED) {
      return AdminResult.unchanged("already_answered");
    }
    GamePlayer player = session.player(owner);
    Provenance previous = provenance.get(owner);
    beforeCommit.run();
    if (previous != null && (previous.roleGeneration() != player.roleGeneration()
        || previous.lifeRevision() != player.lifeRevision())) {
      provenance.remove(owner);
    }
    decisions.put(id, new CollectiveDecision(
        id, owner, decision.source(), null, true));
    session.nightResponses().contentChanged(owner);
    return AdminResult.applied("collective_skipped");
  }

  /**
   * Only the first call takes the snapshot, so admit always sees the decisions as they stood at
   * the first freeze.
   */
  public void freeze() {
    if (frozen == null) frozen = List.copyOf(decisions.values());
  }

  /**
   * Rechecks each frozen decision: participant and holder alive, both players' counters unchanged
   * since capture, the captured hydra_resolve instance still held, and the source still the active
   * holder. An entry with no provenance is dropped.
   */
  public void admit() {
    freeze();
    admitted = frozen.stream().filter(d -> {
      GamePlayer player = session.player(d.participant());
      Provenance original = provenance.get(d.participant());
      GamePlayer holder = session.player(d.source());
      return player.alive()
          && original != null
          && original.roleGeneration() == player.roleGeneration()
          && original.lifeRevision() == player.lifeRevision()
          && holder.alive()
          && original.sourceRoleGeneration() == holder.roleGeneration()
          && original.sourceLifeRevision() == holder.lifeRevision()
          && holder.abilities().stream()
              .anyMatch(ability -> ability.instanceId().equals(original.sourceAbility()))
          && HydraRules.isActiveHolder(session, d.source());
    }).toList();
  }

  public CollectiveNightActionService(GameSession session) {
    this.session = session;
  }

  /**
   * Clears all per-night state before opening slots, so nothing carries over even when no holder
   * is active; round 0 opens nothing.
   */
  public void beginNight() {
    decisions.clear();
    provenance.clear();
    frozen = null;
    admitted = null;
    lockedHydra = null;
    if (session.round() == 0) return;
    // The holder comes first in participants, so its slot is the first map entry.
    HydraRules.activeLivingHolder(session).ifPresent(hydra -> {
      List<UUID> participants = Stream.concat(
          Stream.of(hydra.id()),
          HydraRules.livingAccomplices(session).stream().map(GamePlayer::id)).toList();
      for (UUID p : participants) {
        // Deterministic id: for match m, round 3 and participant p, the name m:3:hydra_consensus:p
        // always hashes to the same UUID, so repeating beginNight within a round reuses the same
        // instance ids.
        String value = session.matchId().value() + ":" + session.round()
            + ":hydra_consensus:" + p;
        UUID id = UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
        decisions.put(id, new CollectiveDecision(id, p, hydra.id(), null, false));
        capture(p, hydra.id());
      }
      session.audit("hydra_collective_open", hydra.id()+":"+participants);
    });
  }

  public boolean handles(UUID instanceId) {return decisions.containsKey(instanceId);}
  /**
   * Guard shared by every edit. Checks run in this order: frozen, phase, ownership, alive, locked;
   * the first one that fails chooses the error code.
   */
  private CollectiveDecision editable(UUID participant, UUID instanceId) {
    if (frozen != null) throw new GameRuleException("NIGHT_CHOICES_LOCKED");
    if (session.phase()!=MatchPhase.NIGHT_SELECTION)throw new GameRuleException("NOT_NIGHT");CollectiveDecision decision=decisions.get(instanceId);if(decision==null||!decision.participant().equals(participant)) throw new GameRuleException("ABILITY_NOT_OWNED"); if(!session.player(participant).alive()) throw new GameRuleException("ABILITY_LIFE_STATE_DISALLOWED");if(selectionLocked(participant))throw new GameRuleException("NIGHT_CHOICES_LOCKED");return decision;
  }
  /**
   * Player-facing entry; its beforeCommit records the edit as the player's own in the admin
   * decision provenance.
   */
  public void select(UUID participant,UUID instanceId,AbilityTarget target){select(participant,instanceId,target,()->session.adminDecisionProvenance().playerEdited(participant,instanceId));}
  /**
   * Validation, provenance capture and the change test all run before beforeCommit, so any of them
   * can throw with nothing written. Fresh provenance makes a choice made after a counter change
   * valid again. Reselecting the same target keeps changed false, so no content notice is sent,
   * but the audit entry is still written.
   */
  private void select(
      UUID participant, UUID instanceId, AbilityTarget target, Runnable beforeCommit) {
    CollectiveDecision decision = editable(participant, instanceId);
    if (!TargetSpecValidator.valid(
        session, session.player(participant), HYDRA_TARGETS, target)) {
      throw new GameRuleException("INVALID_TARGET");
    }
    Provenance prepared = prepareProvenance(participant, decision.source());
    boolean changed = peekDecisionState(participant, instanceId) != NightDecisionState.SELECTED
        || !Objects.equals(decision.target(), target);
    beforeCommit.run();
    decisions.put(instanceId,
        new CollectiveDecision(instanceId,participant,decision.source(),target,false));
    provenance.put(participant, prepared);
    if (changed) session.nightResponses().contentChanged(participant);
    session.audit("hydra_collective_select", participant+":"+instanceId+":"+target);
  }
  /**
   * Returns the slot to unresolved and notifies only when it held a target or a pass; provenance
   * is left in place.
   */
  public void clear(UUID participant,UUID instanceId){CollectiveDecision decision=editable(participant,instanceId);
    session.adminDecisionProvenance().playerEdited(participant, instanceId);
      decisions.put(instanceId,new CollectiveDecision(instanceId,participant,decision.source(),null,false));if(decision.target()!=null||decision.forcedSkip())session.nightResponses().contentChanged(participant);session.audit("hydra_collective_clear",participant+":"+instanceId);}
  /**
   * Stored target with no staleness check; null for an unknown id, another participant's slot or
   * an unanswered one.
   */
  public AbilityTarget selectedTarget(UUID participant,UUID instanceId){CollectiveDecision decision=decisions.get(instanceId);return decision!=null&&decision.participant().equals(participant)?decision.target():null;}

  /**
   * Mutating check: before freeze, a provenance mismatch resets every slot of this participant to
   * unresolved and drops its provenance, so the old target cannot be admitted. Dead players and
   * participants without a slot get NOT_APPLICABLE.
   */
  public NightDecisionState decisionState(UUID participant){
    GamePlayer player=session.player(participant);if(!player.alive()) return NightDecisionState.NOT_APPLICABLE;
      Provenance original=provenance.get(participant); if(frozen==null&&original!=null&&(original.roleGeneration()!=player.roleGeneration()||original.lifeRevision()!=player.lifeRevision())){decisions.replaceAll((id,d)->d.participant().equals(participant)?new CollectiveDecision(id,participant,d.source(),null,false):d);provenance.remove(participant);}return decisions.values().stream().filter(d->d.participant().equals(participant)).map(d->d.target()!=null?NightDecisionState.SELECTED:d.forcedSkip()?NightDecisionState.PASSED:NightDecisionState.UNRESOLVED).findFirst().orElse(NightDecisionState.NOT_APPLICABLE);}
  /**
   * Dead players and participants with no slot count as complete.
   */
  public boolean nightComplete(UUID participant){return !session.player(participant).alive()||decisionState(participant)!=NightDecisionState.UNRESOLVED;}
  /**
   * Also true once the action engine has locked this participant's ordinary night selection.
   */
  public boolean selectionLocked(UUID participant){return frozen!=null||lockedHydra!=null||session.actions().nightSelectionLocked(participant);}
  /**
   * Reads stored fields only; a stale choice still counts as answered here until decisionState
   * resets it.
   */
  public List<UUID> unresolvedRequiredIds(UUID participant){return decisions.values().stream().filter(d->d.participant().equals(participant)).filter(d->d.target()==null&&!d.forcedSkip()).map(CollectiveDecision::instanceId).toList();}
  /**
   * Empty outside the two night phases; each view calls decisionState and can therefore reset
   * stale choices as a side effect.
   */
  public List<CollectiveDecisionView> viewsFor(UUID participant){if(session.phase()!=MatchPhase.NIGHT_SELECTION&&session.phase()!=MatchPhase.NIGHT_RESOLUTION)return List.of();return decisions.values().stream().filter(d->d.participant().equals(participant)).map(d->new CollectiveDecisionView(d.instanceId(),d.target(),decisionState(participant),selectionLocked(participant),session.phase()==MatchPhase.NIGHT_SELECTION&&!selectionLocked(participant))).toList();}
  public int forceResolveUnresolved(){return forceResolveUnresolved(null);}
  /**
   * After lock, a per-participant call returns 0 while a global call throws. Each slot that
   * decisionState reports as unresolved becomes a forced pass and is notified and audited; the
   * return value counts those passes. No beforeCommit runs here.
   */
  public int forceResolveUnresolved(UUID participant){if(session.phase()!=MatchPhase.NIGHT_SELECTION)throw new GameRuleException("NOT_NIGHT");if(lockedHydra!=null&&participant!=null)return 0; if(lockedHydra!=null)throw new GameRuleException("NIGHT_CHOICES_LOCKED");int count=0;for(var entry:decisions.entrySet()){CollectiveDecision d=entry.getValue();if(participant!=null&&!d.participant().equals(participant)||decisionState(d.participant())!=NightDecisionState.UNRESOLVED)continue;entry.setValue(new CollectiveDecision(d.instanceId(),d.participant(),d.source(),null,true));session.nightResponses().contentChanged(d.participant());session.audit("hydra_collective_forced_skip",d.participant()+":"+d.instanceId());count++;}return count;}

  /**
   * A second call, or a night with no slots, returns at once. Otherwise every participant must be
   * complete, admit runs if it has not yet, and each admitted decision gets a journal choice
   * (player lists only), a ledger entry marked PASSED or SELECTED, and recruitment unless it was a
   * pass.
   */
  public void lock(){
    if(lockedHydra != null || decisions.isEmpty()) return;
    if(decisions.values().stream().anyMatch(d->!nightComplete(d.participant())))throw new IllegalStateException("Cannot lock unresolved collective decisions"); Map<UUID, Set<UUID>> selections = new LinkedHashMap<>(); if(admitted==null) admit(); for(CollectiveDecision d: admitted)
     { if(d.target() instanceof AbilityTarget.PlayerListTarget players){selections.put(d.participant(),Set.copyOf(players.players()));if(session.journal()!=null)session.journal().committed(CommittedHistoryBatch.single(new CommittedHistoryBatch.AbilityChoice(d.participant(),"hydra_consensus",players)));} session.ledger().abilityDecision(session.factContext(),new AbilityDecisionRecord(d.participant(),d.instanceId(),"hydra_consensus",d.forcedSkip()?AbilityDecisionRecord.DecisionKind.PASSED:AbilityDecisionRecord.DecisionKind.SELECTED,d.target())); if(!d.forcedSkip())GoonRecruitment.locked(session,d.participant(),d.instanceId(),"hydra_consensus",AbilityTrigger.ACTIVE_NIGHT,d.target());}
    // The holder comes from the first slot's source, which beginNight sets identically on every
    // slot; participants are the admitted ones only.
    lockedHydra = new LockedHydraDecision(session.round(),decisions.values().iterator().next().source(),admitted.stream().map(CollectiveDecision::participant).toList(),selections);
    Set<UUID> targets = lockedHydra.hydraSelection();
    // Targets are sorted so that the commitment record lists them in a stable order.
    if(!targets.isEmpty()){
      GamePlayer hydra=session.player(lockedHydra.hydra());
      session.ledger().causalFact(session.factContext(),new NightTargetCommitmentRecord(session.round(),hydra.id(),"hydra_resolve",hydra.effectiveTeam(),targets.stream().sorted().toList()));
    }
    session.audit("hydra_collective_lock", lockedHydra.toString());
  }

  public Optional<LockedHydraDecision> lockedHydra() {
    return Optional.ofNullable(lockedHydra);
  }
  /**
   * Removes only this participant's slots; provenance and any locked decision stay as they are.
   */
  public void retireHolder(UUID holder){decisions.entrySet().removeIf(e->e.getValue().participant().equals(holder));}

  /**
   * before must be the very instance now locked, compared by identity, so a caller holding an
   * older one fails. The old holder is replaced in participants and duplicates are removed:
   * handing [H, A, B] to A yields [A, B]. The old holder's selection is dropped, every slot's
   * source becomes nextHolder, and a new slot with a random id records nextHolder's target, or a
   * pass when target is null, in the ledger.
   */
  public void handoff(LockedHydraDecision before, UUID nextHolder, AbilityTarget target){
    if(lockedHydra!=before||before.round()!=session.round()||!HydraRules.isActiveHolder(session,nextHolder))throw new IllegalStateException("Stale Hydra handoff");
    List<UUID> participants=before.participants().stream().map(id->id.equals(before.hydra())?nextHolder:id).distinct().toList();LinkedHashMap<UUID,Set<UUID>> selections=new LinkedHashMap<>(before.selections());selections.remove(before.hydra());if(target instanceof AbilityTarget.PlayerListTarget players)selections.put(nextHolder,Set.copyOf(players.players()));
    lockedHydra=new LockedHydraDecision(session.round(),nextHolder,participants,selections);decisions.replaceAll((id,d)->new CollectiveDecision(id,d.participant(),nextHolder,d.target(),d.forcedSkip()));UUID id=UUID.randomUUID();decisions.put(id,new CollectiveDecision(id,nextHolder,nextHolder,target,target==null));session.ledger().abilityDecision(session.factContext(),new AbilityDecisionRecord(nextHolder,id,"hydra_consensus",target==null?AbilityDecisionRecord.DecisionKind.PASSED:AbilityDecisionRecord.DecisionKind.SELECTED,target));if(target!=null){GoonRecruitment.locked(session,nextHolder,id,"hydra_consensus",AbilityTrigger.ACTIVE_NIGHT,target);session.ledger().causalFact(session.factContext(),new NightTargetCommitmentRecord(session.round(),nextHolder,"hydra_resolve",session.player(nextHolder).effectiveTeam(),target.explicitPlayers()));}
  }
}
