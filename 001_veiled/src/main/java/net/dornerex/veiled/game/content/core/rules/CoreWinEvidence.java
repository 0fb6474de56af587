/*
 * Fills in win evidence for twelve core role win rules, with one shared function registered under
 * every id. The function starts from the target, named role, quantity and supporting fact ids
 * already committed on the claim. It then overrides them from role memory, the owner itself, or a
 * scan of the given facts. Last, it attaches the terminal execution fact for the chosen target.
 * The result is a Contribution whose support list has no duplicate fact ids.
 */
package net.dornerex.veiled.game.content.core.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.DevourerTargets;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.DemagogueProgress;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.information.RegistrationCheckRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.mechanics.win.evidence.WinEvidenceProvider;
import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Win evidence providers for Core role win rules. */
public final class CoreWinEvidence {
    private CoreWinEvidence() {}

    public static Map<String, WinEvidenceProvider> declarations() {
        LinkedHashMap<String, WinEvidenceProvider> providers = new LinkedHashMap<>();
        for (String id : List.of("hunter_trophies", "devourer_threshold", "turncoat_execution",
                "prosecutor_execution", "demagogue_executions", "saint_executed", "martyr_executed",
                "goblin_execution", "good_twin_executed", "mastermind_execution",
                "heretic_execution", "klutz_chose_evil"))
            providers.put(id, CoreWinEvidence::evidence);
        // Returns an unmodifiable copy; every id maps to the same method.
        return Map.copyOf(providers);
    }

    private static WinEvidenceProvider.Contribution evidence(
            WinEvidenceProvider.Context context) {
        GameSession session = context.session();
        WinClaim claim = context.claim();
        List<RecordedFact<?>> facts = context.facts();
        UUID target = context.committed().target();
        String namedRole = context.committed().namedRole();
        Long quantity = context.committed().quantity();
        ArrayList<Long> support = new ArrayList<>(context.committed().supportingFacts());
        // With no owner on the claim or no matching player, owner is null and the role-specific
        // switch is skipped, so the committed values stay as they were.
        GamePlayer owner = claim.owner() == null ? null
                : session.findPlayer(claim.owner());
        if (owner != null && owner.role() != null) switch (claim.ruleId()) {
            case "hunter_trophies" -> quantity = (long) session.memory().getOrDefault(
                    CoreMemoryKeys.HUNTER_TROPHIES, 0);
            case "devourer_threshold" -> quantity = DevourerTargets
                    .livingDevouredBy(session, owner);
            // Turncoat clears the target when memory has none, while prosecutor below falls back
            // to the committed target.
            case "turncoat_execution" -> target = owner.role().memory().get(
                    CoreMemoryKeys.TURNCOAT_TARGET).orElse(null);
            case "prosecutor_execution" -> target = owner.role().memory().get(
                    CoreMemoryKeys.PROSECUTOR_TARGET).orElse(target);
            case "demagogue_executions" -> {
                DemagogueProgress progress = owner.role().memory().getOrDefault(
                        CoreMemoryKeys.DEMAGOGUE_PROGRESS, DemagogueProgress.empty());
                quantity = (long) progress.count();
                // Target ends as the last player in the fact list who died by execution and is
                // listed in the demagogue's progress.
                for (RecordedFact<?> fact : facts)
                    if (fact.value() instanceof ExecutionRecord execution
                            && execution.died() && progress.executedPlayers()
                                    .contains(execution.player()))
                        target = execution.player();
            }
            default -> {}
        }
        if (claim.ruleId().equals("saint_executed")
                || claim.ruleId().equals("martyr_executed")
                || claim.ruleId().equals("goblin_execution")
                || claim.ruleId().equals("good_twin_executed"))
            target = claim.owner();
        // Takes the last death by execution in the current round as target, but adds every such
        // fact to the support list.
        if (claim.ruleId().equals("mastermind_execution")) for (RecordedFact<?> fact : facts)
            if (fact.value() instanceof ExecutionRecord execution && execution.died()
                    && execution.round() == session.round()) {
                target = execution.player(); support.add(fact.id());
            }
        RecordedFact<?> terminalExecution = null;
        for (RecordedFact<?> fact : facts) {
            // Picks the last died execution of the current target. If support already has entries,
            // the execution must be one of them. With empty support and died executions of the
            // target at facts 5 and 9, the result is fact 9.
            if (fact.value() instanceof ExecutionRecord execution && execution.died()
                    && Objects.equals(execution.player(), target) && (support.isEmpty()
                    || support.contains(fact.id()))) terminalExecution = fact;
            // A heretic or klutz registration check by the owner sets the target and named role.
            // Once target is set, later checks must name the same subject. Because target changes
            // partway through the loop, execution facts listed before the check were compared with
            // the earlier target.
            if (fact.value() instanceof RegistrationCheckRecord check
                    && Objects.equals(check.actor(), claim.owner())
                    && (claim.ruleId().equals("heretic_execution")
                            || claim.ruleId().equals("klutz_chose_evil"))
                    && (check.abilityId().equals("heretic_name_role")
                            || check.abilityId().equals("klutz_choice"))
                    && (target == null || check.subject().equals(target))) {
                target = check.subject();
                namedRole = check.resolution().registeredIdentity().roleId();
                support.add(fact.id());
            }
        }
        if (terminalExecution != null) { support.add(terminalExecution.id());
            // For martyr the quantity becomes the round in which the terminal execution happened.
            if (claim.ruleId().equals("martyr_executed"))
                quantity = (long) ((ExecutionRecord) terminalExecution.value()).round(); }
        return new WinEvidenceProvider.Contribution(target, namedRole, quantity,
                support.stream().distinct().toList());
    }
}
