/*
 * Identifies one compilation attempt by runtime id, definition revision, world revision and
 * purpose, and each factory fixes the purpose for its caller.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

/** Stable identity for a map/revision/purpose compilation attempt. */
public record AcousticCompilationKey(String runtimeId, long definitionRevision, long worldRevision, Purpose purpose) {
    public enum Purpose { MATCH, EDITOR, PUBLICATION }

    public static AcousticCompilationKey publication(String runtimeId, long draftRevision, long worldRevision) {
        return new AcousticCompilationKey(runtimeId, draftRevision, worldRevision, Purpose.PUBLICATION);
    }

    /**
     * Match keys always carry world revision 0, so two match keys for the same runtime and
     * revision are equal whatever the world state.
     */
    public static AcousticCompilationKey match(String runtimeId, long revision) {
        return new AcousticCompilationKey(runtimeId, revision, 0L, Purpose.MATCH);
    }

    public static AcousticCompilationKey editor(String runtimeId, long draftRevision, long worldRevision) {
        return new AcousticCompilationKey(runtimeId, draftRevision, worldRevision, Purpose.EDITOR);
    }
}
