// Stand-in for Distant Horizons' server level, not the real one: the DH level of one server level wrapper (plain or band).
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

public class DhServerLevel extends AbstractDhServerLevel {
    private final ILevelWrapper levelWrapper;

    public DhServerLevel(ILevelWrapper levelWrapper) {
        this.levelWrapper = levelWrapper;
    }

    @Override
    public ILevelWrapper getLevelWrapper() {
        return levelWrapper;
    }
}
