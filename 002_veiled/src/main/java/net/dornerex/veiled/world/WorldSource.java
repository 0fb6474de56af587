/*
 * Describes where a world comes from, as one of four records: a published template revision, an
 * existing level by ID, a directory with a stem source ID, or a generated world from a stem source
 * ID.
 */
package net.dornerex.veiled.world;

import java.nio.file.Path;

public sealed interface WorldSource permits WorldSource.Template, WorldSource.ExistingLevel,
        WorldSource.Directory, WorldSource.Generated {

    record Template(String templateId, long revision, boolean allowLegacyEditor,
                    boolean matchVariant) implements WorldSource {
        /**
         * The shorter constructors default matchVariant to false, and the two-argument form also
         * sets allowLegacyEditor to false.
         */
        public Template(String templateId, long revision, boolean allowLegacyEditor) {
            this(templateId, revision, allowLegacyEditor, false);
        }

        public Template(String templateId, long revision) {
            this(templateId, revision, false);
        }
    }

    record ExistingLevel(String levelId) implements WorldSource {}

    record Directory(Path path, String stemSourceId) implements WorldSource {}

    record Generated(String stemSourceId) implements WorldSource {}
}
