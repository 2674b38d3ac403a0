// Stand-in for FML's ModList, not the real one: answers from the mods a stand-in run found (FMLLoader.launch).
package net.neoforged.fml;

import net.neoforged.fml.loading.FMLLoader;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return FMLLoader.getLoadingModList().getModFileById(modId) != null;
    }
}
