package dev.galvimex.bettercubicchunks.compat.dh.cubic;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.cubic.DhApiCubic;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * <p>Hooks Distant Horizons on the server side (cubic API version 5). For each
 * cubic server level a {@link BccCubicDhWorldGenerator} is registered, and the
 * vertical view distance reported to DH derives from BetterCubicChunks' own
 * vertical settings.
 */
public final class DhCubicIntegration {

    private static boolean initialised;

    private DhCubicIntegration() {
    }

    /**
     * Runs once; later calls return at once, so the predicate, the provider and the level listener
     * are each set only once.
     */
    public static void init() {
        if (initialised) {
            return;
        }
        initialised = true;

        // DH only enables cubic LODs for levels that match this predicate.
        DhApiCubic.setCubicLevelPredicate(level -> level instanceof Level minecraftLevel
                && CubicDimensions.isCubic(minecraftLevel));

        // DH is told the vertical render distance: the smaller of the configured
        // vertical view and load distances, in blocks.
        DhApiCubic.setVerticalViewDistanceProvider(level -> {
            BccConfig config = BccConfig.get();
            // The config values count 16-block sections; times 16 gives blocks, so view 8 and load
            // 6 give 96.
            return Math.min(config.verticalViewDistance(), config.verticalLoadDistance()) * 16;
        });

        // When DH loads a level, cubic server levels get our own world generator override.
        DhApi.events.bind(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent() {
            @Override
            public void onLevelLoad(DhApiEventParam<DhApiLevelLoadEvent.EventParam> event) {
                IDhApiLevelWrapper levelWrapper = event.value.levelWrapper;
                // Client levels, wrappers of anything but a ServerLevel, and non-cubic dimensions
                // keep DH's own generator.
                if (levelWrapper.getLevelType() != EDhApiLevelType.SERVER_LEVEL
                        || !(levelWrapper.getWrappedMcObject() instanceof ServerLevel serverLevel)
                        || !CubicDimensions.isCubic(serverLevel)) {
                    return;
                }
                BccCubicDhWorldGenerator generator = new BccCubicDhWorldGenerator(serverLevel, levelWrapper);
                DhApiResult<Void> result = DhApi.worldGenOverrides.registerWorldGeneratorOverride(levelWrapper, generator);
                // A refused registration is only logged; it is not tried again for this level
                // load.
                if (result.success) {
                    BetterCubicChunks.LOGGER.info("Registered the cubic Distant Horizons generator for {} (cubic LODs, Y {}..{})",
                            serverLevel.dimension().location(), serverLevel.getMinBuildHeight(), serverLevel.getMaxBuildHeight());
                } else {
                    BetterCubicChunks.LOGGER.warn("Could not register the cubic Distant Horizons generator for {}: {}",
                            serverLevel.dimension().location(), result.message);
                }
            }
        });
        BetterCubicChunks.LOGGER.info("Distant Horizons integration enabled with cubic LODs (cubic API version {})",
                5);
    }
}
