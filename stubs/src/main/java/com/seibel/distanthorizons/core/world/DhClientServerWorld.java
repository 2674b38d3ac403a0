// Stand-in for Distant Horizons' world of a single-player game, not the real one: the server world, plus a DH client level for each client level wrapper it loads.
package com.seibel.distanthorizons.core.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.seibel.distanthorizons.core.level.DhClientLevel;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

/**
 * Keeps one DhClientLevel per client wrapper, made once and set on that wrapper; other wrappers go
 * to the server world, and loaded levels list server levels first, then client ones.
 */
public class DhClientServerWorld extends DhServerWorld {
    private final Map<IClientLevelWrapper, DhClientLevel> clientLevels = new ConcurrentHashMap<>();

    @Override
    public IDhLevel getOrLoadLevel(ILevelWrapper levelWrapper) {
        if (!(levelWrapper instanceof IClientLevelWrapper clientWrapper)) return super.getOrLoadLevel(levelWrapper);
        return clientLevels.computeIfAbsent(clientWrapper, wrapper -> {
            DhClientLevel level = new DhClientLevel(wrapper);
            wrapper.setDhLevel(level);
            return level;
        });
    }

    @Override
    public IDhLevel getLevel(ILevelWrapper levelWrapper) {
        return levelWrapper instanceof IClientLevelWrapper ? clientLevels.get(levelWrapper) : super.getLevel(levelWrapper);
    }

    @Override
    public Iterable<? extends IDhLevel> getAllLoadedLevels() {
        List<IDhLevel> all = new ArrayList<>();
        super.getAllLoadedLevels().forEach(all::add);
        all.addAll(clientLevels.values());
        return all;
    }

    @Override
    public void unloadLevel(ILevelWrapper levelWrapper) {
        if (!(levelWrapper instanceof IClientLevelWrapper)) {
            super.unloadLevel(levelWrapper);
        } else if (clientLevels.remove(levelWrapper) != null) {
            levelWrapper.setDhLevel(null);
        }
    }
}
