// Stand-in for FML's FMLLoader, not the real one: the loading mod list exists once a stand-in run
// started FML (launch); without one, NeoForge is not present.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.Collection;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static volatile LoadingModList loadingModList;

    private FMLLoader() {
    }

    /** Makes FML the running loader, with the game folder and the ids of the other mods present. */
    public static void launch(Path gameDir, Dist dist, Collection<String> mods) {
        FMLPaths.gameDir = gameDir;
        FMLEnvironment.dist = dist;
        loadingModList = new LoadingModList(mods);
    }

    public static LoadingModList getLoadingModList() {
        LoadingModList list = loadingModList;
        if (list == null) throw new IllegalStateException("FML is not running");
        return list;
    }

    public static boolean isProduction() {
        return !Boolean.getBoolean("fml.development");
    }
}
