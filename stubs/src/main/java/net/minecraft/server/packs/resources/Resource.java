// Stand-in for Minecraft's Resource (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One file of one pack. */
public class Resource {
    private final String sourcePackId;
    private final URL location;

    public Resource(String sourcePackId, URL location) {
        this.sourcePackId = sourcePackId;
        this.location = location;
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    public InputStream open() throws IOException {
        return location.openStream();
    }
}
