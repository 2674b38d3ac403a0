// Stand-in for Distant Horizons' DhApiEventParam, not the real one: carries an event value.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiEventParam<T> {
    public final T value;

    public DhApiEventParam(T value) {
        this.value = value;
    }
}
