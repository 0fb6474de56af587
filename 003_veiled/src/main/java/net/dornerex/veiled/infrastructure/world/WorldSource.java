/*
 * Sealed set of starting points for a scene. The options are a template revision (optionally tied
 * to a template store), an existing level by id, a directory path, or generated content. The
 * directory and generated options each carry a stem source id.
 */
package net.dornerex.veiled.infrastructure.world;

import java.nio.file.Path;

import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;

/**
 * Describes where a scene instance starts.
 */
public sealed interface WorldSource {
    /**
     * Example: runtimeTemplate("m", 4) yields Template("m", 4, false, true, null), with legacy
     * editor off, match variant on and no store.
     */
    static WorldSource runtimeTemplate(String mapSlug, long revision) {
        return new Template(mapSlug, revision, false, true);
    }

    record Template(String templateId, long revision, boolean allowLegacyEditor,
                    boolean matchVariant,
                    WorldTemplateStore store) implements WorldSource {
        /**
         * The shorter constructors chain down to this one. Missing values default to false for
         * allowLegacyEditor and matchVariant, and to null for store.
         */
        public Template(String templateId, long revision, boolean allowLegacyEditor,
                        boolean matchVariant) {
            this(templateId, revision, allowLegacyEditor, matchVariant, null);
        }

        public Template(String templateId, long revision, boolean allowLegacyEditor) {
            this(templateId, revision, allowLegacyEditor, false);
        }

        public Template(String templateId, long revision) {
            this(templateId, revision, false);
        }
    }

    record ExistingLevel(String levelId) implements WorldSource {}

    record Directory(Path path, String stemSourceId) implements WorldSource {
    }

    record Generated(String stemSourceId) implements WorldSource {}
}
