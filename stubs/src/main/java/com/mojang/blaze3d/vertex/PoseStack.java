// Stand-in for Mojang's PoseStack, not the real one: a stack of transforms; holds nothing here.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose last = new Pose();

    public Pose last() {
        return last;
    }

    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();

        public Matrix4f pose() {
            return pose;
        }
    }
}
