/*
 * Binds Distant Horizons to cubic dimensions once per run, and only when the mod is loaded and
 * enabled in the config. When cubic LOD support is available, the work goes to the cubic
 * integration. Otherwise a level-load listener gives each cubic server level its own world
 * generator override and registers that level's wrapper with the band tracker. The bound result of
 * each registration is logged either way, followed by one summary line with the configured band
 * settings.
 */
package dev.galvimex.bettercubicchunks.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.compat.dh.cubic.DhCubicIntegration;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.platform.Services;

import net.minecraft.server.level.ServerLevel;

/**
 * One-time binding of the DH API, only when DH is loaded and the integration is enabled. With cubic LOD support the
 * cubic integration takes over; otherwise a {@link BccDhWorldGenerator} override is registered for every cubic
 * dimension's server level, and other dimensions keep DH's default generation.
 */
public final class DhIntegration {
    /**
     * Guards against binding the listener twice; once set, later init calls return at once.
     */
    private static boolean initialised;

    private DhIntegration() {}

    public static void init() {
        if (initialised || !Services.PLATFORM.isModLoaded("distanthorizons") || !BccConfig.get().compat().distantHorizons()) {
            return;
        }
        // Set before choosing a path, so a repeated call also skips the cubic integration's init.
        initialised = true;
        if (DhCubicSupport.available()) {
            DhCubicIntegration.init();
            return;
        }
        // The listener runs for every DH level load after binding, so the filters below decide
        // which levels get the generator.
        DhApi.events.bind(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent() {
            @Override
            public void onLevelLoad(DhApiEventParam<EventParam> event) {
                IDhApiLevelWrapper wrapper = event.value.levelWrapper;
                if (wrapper.getLevelType() != EDhApiLevelType.SERVER_LEVEL) {
                    return; // only server levels get the override
                }
                // A server-typed wrapper whose wrapped object is not a ServerLevel is skipped, as
                // is any level whose dimension is not cubic.
                if (!(wrapper.getWrappedMcObject() instanceof ServerLevel level) || !CubicDimensions.isCubic(level)) {
                    return; // vanilla dimension: leave the API's default generation alone
                }
                // Only wrappers that are also core ILevelWrapper instances reach the band tracker;
                // the generator is registered either way.
                if (wrapper instanceof ILevelWrapper lw) {
                    DhBandTracker.onBandLevelLoaded(lw);
                }
                BccDhWorldGenerator generator = new BccDhWorldGenerator(level, wrapper);
                DhApiResult<Void> result = DhApi.worldGenOverrides.registerWorldGeneratorOverride(wrapper, generator);
                if (result.success) {
                    BetterCubicChunks.LOGGER.info("Registered the cubic Distant Horizons generator for {} (band {}, Y {}..{})",
                            level.dimension().location(), DhBands.bandOf(wrapper instanceof ILevelWrapper lw ? lw : null),
                            generator.bandMin(), generator.bandMax());
                } else {
                    BetterCubicChunks.LOGGER.warn("Could not register the cubic Distant Horizons generator for {}: {}",
                            level.dimension().location(), result.message);
                }
            }
        });
        var compat = BccConfig.get().compat();
        // The logged band height is the configured value capped at DhBands.MAX_HEIGHT, so a larger
        // config value shows as the cap.
        BetterCubicChunks.LOGGER.info("Distant Horizons integration enabled (LOD bands of {} blocks, band 0 from Y {})",
                Math.min(DhBands.MAX_HEIGHT, compat.distantHorizonsLodHeight()), compat.distantHorizonsLodMinY());
    }
}
