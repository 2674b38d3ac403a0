// Stand-in for Blaze3D's RenderTarget, not the real one: a frame buffer; holds nothing.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
}
