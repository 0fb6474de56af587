/*
 * Decides whether a vote's nominee qualifies for the execution board, and with what placement
 * score. It reads the vote's progress and the nomination's placement effects. It then collects
 * blocks from the active board qualification rules of each seated player's role, and returns
 * everything as a BoardPlacementResolution.
 */
package net.dornerex.veiled.game.meeting;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleModifierBinding;

public final class BoardPlacementResolver {

    public BoardPlacementResolution resolve(GameSession session, VoteSession vote) {
        VoteProgress progress = vote.progress();
        List<BoardPlacementEffect> effects = vote.nomination().placementEffects();
        boolean bypass = effects.stream().anyMatch(BoardPlacementEffect::bypassOrdinaryThreshold);
        // The score starts at the yes count, and each effect can raise it to requiredCount plus
        // its offset; for example, 3 yes votes, 5 required and offset 0 give a score of 5.
        int placementScore = progress.yesCount();
        for (BoardPlacementEffect effect : effects) {
            placementScore = Math.max(placementScore, progress.requiredCount() + effect.requiredCountFloorOffset());
        }
        List<BoardQualificationBlock> blocks = new ArrayList<>();
        for (GamePlayer owner : session.playersBySeat()) {
            // Players without a role add no rules, so they can never block.
            if (owner.role() == null) continue;
            BoardQualificationContext context = new BoardQualificationContext(
                    session, owner, vote.nomination(), vote, progress);
            for (RoleModifierBinding<BoardQualificationRule> binding : owner.role().definition().boardQualificationRules()) {
                if (binding.active(session, owner)) {
                    binding.modifier().block(context).ifPresent(blocks::add);
                }
            }
        }
        return new BoardPlacementResolution(
                progress.qualified(), bypass, placementScore, blocks, effects);
    }
}
