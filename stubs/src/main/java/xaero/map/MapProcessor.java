// Stand-in for Xaero's World Map's MapProcessor, not the real one: the map's brightness and whether it shows caves.
package xaero.map;

public class MapProcessor {
    public float brightness = 1.0F;
    public boolean caveMode;

    public float getBrightness() {
        return brightness;
    }
}
