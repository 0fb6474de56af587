/*
 * Decides whether a player may use an ability right now, in three stages. The first stage runs
 * checks that need no target: night freeze, team and grant availability, uses left, the owner's
 * life state, the availability rule, the blocking status and the action window. The second checks
 * the chosen target against the ability's effective target spec. The third checks the player's
 * night lock and whether a single-use immediate night action was already used. validateUse throws
 * a GameRuleException with the first failing reason code, while manualSelectionAvailable runs the
 * target-free stages as a yes/no question.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindowRules;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.night.NightAdmissionState;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;

/// Validates active ability intents against current game and role-state policies.
public final class AbilityUseValidator {
    private final GameSession session;
    private final NightAdmissionState night;

    public AbilityUseValidator(GameSession session, NightAdmissionState night) {
        this.session = session;
        this.night = night;
    }

    /**
     * Reasons from before the target outrank INVALID_TARGET, so a frozen night reports
     * NIGHT_CHOICES_LOCKED even when the target is also wrong.
     */
    public void validateUse(GamePlayer player, AbilityInstance ability, AbilityTarget target, boolean editing) {
        String blocked = blockedBeforeTarget(player, ability, editing);
        if (blocked != null) throw new GameRuleException(blocked);
        AbilityDefinition definition = ability.definition();
        // The target spec comes from the definition with a context of session, player and
        // instance, so the same definition can accept different targets per owner.
        var targetSpec = definition.effectiveTargetSpec(new net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext(session, player, ability));
        if (!net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator.valid(session, player, ability, targetSpec, target)) {
            throw new GameRuleException("INVALID_TARGET");
        }
        blocked = blockedAfterTarget(player, ability);
        if (blocked != null) throw new GameRuleException(blocked);
    }

    /**
     * No target is checked here, so true means only that a selection may be offered, not that any
     * particular target will pass validateUse.
     */
    public boolean manualSelectionAvailable(GamePlayer player, AbilityInstance ability, boolean editing) {
        return ability.definition().actionWindow() != ActionWindow.NONE
                && blockedBeforeTarget(player, ability, editing) == null
                && blockedAfterTarget(player, ability) == null;
    }

    /**
     * Returns the first failing reason code, or null when every check passes; only the first is
     * reported, so the order of checks decides which code a player sees.
     */
    private String blockedBeforeTarget(GamePlayer player, AbilityInstance ability, boolean editing) {
        if (ability.definition().actionWindow() == ActionWindow.NIGHT && night.inputsFrozen()) {
            return "NIGHT_CHOICES_LOCKED";
        }
        // APPARENT abilities skip the team capability check but still face every later check.
        if (ability.nature() != AbilityNature.APPARENT && !RoleCapabilities.teamAllows(player, ability)) {
            return "ABILITY_UNAVAILABLE";
        }
        if (!session.selectedRoles().grantAvailable(ability)) return "ABILITY_UNAVAILABLE";
        if (net.dornerex.veiled.game.content.core.roles.state.HarbingerCommitments.replacedNightAttack(session, player, ability)) {
            return "ABILITY_NOT_AVAILABLE";
        }
        AbilityDefinition definition = ability.definition();
        // With editing set, an instance that has no uses left is not refused here.
        if (!editing && !ability.hasUses()) return "NO_USES_REMAINING";
        if (!lifePolicyAllows(player, definition.ownerLifePolicy())) return "ABILITY_LIFE_STATE_DISALLOWED";
        if (!definition.availabilityRule().available(
                new net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityContext(session, player, ability, null))) {
            return "ABILITY_UNAVAILABLE";
        }
        if (session.statuses().hasFlag(player, StatusFlag.BLOCK_ACTIVE_ABILITIES)) return "ACTIVE_ABILITIES_BLOCKED";
        ActionWindow window = definition.actionWindow();
        if (window == ActionWindow.NONE) return "ABILITY_NOT_MANUAL";
        // Each window maps to its own closed-window code; the NONE arm cannot be reached because
        // NONE already returned ABILITY_NOT_MANUAL above.
        if (!ActionWindowRules.allows(session, window)) {
            return switch (window) {
                case FREE_DAY -> "NOT_FREE_DAY";
                case OPEN_DAY -> "NOT_OPEN_DAY";
                case NIGHT -> "NOT_NIGHT";
                case ANY_TIME -> "ABILITY_WINDOW_CLOSED";
                case NONE -> throw new IllegalStateException("NONE handled above");
            };
        }
        return null;
    }

    /**
     * Runs only after the target passed, and only NIGHT-window abilities can fail here; every
     * other window returns null.
     */
    private String blockedAfterTarget(GamePlayer player, AbilityInstance ability) {
        AbilityDefinition definition = ability.definition();
        ActionWindow window = definition.actionWindow();
        if (window == ActionWindow.NIGHT && night.selectionLocked(player.id())) {
            return "NIGHT_CHOICES_LOCKED";
        }
        // An immediate night ability is refused once its instance's selection has completed, even
        // if uses remain.
        if (window == ActionWindow.NIGHT && definition.resolutionTiming() == ResolutionTiming.IMMEDIATE
                && night.immediateSelectionCompleted(ability.instanceId())) {
            return "NIGHT_ACTION_ALREADY_USED";
        }
        return null;
    }

    /**
     * ON_DEATH_ONLY always yields false, so such an ability never passes this check whatever the
     * player's state.
     */
    public static boolean lifePolicyAllows(GamePlayer player, OwnerLifePolicy policy) {
        return switch (policy) {
            case ALIVE_ONLY -> player.alive();
            case DEAD_ONLY -> !player.alive();
            case ALIVE_OR_DEAD -> true;
            case ON_DEATH_ONLY -> false;
        };
    }
}
