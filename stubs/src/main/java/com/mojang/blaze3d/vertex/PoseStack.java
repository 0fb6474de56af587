// Stand-in for Minecraft's blaze3d PoseStack (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** A stack of transforms. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() {
        return poses.peek();
    }

    public void pushPose() {
        Pose top = last();
        poses.push(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal())));
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.pop();
    }

    public void translate(double x, double y, double z) {
        last().pose().translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        if (x != 0 && y != 0 && z != 0) last().normal().scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void mulPose(Matrix4fc transform) {
        last().pose().mul(transform);
        last().normal().mul(new Matrix3f(transform));
    }

    /** One entry: the position transform and the normal transform. */
    public record Pose(Matrix4f pose, Matrix3f normal) {
    }
}
