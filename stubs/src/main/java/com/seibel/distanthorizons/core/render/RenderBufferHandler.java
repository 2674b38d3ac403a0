// Stand-in for Distant Horizons' RenderBufferHandler, not the real one: a level's LOD buffers; only their debug lines.
package com.seibel.distanthorizons.core.render;

public class RenderBufferHandler {
    public String getVboRenderDebugMenuString() {
        return "";
    }

    public String getShadowPassRenderDebugMenuString() {
        return null;
    }
}
