/*
 * Tracks one target selection on the client, started from an ability, a pending prompt or a
 * nomination, and turns player clicks and role or direction picks into an AbilityTarget sent
 * through the ClientActionSink. Activation resets all state and loads the target spec. Clicks and
 * picker choices then build a draft of selected players or role guesses. Submitting, passing or
 * clearing records a pending operation that blocks further edits. Later server views arrive
 * through reconcile, which drops targets that are no longer eligible and resets once the server
 * shows the result or the source is gone; actionRejected rolls back the pending operation instead,
 * and tick drives a timed automatic submit of complete two-entry lists.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.PlayerRoleGuess;
import net.dornerex.veiled.game.mechanics.ability.target.SeatDirection;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;

public final class DiagramInteractionController {
    private final ClientActionSink actions;
    /**
     * Which kind of interaction is active; null means inactive, and entry points check this
     * through active() or a pattern match.
     */
    private InteractionSource source;
    private TargetSpec targetSpec;
    private String presentationId;
    private String abilityId;
    /**
     * Insertion order is kept, so the snapshot's ordered players and a submitted player list
     * follow the order the players were clicked.
     */
    private final LinkedHashSet<UUID> selectedPlayers = new LinkedHashSet<>();
    /**
     * chooseRole removes any earlier guess for the same player before adding, so this holds one
     * guess per player.
     */
    private final List<PlayerRoleGuess> guesses = new ArrayList<>();
    /**
     * Player whose role is being picked in the open role picker; stays null for plain ROLE inputs,
     * which need no player.
     */
    private UUID rolePlayer;
    private boolean rolePickerOpen;
    private boolean directionPickerOpen;
    private ChoiceRequirement choiceRequirement = ChoiceRequirement.REQUIRED;
    /**
     * Set when activation found a stored selection or a pass, which lets clearAvailable offer
     * clearing even with an empty draft.
     */
    private boolean existingDecision;
    /**
     * True when the ability was already passed at activation; a second pass then clears the
     * decision, and reconcile does not treat the PASSED state as a reason to reset.
     */
    private boolean passed;
    /**
     * Last selection the server reported for the ability, reloaded into the draft when an ability
     * action is rejected.
     */
    private AbilityTargetData confirmedTarget;
    /**
     * Set only for the ability id "po_kill"; it raises the minimum selection in canSubmit to one
     * and enables charge().
     */
    private boolean poAttack;
    /**
     * Non-null while an action awaits the server's answer; nearly every mutator returns early
     * while it is set.
     */
    private PendingOperation pendingOperation;
    /**
     * Countdown for the automatic submit; zero means no countdown is running.
     */
    private int autoConfirmTicks;
    /**
     * Latest view passed to reconcile; while it is null, playerAllowed accepts every player.
     */
    private PlayerGameView view;

    /**
     * Uses the network sink; the package-private constructor takes any sink and rejects null.
     */
    public DiagramInteractionController() {
        this(NetworkClientActionSink.INSTANCE);
    }

    DiagramInteractionController(ClientActionSink actions) {
        this.actions = Objects.requireNonNull(actions);
    }

    /**
     * Ignored while a submission is pending; otherwise the local selection is dropped before the
     * request goes out.
     */
    public void callEarlyEnd() {
        if (pendingSubmission()) return;
        reset();
        actions.callEarlyEnd();
    }

    public boolean active() {
        return source != null;
    }

    public UUID activeAbilityId() {
        return source instanceof InteractionSource.Ability ability
                ? ability.abilityInstance() : null;
    }

    public UUID activePromptId() {
        return source instanceof InteractionSource.Prompt prompt
                ? prompt.promptId() : null;
    }

    boolean optional() {
        return choiceRequirement == ChoiceRequirement.OPTIONAL;
    }

    /**
     * Clearing is offered when a decision existed at activation or the draft has entries, and
     * never while a submission is pending.
     */
    boolean clearAvailable() {
        return !pendingSubmission() && (existingDecision || selectedCount() > 0);
    }

    public boolean rolePickerOpen() {
        return rolePickerOpen;
    }

    public boolean directionPickerOpen() {
        return directionPickerOpen;
    }

    public UUID rolePlayer() {
        return rolePlayer;
    }

    public TargetSpec targetSpec() {
        return targetSpec;
    }

    public boolean pendingSubmission() {
        return pendingOperation != null;
    }

    /**
     * True only for list inputs whose maximum is exactly two; such lists start the auto-confirm
     * countdown once they hold two entries.
     */
    public boolean automaticallySubmitsCompleteList() {
        return targetSpec != null
                && (targetSpec.kind() == TargetInputKind.PLAYER_LIST
                || targetSpec.kind() == TargetInputKind.GUESS_LIST)
                && targetSpec.maximumPlayers() == 2;
    }

    /**
     * Guess lists count guesses and every other kind counts selected players, so canSubmit applies
     * the same bounds to both.
     */
    public int selectedCount() {
        return targetSpec != null && targetSpec.kind() == TargetInputKind.GUESS_LIST
                ? guesses.size()
                : selectedPlayers.size();
    }

    /**
     * The lower bound is the spec minimum, raised to one when poAttack is set: with minimum 0 and
     * maximum 1, a poAttack draft needs exactly one entry. Every selected or guessed player must
     * still pass eligibility and every guessed role must be allowed.
     */
    public boolean canSubmit() {
        var count = selectedCount();
        return targetSpec != null && count >= Math.max(poAttack ? 1 : 0, targetSpec.minimumPlayers())
                && count <= targetSpec.maximumPlayers()
                && selectedPlayers.stream().allMatch(this::playerAllowed)
                && guesses.stream().allMatch(guess -> playerAllowed(guess.player()) && roleAllowed(guess.roleId()));
    }

    public boolean hasGuess(UUID id) {
        return guesses.stream().anyMatch(guess -> guess.player().equals(id));
    }

    /**
     * Returns the role of the first guess for that player, or null when the player has none.
     */
    public String guessedRole(UUID id) {
        return guesses.stream()
                .filter(guess -> guess.player().equals(id))
                .map(PlayerRoleGuess::roleId)
                .findFirst()
                .orElse(null);
    }

    /**
     * Onboarding is told only when a guess was actually removed; an open role picker for this
     * player is closed as well.
     */
    public void removeGuess(UUID id) {
        if (pendingSubmission()) return;
        if (guesses.removeIf(guess -> guess.player().equals(id)))
            ClientOnboarding.selectorChanged(
                    activeAbilityId(), true, automaticallySubmitsCompleteList());
        if (id.equals(rolePlayer)) {
            rolePlayer = null;
            rolePickerOpen = false;
        }
    }

    /**
     * Players picked directly and players with guesses are merged in insertion order, then copied
     * so later draft edits do not change the snapshot.
     */
    public DiagramInteractionSnapshot snapshot() {
        if (!active()) return DiagramInteractionSnapshot.inactive();
        var players = new LinkedHashSet<>(selectedPlayers);
        guesses.stream().map(PlayerRoleGuess::player).forEach(players::add);
        var pending = pendingTarget();
        // While a submission is in flight, show the submitted players instead of the draft.
        if (pending != null) {
            players.clear();
            var pendingData = AbilityTargetData.from(pending);
            players.addAll(pendingData.players());
            pendingData.guesses().stream().map(PlayerRoleGuess::player).forEach(players::add);
        }
        // Both the set and the ordered list are built from the same ordered collection.
        return new DiagramInteractionSnapshot(true, source instanceof InteractionSource.Nomination,
                pendingSubmission(), targetSpec, Set.copyOf(players), rolePlayer, presentationId,
                List.copyOf(players), abilityId);
    }

    /**
     * Using the already active list ability again submits its draft, which submitDraft still
     * checks with canSubmit; any other use activates the ability afresh and drops the earlier
     * draft.
     */
    public void useAbility(AbilityView ability) {
        if (pendingSubmission()) return;
        if (ability.instanceId().equals(activeAbilityId()) && targetSpec != null
                && (targetSpec.kind() == TargetInputKind.PLAYER_LIST
                || targetSpec.kind() == TargetInputKind.GUESS_LIST)) submitDraft();
        else activate(ability);
    }

    public void activate(AbilityView ability) {
        activate(ability, true);
    }

    /**
     * Starts from reset state, so nothing from an earlier interaction survives. A stored selection
     * is loaded into the draft and takes precedence over a PASSED state; with immediateInput,
     * inputs that need no click start at once.
     */
    public void activate(AbilityView ability, boolean immediateInput) {
        reset();
        source = new InteractionSource.Ability(ability.instanceId());
        presentationId = ability.presentationId();
        abilityId = ability.id();
        targetSpec = ability.targetSpec();
        poAttack = "po_kill".equals(ability.id());
        choiceRequirement = ability.choiceRequirement();
        confirmedTarget = ability.selectedTarget();
        if (ability.selectedTarget() != null) {
            existingDecision = true;
            loadExisting(ability.selectedTarget());
        } else if (ability.nightDecisionState() == NightDecisionState.PASSED) {
            existingDecision = true;
            passed = true;
        }
        if (immediateInput) beginImmediateInputIfNeeded();
    }

    public void activate(PendingPromptView prompt) {
        activate(prompt, true);
    }

    /**
     * Prompts carry no stored decision, so existingDecision and passed stay false after the reset.
     */
    public void activate(PendingPromptView prompt, boolean immediateInput) {
        reset();
        source = new InteractionSource.Prompt(prompt.promptId());
        presentationId = prompt.presentationId();
        abilityId = prompt.abilityId();
        targetSpec = prompt.targetSpec();
        choiceRequirement = prompt.choiceRequirement();
        if (immediateInput) beginImmediateInputIfNeeded();
    }

    /**
     * Nominations start no immediate input and require a non-null spec.
     */
    public void activateNomination(TargetSpec spec) {
        reset();
        source = new InteractionSource.Nomination();
        presentationId = "nomination_candidate";
        targetSpec = Objects.requireNonNull(spec);
    }

    /**
     * Ignored with no target spec or while a submission is pending. A click that removes an entry
     * skips the eligibility check, so a player who became ineligible can still be deselected.
     */
    void clickPlayer(UUID playerId) {
        if (!active() || targetSpec == null || pendingSubmission()) return;
        var removing = (targetSpec.kind() == TargetInputKind.PLAYER_LIST
                && selectedPlayers.contains(playerId))
                || (targetSpec.kind() == TargetInputKind.GUESS_LIST && hasGuess(playerId));
        if (!removing && !playerAllowed(playerId)) return;
        // Any accepted click stops a running countdown; startAutoConfirmIfComplete may start it
        // again.
        autoConfirmTicks = 0;
        switch (targetSpec.kind()) {
            case PLAYER -> submit(new AbilityTarget.PlayerTarget(playerId));
            case PLAYER_LIST -> {
                // Toggles the player: removes it if present, otherwise adds it only below the
                // maximum. With maximum 2 and two players selected, a third click changes nothing.
                var changed = selectedPlayers.remove(playerId)
                        || (selectedPlayers.size() < targetSpec.maximumPlayers()
                        && selectedPlayers.add(playerId));
                if (changed) ClientOnboarding.selectorChanged(
                        activeAbilityId(), false, automaticallySubmitsCompleteList());
                startAutoConfirmIfComplete();
            }
            // Only opens the role picker; chooseRole sends the guess.
            case PLAYER_ROLE_GUESS -> {
                rolePlayer = playerId;
                rolePickerOpen = true;
            }
            // A direction target holds exactly one player, replaced on each click, which
            // chooseDirection requires.
            case PLAYER_DIRECTION -> {
                selectedPlayers.clear();
                selectedPlayers.add(playerId);
                directionPickerOpen = true;
            }
            case ROLE -> rolePickerOpen = true;
            case GUESS_LIST -> {
                // Clicking a player who already has a guess removes that guess.
                if (hasGuess(playerId)) {
                    removeGuess(playerId);
                    return;
                }
                // A new guess is refused at the maximum before the picker opens.
                if (guesses.size() >= targetSpec.maximumPlayers()) return;
                rolePlayer = playerId;
                rolePickerOpen = true;
            }
            default -> {
            }
        }
    }

    /**
     * The role must be allowed before anything else; ROLE inputs submit at once without a player.
     */
    public void chooseRole(String roleId) {
        if (!rolePickerOpen || pendingSubmission() || !roleAllowed(roleId)) return;
        if (targetSpec.kind() == TargetInputKind.ROLE) {
            submit(new AbilityTarget.RoleTarget(roleId));
            return;
        }
        // The player is checked again because eligibility may have changed between the click and
        // the role choice.
        if (rolePlayer == null || !playerAllowed(rolePlayer)) return;
        if (targetSpec.kind() == TargetInputKind.PLAYER_ROLE_GUESS) {
            submit(new AbilityTarget.PlayerRoleGuessTarget(rolePlayer, roleId));
            return;
        }
        if (targetSpec.kind() != TargetInputKind.GUESS_LIST) return;
        // The maximum counts players, so replacing an existing guess is still allowed at the
        // limit.
        if (!hasGuess(rolePlayer) && guesses.size() >= targetSpec.maximumPlayers()) return;
        // Removing before adding keeps one guess per player; a replaced guess moves to the end of
        // the list.
        guesses.removeIf(guess -> guess.player().equals(rolePlayer));
        guesses.add(new PlayerRoleGuess(rolePlayer, roleId));
        ClientOnboarding.selectorChanged(
                activeAbilityId(), true, automaticallySubmitsCompleteList());
        rolePlayer = null;
        rolePickerOpen = false;
        startAutoConfirmIfComplete();
    }

    /**
     * Submits when the counter steps from 1 to 0, so a start value of 100 gives a 100-tick delay;
     * submitDraft checks canSubmit again, so a draft that became invalid is not sent.
     */
    public void tick() {
        if (autoConfirmTicks > 0 && --autoConfirmTicks == 0) submitDraft();
    }

    // A complete two-entry list is submitted automatically after a short delay.
    private void startAutoConfirmIfComplete() {
        // Reaching exactly two entries with a maximum of two means the list is full.
        if (automaticallySubmitsCompleteList() && selectedCount() == 2) autoConfirmTicks = 100;
    }

    /**
     * Needs the picker opened by a click on a direction input, with only that clicked player
     * selected.
     */
    public void chooseDirection(SeatDirection direction) {
        if (!directionPickerOpen || selectedPlayers.size() != 1 || pendingSubmission()) return;
        submit(new AbilityTarget.PlayerDirectionTarget(selectedPlayers.iterator().next(), direction));
    }

    /**
     * Only list kinds build a target here; other kinds are sent from clicks or pickers, so null
     * sends nothing.
     */
    public void submitDraft() {
        if (targetSpec == null || !canSubmit() || pendingSubmission()) return;
        AbilityTarget target = switch (targetSpec.kind()) {
            // Copying fixes the order and separates the sent list from later draft edits.
            case PLAYER_LIST -> new AbilityTarget.PlayerListTarget(List.copyOf(selectedPlayers));
            case GUESS_LIST -> new AbilityTarget.GuessListTarget(List.copyOf(guesses));
            default -> null;
        };
        if (target != null) submit(target);
    }

    /**
     * Passing an ability that was already passed at activation clears its decision instead.
     * Prompts are skipped; a nomination has no pass, so nothing is sent and the draft stays.
     */
    public void pass() {
        if (pendingSubmission()) return;
        if (source instanceof InteractionSource.Ability ability) {
            if (passed) {
                clear();
                return;
            }
            actions.passAbility(ability.abilityInstance());
            pendingOperation = new PendingOperation.Pass();
        } else if (source instanceof InteractionSource.Prompt prompt) {
            actions.skipPrompt(prompt.promptId());
            pendingOperation = new PendingOperation.Pass();
        }
        // The draft is wiped only when a pass was actually sent.
        if (pendingOperation instanceof PendingOperation.Pass) {
            selectedPlayers.clear();
            guesses.clear();
            rolePlayer = null;
            rolePickerOpen = false;
            directionPickerOpen = false;
        }
    }

    /**
     * Allowed only for poAttack with a list spec of minimum 0 and maximum 1. It sends an empty
     * list through submit, which does not consult canSubmit, whereas canSubmit would demand one
     * entry under poAttack.
     */
    public void charge() {
        if (!poAttack || targetSpec == null
                || targetSpec.kind() != TargetInputKind.PLAYER_LIST
                || targetSpec.minimumPlayers() != 0
                || targetSpec.maximumPlayers() != 1
                || pendingSubmission()) return;
        selectedPlayers.clear();
        submit(new AbilityTarget.PlayerListTarget(List.of()));
    }

    /**
     * Only abilities hold a server-side decision to clear; the draft stays until reconcile sees
     * the cleared state.
     */
    public void clear() {
        if (pendingSubmission()) return;
        if (!(source instanceof InteractionSource.Ability ability)) return;
        actions.clearDecision(ability.abilityInstance());
        pendingOperation = new PendingOperation.Clear();
    }

    /**
     * Ignored while a submission is pending, so the server's answer can still be matched to it.
     */
    public void cancel() {
        if (!pendingSubmission()) reset();
    }

    /**
     * The view is stored first so every later eligibility check uses it. For an ability, the spec
     * is refreshed and the draft pruned, then the code checks whether the server now shows the
     * pending operation; reset ends the interaction.
     */
    public void reconcile(PlayerGameView view) {
        this.view = view;
        if (source instanceof InteractionSource.Ability activeAbility) {
            var ability = view.abilities().stream()
                    .filter(value -> value.instanceId().equals(activeAbility.abilityInstance()))
                    .findFirst().orElse(null);
            // A missing or locked ability ends the interaction.
            if (ability == null || ability.selectionLocked()) {
                reset();
                return;
            }
            targetSpec = ability.targetSpec();
            choiceRequirement = ability.choiceRequirement();
            // Does nothing while an operation is pending.
            reconcileTargets();
            confirmedTarget = ability.selectedTarget();
            // A pass is finished once the server shows PASSED or the ability is no longer
            // available.
            if (pendingOperation instanceof PendingOperation.Pass) {
                if (ability.nightDecisionState() == NightDecisionState.PASSED
                        || !ability.availableNow()) reset();
                return;
            }
            if (pendingOperation instanceof PendingOperation.Clear) {
                // A clear is finished once there is no selected target and the state is neither
                // SELECTED nor PASSED.
                var cleared = ability.selectedTarget() == null
                        && ability.nightDecisionState() != NightDecisionState.SELECTED
                        && ability.nightDecisionState() != NightDecisionState.PASSED;
                if (cleared) reset();
                return;
            }
            // A pass made elsewhere ends an interaction that was not started from a passed state.
            if (!passed && ability.nightDecisionState() == NightDecisionState.PASSED) {
                reset();
                return;
            }
            var target = pendingTarget();
            if (target != null) {
                // A pending target is finished when the server's selected target equals it in data
                // form, or when the ability becomes unavailable; with nothing pending,
                // unavailability alone ends it.
                if (AbilityTargetData.from(target).equals(ability.selectedTarget()) || !ability.availableNow())
                    reset();
            } else if (!ability.availableNow()) reset();
            return;
        }
        if (source instanceof InteractionSource.Prompt activePrompt) {
            var prompt = view.prompts().stream()
                    .filter(value -> value.promptId().equals(activePrompt.promptId()))
                    .findFirst().orElse(null);
            // A pending prompt answer is ended here only when the prompt is gone or can no longer
            // be answered.
            if (prompt == null || !prompt.canAnswer()) {
                reset();
                return;
            }
            targetSpec = prompt.targetSpec();
            choiceRequirement = prompt.choiceRequirement();
            reconcileTargets();
            return;
        }
        if (source instanceof InteractionSource.Nomination) {
            // While a nomination is pending, the interaction stays even if the server marks
            // nominations unavailable.
            if (!pendingSubmission() && !view.nomination().available()) {
                reset();
                return;
            }
            targetSpec = view.nomination().targetSpec();
            reconcileTargets();
        }
        // Only nominations reach here; a pending nomination is finished when its player is the
        // current nominee or the meeting has left DISCUSSION.
        var target = pendingTarget();
        if (source instanceof InteractionSource.Nomination
                && target instanceof AbilityTarget.PlayerTarget player
                && (player.playerId().equals(view.meeting().currentNominee())
                || view.meeting().state() != MeetingState.DISCUSSION))
            reset();
    }

    /**
     * Only the action name matching the current pending operation rolls it back; for example, a
     * pending ability pass ignores a rejected "select_ability".
     */
    public void actionRejected(String action) {
        if (pendingOperation == null) return;
        var applies = switch (source) {
            case InteractionSource.Ability ignored -> switch (pendingOperation) {
                case PendingOperation.Target ignoredTarget -> "select_ability".equals(action);
                case PendingOperation.Pass ignoredPass -> "pass_ability".equals(action);
                case PendingOperation.Clear ignoredClear -> "clear_ability_decision".equals(action);
            };
            case InteractionSource.Prompt ignored -> "answer_prompt".equals(action);
            case InteractionSource.Nomination ignored ->
                    pendingOperation instanceof PendingOperation.Target && "nominate".equals(action);
            case null -> false;
        };
        if (!applies) return;
        // Abilities return to the server's last confirmed selection; prompts and nominations get
        // the rejected target back for editing.
        if (source instanceof InteractionSource.Ability) {
            selectedPlayers.clear();
            guesses.clear();
            rolePlayer = null;
            rolePickerOpen = false;
            directionPickerOpen = false;
            if (confirmedTarget != null) loadExisting(confirmedTarget);
        } else if (pendingOperation instanceof PendingOperation.Target target)
            restoreRejectedTarget(target.target());
        // Cleared last so editing is possible again.
        pendingOperation = null;
    }

    /**
     * NONE inputs submit at once and ROLE inputs open the picker. For "councillor_veto" with a
     * PLAYER spec, the only board occupant is targeted when exactly one exists, which needs a view
     * from an earlier reconcile.
     */
    private void beginImmediateInputIfNeeded() {
        if (targetSpec == null) return;
        if (targetSpec.kind() == TargetInputKind.NONE) submit(new AbilityTarget.NoTarget());
        else if (targetSpec.kind() == TargetInputKind.ROLE) rolePickerOpen = true;
        else if ("councillor_veto".equals(abilityId)
                && targetSpec.kind() == TargetInputKind.PLAYER
                && view != null && view.meeting().boardOccupants().size() == 1)
            submit(new AbilityTarget.PlayerTarget(view.meeting().boardOccupants().getFirst()));
    }

    /**
     * Every send goes through here; targets with an ineligible player or a disallowed role are
     * dropped without sending.
     */
    private void submit(AbilityTarget target) {
        if (pendingSubmission()) return;
        if (!target.explicitPlayers().stream().allMatch(this::playerAllowed)) return;
        if (target instanceof AbilityTarget.RoleTarget role && !roleAllowed(role.roleId())) return;
        if (target instanceof AbilityTarget.PlayerRoleGuessTarget guess
                && !roleAllowed(guess.roleId())) return;
        if (target instanceof AbilityTarget.GuessListTarget list
                && !list.guesses().stream().allMatch(guess -> roleAllowed(guess.roleId()))) return;
        // The countdown stops before sending, so tick cannot submit a second time.
        autoConfirmTicks = 0;
        switch (source) {
            case null -> {
                return;
            }
            case InteractionSource.Ability ability -> actions.selectAbility(ability.abilityInstance(), target);
            case InteractionSource.Prompt prompt -> actions.answerPrompt(prompt.promptId(), target);
            case InteractionSource.Nomination ignored -> {
                if (target instanceof AbilityTarget.PlayerTarget player)
                    actions.nominate(player.playerId());
            }
        }
        // Recorded after the sink call; the pickers close, but the draft lists are left as they
        // are.
        pendingOperation = new PendingOperation.Target(target);
        rolePlayer = null;
        rolePickerOpen = false;
        directionPickerOpen = false;
    }

    /**
     * Eligibility comes from ClientTargetEligibility, given a fresh snapshot of the current draft,
     * so the answer can depend on what is already selected. Ids absent from the view are refused;
     * with no view yet, every id passes.
     */
    private boolean playerAllowed(UUID playerId) {
        if (view == null) return true;
        return view.players().stream()
                .filter(player -> player.id().equals(playerId))
                .findFirst()
                .map(player -> ClientTargetEligibility.evaluate(view, snapshot(), player).selectable())
                .orElse(false);
    }

    /**
     * A null role is never allowed; a null allowed list permits any role.
     */
    private boolean roleAllowed(String roleId) {
        return roleId != null && (targetSpec.allowedRoleIds() == null
                || targetSpec.allowedRoleIds().contains(roleId));
    }

    /**
     * Drops entries that fail eligibility, skipped while pending so submitted data is kept. Any
     * drop, or a draft that can no longer be submitted, stops the countdown.
     */
    private void reconcileTargets() {
        if (pendingSubmission()) return;
        var changed = selectedPlayers.removeIf(player -> !playerAllowed(player));
        changed |= guesses.removeIf(guess -> !playerAllowed(guess.player())
                || !roleAllowed(guess.roleId()));
        if (rolePlayer != null && !playerAllowed(rolePlayer)) {
            rolePlayer = null;
            rolePickerOpen = false;
            changed = true;
        }
        // The direction picker needs a selected player.
        if (selectedPlayers.isEmpty()) directionPickerOpen = false;
        if (changed || !canSubmit()) autoConfirmTicks = 0;
    }

    /**
     * Adds to the draft without clearing it, so callers first empty it: activate through reset,
     * actionRejected by clearing. A single player-role guess becomes a one-entry guess.
     */
    private void loadExisting(AbilityTargetData selected) {
        switch (selected.kind()) {
            case PLAYER, PLAYER_LIST -> selectedPlayers.addAll(selected.players());
            case PLAYER_ROLE_GUESS -> {
                if (!selected.players().isEmpty() && selected.roleId() != null)
                    guesses.add(new PlayerRoleGuess(selected.players().getFirst(), selected.roleId()));
            }
            case PLAYER_DIRECTION -> selectedPlayers.addAll(selected.players());
            case GUESS_LIST -> guesses.addAll(selected.guesses());
            default -> {
            }
        }
    }

    /**
     * Returns to the inactive state; every field except the sink and the view is cleared.
     */
    private void reset() {
        source = null;
        targetSpec = null;
        presentationId = null;
        abilityId = null;
        selectedPlayers.clear();
        guesses.clear();
        rolePlayer = null;
        rolePickerOpen = false;
        directionPickerOpen = false;
        existingDecision = false;
        passed = false;
        confirmedTarget = null;
        pendingOperation = null;
        poAttack = false;
        autoConfirmTicks = 0;
    }

    /**
     * Null when nothing is pending or the pending operation is a pass or clear.
     */
    private AbilityTarget pendingTarget() {
        return pendingOperation instanceof PendingOperation.Target target
                ? target.target() : null;
    }

    /**
     * Rebuilds the draft from a rejected target and reopens the picker that produced it: direction
     * targets reopen the direction picker, role and player-role guesses reopen the role picker.
     */
    private void restoreRejectedTarget(AbilityTarget target) {
        if (target instanceof AbilityTarget.PlayerTarget player)
            selectedPlayers.add(player.playerId());
        else if (target instanceof AbilityTarget.PlayerDirectionTarget choice) {
            selectedPlayers.add(choice.playerId());
            directionPickerOpen = true;
        } else if (target instanceof AbilityTarget.RoleTarget) rolePickerOpen = true;
        else if (target instanceof AbilityTarget.PlayerListTarget players)
            selectedPlayers.addAll(players.players());
        else if (target instanceof AbilityTarget.PlayerRoleGuessTarget guess) {
            guesses.removeIf(value -> value.player().equals(guess.player()));
            guesses.add(new PlayerRoleGuess(guess.player(), guess.roleId()));
            rolePlayer = guess.player();
            rolePickerOpen = true;
        } else if (target instanceof AbilityTarget.GuessListTarget list) {
            guesses.clear();
            guesses.addAll(list.guesses());
        }
    }

    /**
     * Sealed, so the switch in actionRejected covers every kind without a default.
     */
    private sealed interface PendingOperation {
        record Target(AbilityTarget target)
                implements PendingOperation {
        }

        record Pass() implements PendingOperation {
        }

        record Clear() implements PendingOperation {
        }
    }
}
