/*
 * Describes one in-progress map save as stored by MapSaveTransactionStore: the map, its template
 * and target revision, the definition, the save kind, and the last stage reached. Recovery uses it
 * to roll the save back or confirm it. The shorter constructors fill in the missing values with
 * defaults.
 */
package net.dornerex.veiled.map;

public record MapSaveTransaction(String mapId, String templateId, long targetRevision, MapDefinition targetDefinition, SaveKind kind, Stage stage, boolean navigationRequired, PublicationRequirements requirements) {
    public MapSaveTransaction(String mapId, String templateId, long targetRevision, MapDefinition definition, SaveKind kind, Stage stage, boolean navigationRequired) { this(mapId, templateId, targetRevision, definition, kind, stage, navigationRequired, null); }
    public enum SaveKind { DRAFT, PUBLISHED }
    /**
     * Stages in the order MapRevisionCommitter records them.
     */
    public enum Stage { PREPARED, TEMPLATE_PUBLISHED, ACOUSTICS_PUBLISHED, NAVIGATION_PUBLISHED }
    public MapSaveTransaction(String mapId, String templateId, long targetRevision, MapDefinition definition, SaveKind kind, Stage stage) { this(mapId, templateId, targetRevision, definition, kind, stage, false); }

    public MapSaveTransaction {
        // A null kind becomes DRAFT, and null requirements are derived: PUBLISHED with navigation
        // gives flags (true, true, true), and DRAFT without navigation gives (false, false,
        // false).
        if (kind == null) kind = SaveKind.DRAFT;
        if (requirements == null) requirements = new PublicationRequirements(kind == SaveKind.PUBLISHED, navigationRequired, navigationRequired);
    }
    public MapSaveTransaction(String mapId, String templateId, long targetRevision, MapDefinition targetDefinition, Stage stage) { this(mapId, templateId, targetRevision, targetDefinition, SaveKind.DRAFT, stage); }
    /**
     * The requirements set when the save was prepared are carried through every stage change.
     */
    public MapSaveTransaction withStage(Stage value) { return new MapSaveTransaction(mapId, templateId, targetRevision, targetDefinition, kind, value, navigationRequired, requirements); }
}
