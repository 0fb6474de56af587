/*
 * Public match settings: a list of role rules and a list of public hitman target role ids, both
 * kept as unmodifiable copies.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

import java.util.List;

import net.dornerex.veiled.network.view.reference.PublicRoleRuleView;

public record PublicMatchParametersView(List<PublicRoleRuleView> roleRules, List<String> publicHitmanTargetRoleIds) {
  public PublicMatchParametersView {
    roleRules = List.copyOf(roleRules);
    publicHitmanTargetRoleIds = List.copyOf(publicHitmanTargetRoleIds);
  }
  /**
   * Builds parameters with both lists empty.
   */
  public PublicMatchParametersView() {
    this(List.of(), List.of());
  }
}
