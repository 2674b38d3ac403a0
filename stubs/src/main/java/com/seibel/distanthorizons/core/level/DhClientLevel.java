// Stand-in for Distant Horizons' client level, not the real one: the DH level of one client level wrapper (plain or band), the height range and ceiling it read from the wrapper when loaded, and its quad tree, whose queued retrieval it starts on DH's retrieval thread, one pass at a time.
package com.seibel.distanthorizons.core.level;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

public class DhClientLevel implements IDhLevel {
    private static final ExecutorService RETRIEVAL = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "DH LOD retrieval");
        thread.setDaemon(true);
        return thread;
    });

    private final IClientLevelWrapper levelWrapper;
    public final int minY;
    public final int maxY;
    public final boolean ceiling;
    public LodQuadTree tree;
    private CompletableFuture<Void> pass = CompletableFuture.completedFuture(null);

    public DhClientLevel(IClientLevelWrapper levelWrapper) {
        this.levelWrapper = levelWrapper;
        this.minY = levelWrapper.getMinHeight();
        this.maxY = levelWrapper.getMaxHeight();
        this.ceiling = levelWrapper.hasCeiling();
    }

    @Override
    public ILevelWrapper getLevelWrapper() {
        return levelWrapper;
    }

    /**
     * A frame: the tree follows the camera, and once the last pass has ended a retrieval pass starts from where the
     * tree's tasks were queued (its centre before this frame).
     */
    public CompletableFuture<Void> render(int cameraX, int cameraZ) {
        DhBlockPos2D camera = new DhBlockPos2D(cameraX, cameraZ);
        if (tree == null) tree = new LodQuadTree(camera);
        DhBlockPos2D queuedAt = tree.getCenterBlockPos();
        tree.setCenterBlockPos(camera);
        if (pass.isDone()) pass = CompletableFuture.runAsync(() -> tree.startQueuedRetrievalTasks(queuedAt), RETRIEVAL);
        return pass;
    }
}
