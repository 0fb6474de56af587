// Stand-in for the Simple Voice Chat API's position (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
