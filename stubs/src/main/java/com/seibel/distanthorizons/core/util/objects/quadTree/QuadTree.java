// Stand-in for Distant Horizons' QuadTree, not the real one: only the tree's centre, as given.
package com.seibel.distanthorizons.core.util.objects.quadTree;

import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D;

public class QuadTree<T> {
    private DhBlockPos2D centerBlockPos;

    public QuadTree(DhBlockPos2D centerBlockPos) {
        this.centerBlockPos = centerBlockPos;
    }

    public DhBlockPos2D getCenterBlockPos() {
        return centerBlockPos;
    }

    public void setCenterBlockPos(DhBlockPos2D centerBlockPos) {
        this.centerBlockPos = centerBlockPos;
    }
}
