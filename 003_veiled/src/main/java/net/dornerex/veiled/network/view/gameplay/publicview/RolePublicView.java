/*
 * Public description of a role: text fields for name, timing, ability, after-death effect, team
 * and archetype, three integer ratings, and a set of rule concepts.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

import java.util.Set;

import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;

public record RolePublicView(String id, String name, String timing, String ability, String afterDeath,
                             String team, String archetype, int complexity, int stability, int mimicry,
                             Set<RuleConcept> concepts) {
  public RolePublicView {
    // Copied into an unmodifiable set; a null set or a null element throws a NullPointerException.
    concepts = Set.copyOf(concepts);
  }
  /**
   * Builds a role with no rule concepts.
   */
  public RolePublicView(String id, String name, String timing, String ability, String afterDeath,
                        String team, String archetype, int complexity, int stability, int mimicry) {
    this(id, name, timing, ability, afterDeath, team, archetype, complexity, stability, mimicry, Set.of());
  }
}
