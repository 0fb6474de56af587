/*
 * Describes one publicly visible action and derives per-round markers from a list of actions,
 * grouping the targeted players by presentation id.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.PublicActionMarker;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;

public record PublicActionView(
    int round, long tick, UUID actorId, String presentationId, PublicActionKind kind, AbilityTargetData target) {
  /**
   * Builds one marker per presentation id, in order of first appearance; the set merges targets,
   * so two actions with one id hitting A,B and then B,C give a single marker for A,B,C.
   */
  public static List<PublicActionMarker> currentMarkers(List<PublicActionView> actions, int round) {
    LinkedHashMap<String, Set<UUID>> targets = new LinkedHashMap<>();
    for (PublicActionView action : actions) {
      // Actions from other rounds, of other kinds, or with no target players add nothing.
      if (action.round() != round || action.kind() != PublicActionKind.PLAYER_ACTION
              || action.target().players().isEmpty()) continue;
      // moonchild_choice is always kept; any other id needs a non-blank public sentence key in the
      // registry.
      if (!action.presentationId().equals("moonchild_choice")) {
        if (ActionPresentationRegistry.byId(action.presentationId()).publicSentenceKey().isBlank()) continue;
      }
      targets.computeIfAbsent(action.presentationId(), ignored -> new HashSet<>())
              .addAll(action.target().players());
    }
    return targets.entrySet().stream()
            .map(entry -> new PublicActionMarker(entry.getKey(), entry.getValue()))
            .toList();
  }
}
