// Stand-in for Distant Horizons' PriorityTaskPicker, not the real one: executors with a settable queue size.
package com.seibel.distanthorizons.core.util.threading;

public class PriorityTaskPicker {
    public static class Executor {
        public volatile int queueSize;

        public int getQueueSize() {
            return queueSize;
        }
    }
}
