// Stand-in for Minecraft's SectionRenderDispatcher, not the real one: makes render sections that keep their origin and dirty flag; compiles nothing.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    public class RenderSection {
        public final int index;
        private final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos(-1, -1, -1);
        private boolean dirty = true;

        public RenderSection(int index, int x, int y, int z) {
            this.index = index;
            setOrigin(x, y, z);
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public void setOrigin(int x, int y, int z) {
            origin.set(x, y, z);
            setDirty(false);
        }

        public void setDirty(boolean playerChanged) {
            dirty = true;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void releaseBuffers() {
        }
    }
}
