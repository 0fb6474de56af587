// Stand-in for the Minecraft client's Options (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/** Client settings and key bindings; key bindings are saved to and read from options.txt. */
public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(Identifier.withDefaultNamespace("inventory"));
    private static final KeyMapping.Category MULTIPLAYER = KeyMapping.Category.register(Identifier.withDefaultNamespace("multiplayer"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYBOARD, 26, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYBOARD, 4, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYBOARD, 22, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYBOARD, 7, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYBOARD, 44, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYBOARD, 225, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYBOARD, 224, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD, 8, INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.Type.KEYBOARD, 9, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.Type.KEYBOARD, 20, INVENTORY);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", InputConstants.Type.KEYBOARD, 43, GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYBOARD, 23, MULTIPLAYER);
    /** The number keys 1 to 9 select the hotbar slots. */
    public final KeyMapping[] keyHotbarSlots = java.util.stream.IntStream.range(0, 9)
            .mapToObj(slot -> new KeyMapping("key.hotbar." + (slot + 1), InputConstants.Type.KEYBOARD, 30 + slot, INVENTORY)).toArray(KeyMapping[]::new);
    /** Every key mapping, the game's and those added before the options were created. */
    public KeyMapping[] keyMappings;

    private final OptionInstance<Double> panoramaSpeed = new OptionInstance<>(1.0D);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>(false);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Path file;

    public Options(Minecraft minecraft, File gameDirectory) {
        this.file = gameDirectory.toPath().resolve("options.txt");
        this.keyMappings = KeyMapping.all();
        load();
    }

    public OptionInstance<Double> panoramaSpeed() {
        return panoramaSpeed;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Boolean> fullscreen() {
        return fullscreen;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public int getEffectiveRenderDistance() {
        // This stub returns only the option; the game also caps it by the server's view distance
        // when the server has sent one.
        return renderDistance.get();
    }

    /** Reads the options file; key mappings added since take their saved keys. */
    public void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon), value = line.substring(colon + 1);
                switch (name) {
                    case "panoramaScrollSpeed" -> panoramaSpeed.set(Double.parseDouble(value));
                    case "maxFps" -> framerateLimit.set(Integer.parseInt(value));
                    case "enableVsync" -> enableVsync.set(Boolean.parseBoolean(value));
                    case "fullscreen" -> fullscreen.set(Boolean.parseBoolean(value));
                    case "renderDistance" -> renderDistance.set(Integer.parseInt(value));
                    default -> {
                        for (KeyMapping mapping : keyMappings) {
                            if (name.equals("key_" + mapping.getName())) mapping.setKey(parseKey(value));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable file leaves the defaults, as a fresh install would have.
        }
        KeyMapping.resetMapping();
    }

    private static InputConstants.Key parseKey(String value) {
        int colon = value.indexOf(':');
        return InputConstants.Type.valueOf(value.substring(0, colon)).getOrCreate(Integer.parseInt(value.substring(colon + 1)));
    }

    /**
     * This stub writes only five settings and the key mappings, far fewer than the game's options
     * file.
     */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("panoramaScrollSpeed:" + panoramaSpeed.get());
        lines.add("maxFps:" + framerateLimit.get());
        lines.add("enableVsync:" + enableVsync.get());
        lines.add("fullscreen:" + fullscreen.get());
        lines.add("renderDistance:" + renderDistance.get());
        // This stub saves each key as its type and code joined by a colon, which parseKey reads
        // back; the game writes the key's name instead.
        for (KeyMapping mapping : keyMappings) lines.add("key_" + mapping.getName() + ":" + mapping.key());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // This stub throws on a failed save, whereas the game logs the failure and goes on.
            throw new UncheckedIOException(e);
        }
    }
}
