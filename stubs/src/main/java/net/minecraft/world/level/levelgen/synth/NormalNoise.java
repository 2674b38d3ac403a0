// Stand-in for Minecraft's NormalNoise, not the real one: only the noise parameters type; samples nothing.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

public class NormalNoise {
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
    }
}
