// Stand-in for the Simple Voice Chat API's voice group (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    enum Type {
        NORMAL, OPEN, ISOLATED
    }

    interface Builder {
        Builder setId(UUID id);

        Builder setName(String name);

        Builder setType(Type type);

        Builder setHidden(boolean hidden);

        Builder setPersistent(boolean persistent);

        Group build();
    }
}
