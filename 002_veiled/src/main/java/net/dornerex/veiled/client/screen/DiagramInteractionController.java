/*
 * Holds the client's draft target choice for one interaction source at a time: an ability, a
 * prompt or a nomination. An activate method resets the state and loads a TargetSpec. Clicks and
 * picker choices then either grow a draft or submit at once through ClientActionSink. Each send
 * records a PendingOperation that blocks further input. Once one is pending, only reconcile, which
 * runs on each new PlayerGameView, or actionRejected ends it: reconcile resets or clears the state
 * once the server reflects the result, and actionRejected restores a draft. Renderers read the
 * state only through snapshot.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.PlayerRoleGuess;
import net.dornerex.veiled.game.ability.SeatDirection;
import net.dornerex.veiled.game.ability.TargetInputKind;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.action.NightDecisionState;
import net.dornerex.veiled.game.meeting.MeetingState;
import net.dornerex.veiled.network.view.AbilityTargetData;
import net.dornerex.veiled.network.view.AbilityView;
import net.dornerex.veiled.network.view.PendingPromptView;
import net.dornerex.veiled.network.view.PlayerGameView;

final class DiagramInteractionController {
    private final ClientActionSink actions;
    /**
     * A null value means no interaction is active; every input method checks for this.
     */
    private InteractionSource source;
    private TargetSpec targetSpec;
    private String presentationId;
    /**
     * Keeps insertion order, so a submitted PlayerListTarget lists players in the order they were
     * clicked.
     */
    private final LinkedHashSet<UUID> selectedPlayers = new LinkedHashSet<>();
    /**
     * Holds at most one guess per player; chooseRole replaces an older guess for the same player.
     */
    private final List<PlayerRoleGuess> guesses = new ArrayList<>();
    private UUID rolePlayer;
    private boolean rolePickerOpen;
    private boolean directionPickerOpen;
    private ChoiceRequirement choiceRequirement = ChoiceRequirement.REQUIRED;
    private boolean existingDecision;
    private boolean passed;
    /**
     * The last selection the server reported. After a rejected ability action, the draft is
     * rebuilt from it.
     */
    private AbilityTargetData confirmedTarget;
    /**
     * True only for the ability with id "po_kill". It raises the submit minimum to one and enables
     * charge.
     */
    private boolean poAttack;
    /**
     * While this is non-null, every input method returns early, which keeps a second request from
     * being sent before the first is resolved.
     */
    private PendingOperation pendingOperation;

    DiagramInteractionController() {
        this(NetworkClientActionSink.INSTANCE);
    }

    DiagramInteractionController(ClientActionSink actions) {
        this.actions = Objects.requireNonNull(actions);
    }

    void callEarlyEnd() {
        if (pendingSubmission()) {
            return;
        }
        // Local state is dropped before sending, so nothing stays pending for the early-end
        // request.
        reset();
        actions.callEarlyEnd();
    }

    boolean active() {
        return source != null;
    }

    UUID activeAbilityId() {
        return source instanceof InteractionSource.Ability ability ? ability.abilityInstance() : null;
    }

    UUID activePromptId() {
        return source instanceof InteractionSource.Prompt prompt ? prompt.promptId() : null;
    }

    boolean optional() {
        return choiceRequirement == ChoiceRequirement.OPTIONAL;
    }

    boolean clearAvailable() {
        // Offered when the server holds a decision or a passed state, or when a local draft
        // exists.
        return !pendingSubmission()
                && (existingDecision || selectedCount() > 0);
    }

    boolean rolePickerOpen() {
        return rolePickerOpen;
    }

    boolean directionPickerOpen() {
        return directionPickerOpen;
    }

    UUID rolePlayer() {
        return rolePlayer;
    }

    TargetSpec targetSpec() {
        return targetSpec;
    }

    boolean pendingSubmission() {
        return pendingOperation != null;
    }

    int selectedCount() {
        // Guess lists count guesses; every other kind counts selected players.
        return targetSpec != null
                && targetSpec.kind() == TargetInputKind.GUESS_LIST
                ? guesses.size()
                : selectedPlayers.size();
    }

    boolean canSubmit() {
        int count = selectedCount();
        // For example, a poAttack ability with minimum 0 and maximum 1 needs exactly one player,
        // while without poAttack an empty selection would pass.
        return targetSpec != null
                && count >= Math.max(poAttack ? 1 : 0, targetSpec.minimumPlayers())
                && count <= targetSpec.maximumPlayers();
    }

    boolean hasGuess(UUID id) {
        return guesses.stream().anyMatch(guess -> guess.player().equals(id));
    }

    String guessedRole(UUID id) {
        return guesses.stream()
                .filter(guess -> guess.player().equals(id))
                .map(PlayerRoleGuess::roleId)
                .findFirst()
                .orElse(null);
    }

    void removeGuess(UUID id) {
        if (pendingSubmission()) {
            return;
        }
        guesses.removeIf(guess -> guess.player().equals(id));
        // If the role picker was open for this player, it is closed, so a role chosen later cannot
        // attach to a removed guess.
        if (id.equals(rolePlayer)) {
            rolePlayer = null;
            rolePickerOpen = false;
        }
    }

    DiagramInteractionSnapshot snapshot() {
        if (!active()) {
            return DiagramInteractionSnapshot.inactive();
        }
        // Guess players are merged into the selection so that the diagram highlights them too.
        LinkedHashSet<UUID> players = new LinkedHashSet<>(selectedPlayers);
        guesses.stream().map(PlayerRoleGuess::player).forEach(players::add);
        AbilityTarget pending = pendingTarget();
        // While a target is pending, the highlighted players come from what was sent, not from the
        // draft.
        if (pending != null) {
            players.clear();
            AbilityTargetData pendingData = AbilityTargetData.from(pending);
            players.addAll(pendingData.players());
            pendingData.guesses().stream().map(PlayerRoleGuess::player).forEach(players::add);
        }
        return new DiagramInteractionSnapshot(
                true,
                source instanceof InteractionSource.Nomination,
                pendingSubmission(),
                targetSpec,
                Set.copyOf(players),
                rolePlayer,
                presentationId);
    }

    void useAbility(AbilityView ability) {
        if (pendingSubmission()) {
            return;
        }
        // A second use of the same active list ability sends its draft; anything else reactivates,
        // which discards the draft.
        if (ability.instanceId().equals(activeAbilityId())
                && targetSpec != null
                && (targetSpec.kind() == TargetInputKind.PLAYER_LIST
                        || targetSpec.kind() == TargetInputKind.GUESS_LIST)) {
            submitDraft();
        } else {
            activate(ability);
        }
    }

    void activate(AbilityView ability) {
        activate(ability, true);
    }

    void activate(AbilityView ability, boolean immediateInput) {
        // The reset keeps picks and pending state from a previous source out of the new one.
        reset();
        source = new InteractionSource.Ability(ability.instanceId());
        presentationId = ability.presentationId();
        targetSpec = ability.targetSpec();
        poAttack = "po_kill".equals(ability.id());
        choiceRequirement = ability.choiceRequirement();
        confirmedTarget = ability.selectedTarget();
        // A server-side selection is copied into the draft so it can be edited; a server-side pass
        // is only flagged, so pass then toggles it off.
        if (ability.selectedTarget() != null) {
            existingDecision = true;
            loadExisting(ability.selectedTarget());
        } else if (ability.nightDecisionState() == NightDecisionState.PASSED) {
            existingDecision = true;
            passed = true;
        }
        // Callers pass false to open the ability without sending a NoTarget or opening the role
        // picker yet.
        if (immediateInput) {
            beginImmediateInputIfNeeded();
        }
    }

    void activate(PendingPromptView prompt) {
        activate(prompt, true);
    }

    void activate(PendingPromptView prompt, boolean immediateInput) {
        reset();
        source = new InteractionSource.Prompt(prompt.promptId());
        presentationId = prompt.presentationId();
        targetSpec = prompt.targetSpec();
        choiceRequirement = prompt.choiceRequirement();
        if (immediateInput) {
            beginImmediateInputIfNeeded();
        }
    }

    /**
     * A nomination never starts immediate input and has no existing decision, so it stays idle
     * until a player is clicked.
     */
    void activateNomination(TargetSpec spec) {
        reset();
        source = new InteractionSource.Nomination();
        presentationId = "nomination_candidate";
        targetSpec = Objects.requireNonNull(spec);
    }

    void clickPlayer(UUID playerId) {
        if (!active() || targetSpec == null || pendingSubmission()) {
            return;
        }
        switch (targetSpec.kind()) {
            // A single-player spec submits on the first click.
            case PLAYER -> submit(new AbilityTarget.PlayerTarget(playerId));
            case PLAYER_LIST -> {
                // A click toggles the player; adding happens only below the maximum. With a
                // maximum of 2 and two players selected, a third player's click is ignored, while
                // clicking a selected player removes them.
                if (!selectedPlayers.remove(playerId)
                        && selectedPlayers.size() < targetSpec.maximumPlayers()) {
                    selectedPlayers.add(playerId);
                }
            }
            case PLAYER_ROLE_GUESS -> {
                rolePlayer = playerId;
                rolePickerOpen = true;
            }
            // Exactly one player is kept, and the submit waits for chooseDirection.
            case PLAYER_DIRECTION -> {
                selectedPlayers.clear();
                selectedPlayers.add(playerId);
                directionPickerOpen = true;
            }
            case ROLE -> rolePickerOpen = true;
            case GUESS_LIST -> {
                // Clicking a player who already has a guess removes it. A new player is refused
                // once the list is full; otherwise the role picker opens for that player.
                if (hasGuess(playerId)) {
                    removeGuess(playerId);
                    return;
                }
                if (guesses.size() >= targetSpec.maximumPlayers()) {
                    return;
                }
                rolePlayer = playerId;
                rolePickerOpen = true;
            }
            default -> {
            }
        }
    }

    void chooseRole(String roleId) {
        if (!rolePickerOpen || pendingSubmission()) {
            return;
        }
        // A ROLE spec needs no player, so it submits before the rolePlayer check.
        if (targetSpec.kind() == TargetInputKind.ROLE) {
            submit(new AbilityTarget.RoleTarget(roleId));
            return;
        }
        if (rolePlayer == null) {
            return;
        }
        if (targetSpec.kind() == TargetInputKind.PLAYER_ROLE_GUESS) {
            submit(new AbilityTarget.PlayerRoleGuessTarget(rolePlayer, roleId));
            return;
        }
        if (targetSpec.kind() != TargetInputKind.GUESS_LIST) {
            return;
        }
        // Replacing an existing guess does not grow the list, so it is allowed even when the list
        // is at the maximum.
        if (!hasGuess(rolePlayer) && guesses.size() >= targetSpec.maximumPlayers()) {
            return;
        }
        guesses.removeIf(guess -> guess.player().equals(rolePlayer));
        guesses.add(new PlayerRoleGuess(rolePlayer, roleId));
        rolePlayer = null;
        rolePickerOpen = false;
    }

    void chooseDirection(SeatDirection direction) {
        // Direction targets need exactly the one player that the PLAYER_DIRECTION click stored.
        if (!directionPickerOpen || selectedPlayers.size() != 1 || pendingSubmission()) {
            return;
        }
        submit(new AbilityTarget.PlayerDirectionTarget(
                selectedPlayers.iterator().next(), direction));
    }

    void submitDraft() {
        if (targetSpec == null || !canSubmit() || pendingSubmission()) {
            return;
        }
        // Only list kinds build a target from the draft; other kinds submit from their own input
        // paths, so this call does nothing for them.
        AbilityTarget target = switch (targetSpec.kind()) {
            case PLAYER_LIST -> new AbilityTarget.PlayerListTarget(List.copyOf(selectedPlayers));
            case GUESS_LIST -> new AbilityTarget.GuessListTarget(List.copyOf(guesses));
            default -> null;
        };
        if (target != null) {
            submit(target);
        }
    }

    void pass() {
        if (pendingSubmission()) {
            return;
        }
        if (source instanceof InteractionSource.Ability ability) {
            // Passing an ability that is already passed sends a clear request instead, which works
            // as a toggle.
            if (passed) {
                clear();
                return;
            } else {
                actions.passAbility(ability.abilityInstance());
                pendingOperation = new PendingOperation.Pass();
            }
        } else if (source instanceof InteractionSource.Prompt prompt) {
            actions.skipPrompt(prompt.promptId());
            pendingOperation = new PendingOperation.Pass();
        }
        // The draft is dropped only when a pass was actually sent; a nomination source sends
        // nothing and keeps its draft.
        if (pendingOperation instanceof PendingOperation.Pass) {
            selectedPlayers.clear();
            guesses.clear();
            rolePlayer = null;
            rolePickerOpen = false;
            directionPickerOpen = false;
        }
    }

    void charge() {
        // Allowed only for a poAttack PLAYER_LIST spec with minimum 0 and maximum 1. It sends an
        // empty list, which canSubmit would refuse for poAttack.
        if (!poAttack
                || targetSpec == null
                || targetSpec.kind() != TargetInputKind.PLAYER_LIST
                || targetSpec.minimumPlayers() != 0
                || targetSpec.maximumPlayers() != 1
                || pendingSubmission()) {
            return;
        }
        selectedPlayers.clear();
        submit(new AbilityTarget.PlayerListTarget(List.of()));
    }

    void clear() {
        // Only abilities have a server-side decision to clear. The draft stays until reconcile
        // sees the clear take effect.
        if (pendingSubmission()
                || !(source instanceof InteractionSource.Ability ability)) {
            return;
        }
        actions.clearDecision(ability.abilityInstance());
        pendingOperation = new PendingOperation.Clear();
    }

    void cancel() {
        // Cancelling is ignored while a request is pending, so its result can still be matched.
        if (!pendingSubmission()) {
            reset();
        }
    }

    void reconcile(PlayerGameView view) {
        if (source instanceof InteractionSource.Ability activeAbility) {
            AbilityView ability = view.abilities().stream()
                    .filter(value -> value.instanceId().equals(activeAbility.abilityInstance()))
                    .findFirst()
                    .orElse(null);
            // A vanished or locked ability ends the interaction, whatever is pending.
            if (ability == null || ability.selectionLocked()) {
                reset();
                return;
            }
            // Refreshed on every view, so a later rejection restores the newest confirmed
            // selection.
            confirmedTarget = ability.selectedTarget();
            // A pending pass is done once the server shows PASSED or the ability is no longer
            // available; until then the controller keeps waiting.
            if (pendingOperation instanceof PendingOperation.Pass) {
                if (ability.nightDecisionState() == NightDecisionState.PASSED
                        || !ability.availableNow()) {
                    reset();
                }
                return;
            }
            if (pendingOperation instanceof PendingOperation.Clear) {
                // A clear counts as done only when no target remains and the state is neither
                // SELECTED nor PASSED. Until then this call returns and keeps waiting.
                boolean cleared = ability.selectedTarget() == null
                        && ability.nightDecisionState() != NightDecisionState.SELECTED
                        && ability.nightDecisionState() != NightDecisionState.PASSED;
                if (!cleared) {
                    return;
                }
                selectedPlayers.clear();
                guesses.clear();
                existingDecision = false;
                passed = false;
                rolePlayer = null;
                rolePickerOpen = false;
                directionPickerOpen = false;
                pendingOperation = null;
                if (!ability.availableNow()) {
                    reset();
                } else {
                    // For a NONE-kind spec this immediately sends a fresh NoTarget selection.
                    beginImmediateInputIfNeeded();
                }
                return;
            }
            // A pass that came from outside this controller ends the interaction.
            if (!passed && ability.nightDecisionState() == NightDecisionState.PASSED) {
                reset();
                return;
            }
            AbilityTarget target = pendingTarget();
            if (target != null) {
                // A pending target is settled when the server's selection equals it, compared as
                // AbilityTargetData.
                if (AbilityTargetData.from(target).equals(ability.selectedTarget())
                        || !ability.availableNow()) {
                    reset();
                }
            } else if (!ability.availableNow()) {
                reset();
            }
        } else if (source instanceof InteractionSource.Prompt activePrompt) {
            // A prompt that has vanished or can no longer be answered ends the interaction.
            boolean answerable = view.prompts().stream()
                    .anyMatch(prompt -> prompt.promptId().equals(activePrompt.promptId())
                            && prompt.canAnswer());
            if (!answerable) {
                reset();
            }
        } else {
            AbilityTarget target = pendingTarget();
            // A nomination ends when the nominee is the player that was sent or the meeting has
            // left DISCUSSION. Without a pending target it stays open.
            if (source instanceof InteractionSource.Nomination
                    && target instanceof AbilityTarget.PlayerTarget player
                    && (player.playerId().equals(view.meeting().currentNominee())
                    || view.meeting().state() != MeetingState.DISCUSSION)) {
                reset();
            }
        }
    }

    void actionRejected(String action) {
        if (pendingOperation == null) {
            return;
        }
        // A rejection applies only when its action name matches the current source and the kind of
        // pending operation; other rejections leave this state untouched.
        boolean applies = switch (source) {
            case null -> false;
            case InteractionSource.Ability ignored -> switch (pendingOperation) {
                case PendingOperation.Pass ignoredPass -> "pass_ability".equals(action);
                case PendingOperation.Clear ignoredClear -> "clear_ability_decision".equals(action);
                case PendingOperation.Target ignoredTarget -> "select_ability".equals(action);
            };
            case InteractionSource.Prompt ignored -> "answer_prompt".equals(action);
            case InteractionSource.Nomination ignored ->
                    pendingOperation instanceof PendingOperation.Target
                            && "nominate".equals(action);
        };
        if (!applies) {
            return;
        }
        // For abilities the draft falls back to the last confirmed selection instead of the
        // rejected one.
        if (source instanceof InteractionSource.Ability) {
            selectedPlayers.clear();
            guesses.clear();
            rolePlayer = null;
            rolePickerOpen = false;
            directionPickerOpen = false;
            if (confirmedTarget != null) {
                loadExisting(confirmedTarget);
            }
        } else if (pendingOperation instanceof PendingOperation.Target target) {
            // For prompts and nominations the rejected target goes back into the draft so it can
            // be adjusted and resent.
            restoreRejectedTarget(target.target());
        }
        // Clearing the pending operation re-enables input.
        pendingOperation = null;
    }

    private void beginImmediateInputIfNeeded() {
        if (targetSpec == null) {
            return;
        }
        // A NONE spec needs no input and submits at once; a ROLE spec opens its picker straight
        // away.
        if (targetSpec.kind() == TargetInputKind.NONE) {
            submit(new AbilityTarget.NoTarget());
        } else if (targetSpec.kind() == TargetInputKind.ROLE) {
            rolePickerOpen = true;
        }
    }

    private void submit(AbilityTarget target) {
        if (pendingSubmission()) {
            return;
        }
        switch (source) {
            // With no source, nothing is sent and no pending operation is recorded.
            case null -> {
                return;
            }
            case InteractionSource.Ability ability ->
                    actions.selectAbility(ability.abilityInstance(), target);
            case InteractionSource.Prompt prompt ->
                    actions.answerPrompt(prompt.promptId(), target);
            case InteractionSource.Nomination ignored -> {
                if (target instanceof AbilityTarget.PlayerTarget player) {
                    actions.nominate(player.playerId());
                }
            }
        }
        // Every sent target is recorded, and the pickers close so no input is taken while waiting.
        pendingOperation = new PendingOperation.Target(target);
        rolePlayer = null;
        rolePickerOpen = false;
        directionPickerOpen = false;
    }

    private void loadExisting(AbilityTargetData selected) {
        switch (selected.kind()) {
            case PLAYER, PLAYER_LIST -> selectedPlayers.addAll(selected.players());
            // A single player-role guess is loaded as a one-entry guess list, taken from the first
            // player.
            case PLAYER_ROLE_GUESS -> {
                if (!selected.players().isEmpty() && selected.roleId() != null) {
                    guesses.add(new PlayerRoleGuess(
                            selected.players().getFirst(), selected.roleId()));
                }
            }
            case PLAYER_DIRECTION -> selectedPlayers.addAll(selected.players());
            case GUESS_LIST -> guesses.addAll(selected.guesses());
            default -> {
            }
        }
    }

    /**
     * A sealed type, so the switch in actionRejected must cover all three cases.
     */
    private sealed interface PendingOperation
            permits PendingOperation.Target, PendingOperation.Pass, PendingOperation.Clear {
        record Target(AbilityTarget target) implements PendingOperation {}

        record Pass() implements PendingOperation {}

        record Clear() implements PendingOperation {}
    }

    /**
     * Returns the controller to inactive, dropping any pending operation as well.
     */
    private void reset() {
        source = null;
        targetSpec = null;
        presentationId = null;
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
    }

    private AbilityTarget pendingTarget() {
        return pendingOperation instanceof PendingOperation.Target target
                ? target.target()
                : null;
    }

    private void restoreRejectedTarget(AbilityTarget target) {
        if (target instanceof AbilityTarget.PlayerTarget player) {
            selectedPlayers.add(player.playerId());
        } else if (target instanceof AbilityTarget.PlayerDirectionTarget choice) {
            selectedPlayers.add(choice.playerId());
            directionPickerOpen = true;
        } else if (target instanceof AbilityTarget.RoleTarget) {
            rolePickerOpen = true;
        } else if (target instanceof AbilityTarget.PlayerListTarget players) {
            selectedPlayers.addAll(players.players());
        } else if (target instanceof AbilityTarget.PlayerRoleGuessTarget guess) {
            // The guess is put back in the list and the role picker reopens for the same player,
            // so a different role can be chosen.
            guesses.removeIf(value -> value.player().equals(guess.player()));
            guesses.add(new PlayerRoleGuess(guess.player(), guess.roleId()));
            rolePlayer = guess.player();
            rolePickerOpen = true;
        } else if (target instanceof AbilityTarget.GuessListTarget list) {
            guesses.clear();
            guesses.addAll(list.guesses());
        }
    }
}
