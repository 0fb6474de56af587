// Stand-in for Minecraft's Attribute (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity.ai.attributes;

/** A numeric trait of living entities with its default value. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final boolean clientSyncable;

    public Attribute(String descriptionId, double defaultValue, boolean clientSyncable) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.clientSyncable = clientSyncable;
    }

    public double getDefaultValue() { return defaultValue; }
    public boolean isClientSyncable() { return clientSyncable; }
}
