// Stand-in for Blaze3D's PoseStack: a stack of pose matrices, one pushed per nested transform.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f())); }

    public void pushPose() { poses.push(new Pose(new Matrix4f(last().pose()))); }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack is empty");
        poses.pop();
    }

    public Pose last() { return poses.peek(); }

    public void translate(double x, double y, double z) { last().pose().translate((float) x, (float) y, (float) z); }

    public void mulPose(Quaternionf rotation) { last().pose().rotate(rotation); }

    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        /** The matrix itself, not a copy: changing it changes this pose. */
        public Matrix4f pose() { return pose; }
    }
}
