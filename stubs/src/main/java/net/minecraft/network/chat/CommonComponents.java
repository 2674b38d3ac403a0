// Stand-in for Minecraft's CommonComponents, not the real one: the shared button and option texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {
    }
}
