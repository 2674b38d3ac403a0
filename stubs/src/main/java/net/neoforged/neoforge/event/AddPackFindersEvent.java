// Stand-in for NeoForge's AddPackFindersEvent, not the real one: keeps the built-in packs mods add.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;

public class AddPackFindersEvent extends Event {
    private final List<PackFinder> packFinders = new ArrayList<>();

    public record PackFinder(ResourceLocation packLocation, PackType packType, Component packName, PackSource packSource,
                             boolean alwaysActive, Pack.Position packPosition) {
    }

    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay,
                               PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        // Records every call whatever its pack type; NeoForge adds a finder only when the pack
        // type matches the event's.
        packFinders.add(new PackFinder(packLocation, packType, packNameDisplay, packSource, alwaysActive, packPosition));
    }

    public List<PackFinder> getPackFinders() {
        return packFinders;
    }
}
