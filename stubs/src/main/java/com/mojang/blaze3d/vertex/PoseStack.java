// Stand-in of the host (Minecraft 1.21.1): a stack of 2D transforms for GUI drawing.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new AffineTransform());
    }

    public void pushPose() { stack.push(new AffineTransform(stack.peek())); }

    public void popPose() { stack.pop(); }

    /**
     * Drops z, unlike Minecraft's PoseStack, which also translates along z.
     */
    public void translate(float x, float y, float z) { stack.peek().translate(x, y); }

    public void scale(float x, float y, float z) { stack.peek().scale(x, y); }

    public AffineTransform last() { return stack.peek(); }
}
