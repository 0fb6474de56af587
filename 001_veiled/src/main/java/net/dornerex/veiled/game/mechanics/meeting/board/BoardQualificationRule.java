/*
 * Returns a block when this rule stops the nominee from qualifying.
 */
package net.dornerex.veiled.game.mechanics.meeting.board;

import java.util.Optional;

@FunctionalInterface
public interface BoardQualificationRule {

    Optional<BoardQualificationBlock> block(BoardQualificationContext context);
}
