/*
 * Steps through prompt discovery one slot at a time; completedPrompts returns the finished list.
 */
package net.dornerex.veiled.game.mechanics.event;

import java.util.List;

import net.dornerex.veiled.game.mechanics.prompt.PendingAbilityPrompt;

public interface PromptDiscoveryCursor {
  boolean hasNext();

  void step();

  List<PendingAbilityPrompt> completedPrompts();
}
