// Stand-in for Fabric Loader's custom metadata value (no registry serves it); written from this mod's callers.
package net.fabricmc.loader.api.metadata;

/** One value under "custom" in fabric.mod.json. */
public interface CustomValue {
    CvType getType();

    /** The value as a string; throws ClassCastException when it is not a string. */
    String getAsString();

    enum CvType {
        OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL
    }
}
