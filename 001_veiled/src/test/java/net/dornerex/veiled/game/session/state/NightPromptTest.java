/*
 * Starts a six-player match with player 0 as ravenkeeper and player 1 as imp. The imp kills the
 * ravenkeeper on a later night, and the match ticks until a prompt is pending. The prompt is left
 * unanswered for twice its configured timeout, then answered with player 2. The audit must then
 * show the ravenkeeper observing player 2's role and hold no prompt_timeout entry.
 */
package net.dornerex.veiled.game.session.state;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import org.junit.jupiter.api.Test;

/** A prompt raised during night resolution, driven through the night as the match runs it. */
class NightPromptTest {
    private static final UUID RAVENKEEPER = new UUID(0, 0), IMP = new UUID(0, 1), PICKED = new UUID(0, 2);

    @Test
    void ravenkeeperKilledAtNightAnswersItsOwnPrompt() {
        GameSession session = Matches.started(6, 42, "ravenkeeper", "imp");
        long tick = 1000;
        session.beginLaterNightForTesting(tick);
        var kill = session.player(IMP).abilities().stream()
                .filter(ability -> ability.definition().id().equals("imp_kill")).findFirst().orElseThrow();
        session.selectAbility(IMP, kill.instanceId(), new AbilityTarget.PlayerTarget(RAVENKEEPER));
        // Forcing the selection closed moves the night into resolution; the loop below waits at
        // most up to tick 1100 for the prompt.
        session.forceCloseNightSelection();
        while (!session.prompts().hasPending() && tick < 1100) session.tick(++tick);
        assertFalse(session.player(RAVENKEEPER).alive());
        var prompt = session.prompts().pending().iterator().next();
        long raised = tick;
        // The prompt waits for its connected owner past its own timeout.
        while (tick < raised + 2 * session.config().triggeredPromptTimeoutTicks()) session.tick(++tick);
        assertTrue(session.prompts().hasPending());
        // The answer comes after twice the timeout and must still count; resolution then has until
        // 2000 ticks past the raise to finish.
        session.answerPrompt(RAVENKEEPER, prompt.promptId(), new AbilityTarget.PlayerTarget(PICKED));
        while (session.phase() == MatchPhase.NIGHT_RESOLUTION && tick < raised + 2000) session.tick(++tick);
        assertTrue(session.auditEntries().stream().anyMatch(entry -> entry.type().equals("observation")
                && entry.data().startsWith("observer=" + RAVENKEEPER) && entry.data().contains("roleId=" +
                session.player(PICKED).role().definition().id())), session.auditEntries().toString());
        assertTrue(session.auditEntries().stream().noneMatch(entry -> entry.type().equals("prompt_timeout")));
    }
}
