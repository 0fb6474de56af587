/*
 * Walks automatic ability dispatch one ability per step, then returns the collected resolutions.
 */
package net.dornerex.veiled.game.event;

import java.util.List;

import net.dornerex.veiled.game.action.AbilityResolution;

public interface AutomaticDispatchCursor {
    boolean hasNext();

    void step();

    List<AbilityResolution> completedResults();

    String position();
}
