// Stand-in for Minecraft's Screenshot, not the real one: takes no picture.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
    }
}
