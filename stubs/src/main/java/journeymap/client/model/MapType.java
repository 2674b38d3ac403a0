// Stand-in for JourneyMap's MapType, not the real one: the kind of map a task paints; the underground one maps caves.
package journeymap.client.model;

public enum MapType {
    DAY, NIGHT, UNDERGROUND;

    public boolean isUnderground() {
        return this == UNDERGROUND;
    }
}
