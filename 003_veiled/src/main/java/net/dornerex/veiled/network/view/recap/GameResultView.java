/*
 * Immutable match result: winning team, rule id, description key, final players, and public death
 * and declaration lists.
 */
package net.dornerex.veiled.network.view.recap;

import java.util.List;

import net.dornerex.veiled.game.knowledge.presentation.PublicDeathAnnouncement;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;

public record GameResultView(
    String winningTeam, String ruleId,
    String descriptionTranslationKey,
    List<FinalPlayerView> players,
    List<PublicDeathAnnouncement> publicDeathAnnouncements,
    List<PublicDeclaration> publicDeclarations){
  /**
   * Each list is copied unmodifiable; a null list or element throws NullPointerException.
   */
  public GameResultView{
    players=List.copyOf(players);
    publicDeathAnnouncements=List.copyOf(publicDeathAnnouncements);
    publicDeclarations=List.copyOf(publicDeclarations);
  }
}
