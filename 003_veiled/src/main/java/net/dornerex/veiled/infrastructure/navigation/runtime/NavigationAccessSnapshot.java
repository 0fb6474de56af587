/*
 * Immutable snapshot of navigation access at a revision. An edge passes only when access is
 * permitted and none of its portals is in the blocked set.
 */
package net.dornerex.veiled.infrastructure.navigation.runtime;

import java.util.Set;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;

public record NavigationAccessSnapshot(long revision, boolean permitted, Set<Integer> blockedPortals) {
  public NavigationAccessSnapshot {
    blockedPortals = Set.copyOf(blockedPortals);
  }

  public boolean allows(NavigationEdge edge) {
    return permitted && edge.portals().stream().noneMatch(blockedPortals::contains);
  }
}
