package dev.galvimex.bettercubicchunks.server;

import org.jetbrains.annotations.Nullable;

public interface ICubicServerLevel {

    /**
     * Callers must check the result for null before using it.
     */
    @Nullable CubicServerLevel bcc$cubic();
}
