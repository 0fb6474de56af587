/*
 * A rule that may return a block that stops a nominee from qualifying for the board.
 */
package net.dornerex.veiled.game.meeting;

import java.util.Optional;

@FunctionalInterface
public interface BoardQualificationRule {
    Optional<BoardQualificationBlock> block(BoardQualificationContext context);
}
