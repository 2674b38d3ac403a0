// Stand-in for Minecraft's AccessibilityOnboardingScreen, not the real one: the screen, with no content.
package net.minecraft.client.gui.screens;

public class AccessibilityOnboardingScreen extends Screen {
}
