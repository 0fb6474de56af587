// Stand-in for Simple Voice Chat's listener camera (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client.camera;

import org.joml.Vector3f;

import net.minecraft.world.phys.Vec3;

/** Where the listener hears from and which way it faces. */
public record CameraState(Vec3 position, Vector3f forward) {
}
