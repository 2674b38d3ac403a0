// Stand-in for FML's LoadingModList, not the real one: the ids of the mods a stand-in run found.
package net.neoforged.fml.loading;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    private final Map<String, ModFileInfo> files = new HashMap<>();

    LoadingModList(Collection<String> mods) {
        for (String id : mods) files.put(id, new ModFileInfo(id));
        for (String id : new String[] {"minecraft", "neoforge", "bettercubicchunks"}) files.put(id, new ModFileInfo(id));
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
