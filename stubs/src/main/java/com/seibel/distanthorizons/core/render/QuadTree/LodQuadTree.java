// Stand-in for Distant Horizons' LodQuadTree, not the real one: counts the retrieval passes started and keeps the last one's centre.
package com.seibel.distanthorizons.core.render.QuadTree;

import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D;
import com.seibel.distanthorizons.core.util.objects.quadTree.QuadTree;

public class LodQuadTree extends QuadTree<Object> {
    public int passesStarted;
    public DhBlockPos2D lastPassCentre;

    public LodQuadTree(DhBlockPos2D centerBlockPos) {
        super(centerBlockPos);
    }

    public void startQueuedRetrievalTasks(DhBlockPos2D passCentre) {
        passesStarted++;
        lastPassCentre = passCentre;
    }
}
