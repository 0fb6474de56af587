// Stand-in for Minecraft's PlayerTeam (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A scoreboard team: its members and two of its rules. */
public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean seeFriendlyInvisibles;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Collection<String> getPlayers() { return players; }
    public void setSeeFriendlyInvisibles(boolean value) { this.seeFriendlyInvisibles = value; }
    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean value) { this.allowFriendlyFire = value; }
}
