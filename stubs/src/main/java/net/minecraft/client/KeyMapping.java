// Stand-in for the Minecraft client's KeyMapping (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named binding to one key; counts clicks and holds the down state. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int value, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(value);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.options != null) minecraft.options.keyMappings = all();
    }

    /** Every mapping created so far, in creation order. */
    static KeyMapping[] all() {
        synchronized (ALL) {
            return ALL.values().toArray(KeyMapping[]::new);
        }
    }

    /** A press of the key: each mapping bound to it counts one click. */
    public static void click(InputConstants.Key pressed) {
        for (KeyMapping mapping : bound(pressed)) mapping.clickCount++;
    }

    /** The key went down or up: each mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        if (key.getType() == InputConstants.Type.KEYBOARD) InputConstants.setDown(key.getValue(), down);
        for (KeyMapping mapping : bound(key)) mapping.setDown(down);
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) {
            return List.copyOf(MAP.getOrDefault(key, List.of()));
        }
    }

    /** Rebuilds the key-to-mapping lookup after bindings changed. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping mapping : ALL.values()) MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    public String getName() {
        return name;
    }

    /** The key this mapping is bound to now. */
    public InputConstants.Key key() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key() && !isUnbound();
    }

    public boolean matches(InputConstants.Key other) {
        return key.equals(other) && !isUnbound();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** A group of mappings in the controls screen. */
    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();

        public static Category register(Identifier id) {
            Category category = new Category(id);
            synchronized (CATEGORIES) {
                if (CATEGORIES.contains(category)) throw new IllegalArgumentException("Category already registered: " + id);
                CATEGORIES.add(category);
            }
            return category;
        }
    }
}
