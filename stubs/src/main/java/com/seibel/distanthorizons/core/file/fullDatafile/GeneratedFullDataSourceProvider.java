// Stand-in for Distant Horizons' GeneratedFullDataSourceProvider, not the real one: a settable retrieval queue limit.
package com.seibel.distanthorizons.core.file.fullDatafile;

public class GeneratedFullDataSourceProvider {
    public static volatile int maxRetrievalQueueCount = 100;

    public static int getMaxRetrievalQueueCount() {
        return maxRetrievalQueueCount;
    }
}
