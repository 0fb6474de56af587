/*
 * Decides which edges are usable at one revision: none when permitted is false, otherwise those
 * whose portals include no blocked id; the blocked set is copied.
 */
package net.dornerex.veiled.navigation;

import java.util.Set;

public record NavigationAccessSnapshot(long revision, boolean permitted, Set<Integer> blockedPortals) {
  public NavigationAccessSnapshot {
    blockedPortals = Set.copyOf(blockedPortals);
  }

  public boolean allows(NavigationEdge edge) {
    return permitted && edge.portals().stream().noneMatch(blockedPortals::contains);
  }
}
