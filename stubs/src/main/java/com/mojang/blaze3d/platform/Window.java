// Stand-in for Minecraft's blaze3d Window (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.platform;

/** The game window's size and state; no native window is opened. */
public class Window {
    private static final int GUI_SCALE = 2;
    private int width;
    private int height;
    private boolean focused = true;
    private boolean iconified;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long handle() {
        return 1L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) GUI_SCALE);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) GUI_SCALE);
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isIconified() {
        return iconified;
    }
}
