// Stand-in for Minecraft's StructureTemplateManager, not the real one: holds no templates.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
