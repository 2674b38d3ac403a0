// Stand-in for Distant Horizons' ILevelWrapper, not the real one: DH's internal level wrapper.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.core.level.IDhLevel;

public interface ILevelWrapper extends IDhApiLevelWrapper {
    IDhLevel getDhLevel();

    void setDhLevel(IDhLevel dhLevel);

    default String getDhIdentifier() {
        return "";
    }
}
