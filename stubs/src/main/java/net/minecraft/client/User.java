// Stand-in for the Minecraft client's User (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in account. */
public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }
}
