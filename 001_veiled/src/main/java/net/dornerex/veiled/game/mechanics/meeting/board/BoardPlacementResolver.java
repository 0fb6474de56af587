/*
 * Decides whether the nominee of a vote may go on the execution board and with what placement
 * score. It reads the progress already stored on the vote rather than recomputing it. It takes the
 * nomination's placement effects, and asks each active board-qualification rule of every seated
 * player with a role for a block.
 */
package net.dornerex.veiled.game.mechanics.meeting.board;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.mechanics.meeting.VoteSession;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteProgress;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class BoardPlacementResolver {

    public BoardPlacementResolution resolve(GameSession session, VoteSession vote) {
        VoteProgress progress = vote.progress();
        List<BoardPlacementEffect> effects = vote.nomination().placementEffects();
        var bypass = effects.stream().anyMatch(BoardPlacementEffect::bypassOrdinaryThreshold);
        var placement = progress.yesCount();
        for (BoardPlacementEffect effect : effects) {
            // Each effect can lift the score to required plus its offset but never lowers it; for
            // example, 3 yes votes with required 4 and offset 1 give a score of 5.
            placement = Math.max(placement, progress.requiredCount() + effect.requiredCountFloorOffset());
        }
        List<BoardQualificationBlock> blocks = new ArrayList<>();
        for (GamePlayer player : session.playersBySeat()) {
            if (player.role() == null) {
                continue;
            }
            var context = new BoardQualificationContext(session, player, vote.nomination(), vote, progress);
            for (RoleModifierBinding<BoardQualificationRule> binding : player.role().functionalDefinition()
                    .boardQualificationRules()) {
                if (!binding.active(session, player)) {
                    continue;
                }
                binding.modifier().block(context).ifPresent(blocks::add);
            }
        }
        // The nomination's extra required yes votes raise only the ordinary threshold, not the
        // score floor above.
        int required = progress.requiredCount() + vote.nomination().additionalRequiredYes();
        return new BoardPlacementResolution(
                progress.yesCount() >= required,
                bypass,
                placement,
                blocks,
                effects,
                required
        );
    }
}
