package net.dornerex.veiled.client.editor;

public final class MapEditorInteraction {
  private MapEditorInteraction() {}

  /**
   * Whether a use click is consumed by the editor's pointing mode instead of the normal
   * interaction. No click is consumed while a screen is open.
   */
  public static boolean consumesUse(
      boolean editorOpen,
      boolean pointing,
      boolean targetSelected,
      boolean correctWorld,
      boolean screenOpen) {
    // All five conditions must hold; if any is false, the click goes to normal interaction.
    return editorOpen
        && pointing
        && targetSelected
        && correctWorld
        && !screenOpen;
  }
}
