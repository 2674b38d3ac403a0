/*
 * Lets the renderer query a view area's cubic layout: vertical distance, camera Y, a vertical
 * window of sections, grid sizes and the backing section array.
 */
package dev.galvimex.bettercubicchunks.client;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public interface ICubicViewArea {
    boolean bcc$isCubic();

    int bcc$verticalDistance();

    void bcc$setCameraY(double y);

    int bcc$windowMinSectionY();

    int bcc$updateWindow();

    boolean bcc$windowMoved();

    int bcc$windowSize();

    int bcc$gridSizeX();

    int bcc$gridSizeZ();

    SectionRenderDispatcher.RenderSection[] bcc$sectionArray();
}
