// Stand-in for Blaze3D's PoseStack: the pose matrix that block-entity renderers draw with.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    public Pose last() { return pose; }

    public void translate(double x, double y, double z) { pose.pose().translate((float) x, (float) y, (float) z); }

    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        /** The matrix itself, not a copy: changing it changes this pose. */
        public Matrix4f pose() { return pose; }
    }
}
