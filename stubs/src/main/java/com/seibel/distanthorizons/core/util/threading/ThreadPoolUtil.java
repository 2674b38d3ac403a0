// Stand-in for Distant Horizons' ThreadPoolUtil, not the real one: settable executors, null when absent.
package com.seibel.distanthorizons.core.util.threading;

public class ThreadPoolUtil {
    public static PriorityTaskPicker.Executor renderLoadingExecutor;
    public static PriorityTaskPicker.Executor fileHandlerExecutor;

    public static boolean worldGenThreadsCanRun() {
        return true;
    }

    public static PriorityTaskPicker.Executor getRenderLoadingExecutor() {
        return renderLoadingExecutor;
    }

    public static PriorityTaskPicker.Executor getFileHandlerExecutor() {
        return fileHandlerExecutor;
    }
}
