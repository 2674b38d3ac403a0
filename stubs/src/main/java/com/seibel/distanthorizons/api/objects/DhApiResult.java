// Stand-in for Distant Horizons' DhApiResult, not the real one: a success flag and a message.
package com.seibel.distanthorizons.api.objects;

public class DhApiResult<T> {
    public final boolean success;
    public final String message;

    public DhApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
