// Stand-in for Minecraft's CommandBuildContext, not the real one: the registries commands are built against.
package net.minecraft.commands;

public interface CommandBuildContext {
}
