package dev.galvimex.bettercubicchunks.mixin;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.compat.dh.DhCubicSupport;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.platform.Services;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides for each mixin whether it applies. Rules are checked in order and the first one that
 * matches decides, so moving a check changes which rule wins.
 */
public final class BccMixinPlugin implements IMixinConfigPlugin {
    private static final String COMPAT_SEGMENT = ".mixin.compat.";
    private static final String DISTANT_HORIZONS = "distanthorizons";

    // Distant Horizons wrapper mixins shared by both loaders: kept only when
    // not running on NeoForge, where the classes ending in "NeoForgeMixin"
    // apply instead.
    private static final Set<String> DH_LOADER_WRAPPER_MIXINS = Set.of(
            "ChunkWrapperMixin", "ServerLevelWrapperMixin",
            "ServerPlayerWrapperMixin", "ClientLevelWrapperMixin");

    private static final String BENCH_SEGMENT = ".mixin.bench.";

    // Worldgen mixins left out when C2ME is installed: its own loops take
    // their place.
    private static final Set<String> LEFT_TO_C2ME = Set.of(
            ".core.worldgen.SequenceRuleMixin",
            ".core.worldgen.SurfaceRulesContextMixin",
            ".core.worldgen.NoiseChunkStepsMixin");

    /**
     * Makes sure the C2ME notice is logged once, however many of the three worldgen mixins get
     * skipped.
     */
    private static boolean c2meSaid;

    /**
     * A compat package is named after one mod id. The mod counts as present if that id or any
     * alias listed here is loaded.
     */
    private static final Map<String, List<String>> MOD_ID_ALIASES = Map.of(
            // Other mod ids the same mod is known by.
            "immersive_portals", List.of("immersive_portals_core", "imm_ptl_core"));

    @Override
    public void onLoad(String mixinPackage) {
        // Mixin calls onLoad once when the config loads, before any shouldApplyMixin query.
        EarlyInit.run();
    }

    @Override
    public String getRefMapperConfig() {
        // Null means the refmap named in the mixin config is used.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // BlockPosMixin depends only on the repacked setting. It is checked first so no later rule
        // can turn it on or off.
        if (mixinClassName.endsWith(".core.BlockPosMixin")) {
            return BccConfig.get().isRepacked();
        }
        if (LEFT_TO_C2ME.stream().anyMatch(mixinClassName::endsWith)
                && Services.PLATFORM.isModLoaded("c2me")) {
            if (!c2meSaid) {
                c2meSaid = true;
                BetterCubicChunks.LOGGER.info("C2ME is installed: its own surface rule and noise interpolation loops take the place of Better Cubic Chunks' faster ones");
            }
            return false;
        }
        // Benchmark instrumentation: attaches only when asked for.
        if (mixinClassName.contains(BENCH_SEGMENT)) {
            return System.getProperty("bcc.bench") != null;
        }
        // Everything else outside the compat packages always applies.
        int compat = mixinClassName.indexOf(COMPAT_SEGMENT);
        if (compat < 0) {
            return true;
        }
        // Compat mixins live in a package named for the mod they target.
        String rest = mixinClassName.substring(compat + COMPAT_SEGMENT.length());
        int dot = rest.indexOf('.');
        // For "….mixin.compat.journeymap.MapRendererMixin", rest is "journeymap.MapRendererMixin"
        // and modId is "journeymap". With no further dot, the whole rest is taken as the id.
        String modId = dot < 0 ? rest : rest.substring(0, dot);
        boolean loaded = Services.PLATFORM.isModLoaded(modId);
        for (String alias : MOD_ID_ALIASES.getOrDefault(modId, List.of())) {
            loaded |= Services.PLATFORM.isModLoaded(alias);
        }
        if (!loaded) {
            BetterCubicChunks.LOGGER.debug("Skipping compat mixin {} ({} not present)", mixinClassName, modId);
            return false;
        }
        // Compat mixins on another mod's rendering depend on the exact shape
        // of that code; skip them when the target no longer looks as expected.
        if (mixinClassName.endsWith(".xaeroworldmap.GuiMapMixin")
                && !hasLocals("xaero/map/gui/GuiMap", XAERO_MAP_SCREEN_RENDER,
                        XAERO_MAP_SCREEN_LOCALS)) {
            BetterCubicChunks.LOGGER.info("Xaero's World Map: this version's map screen is not the one the whole-world map was written for; leaving it alone");
            return false;
        }
        if (mixinClassName.endsWith(".journeymap.MapRendererMixin")
                && !hasMembers("journeymap/client/render/map/MapRenderer",
                        JOURNEYMAP_RENDERER_FIELDS, "render", "DDFZ)V")) {
            BetterCubicChunks.LOGGER.info("JourneyMap: this version's map renderer is not the one the whole-world map was written for; leaving it alone");
            return false;
        }
        // Distant Horizons handles cubic worlds itself when its cubic support
        // is available.
        if (DISTANT_HORIZONS.equals(modId) && DhCubicSupport.available()) {
            BetterCubicChunks.LOGGER.debug("Skipping compat mixin {} (Distant Horizons has cubic LODs)", mixinClassName);
            return false;
        }
        // Each Distant Horizons wrapper mixin applies on one loader only.
        if (DISTANT_HORIZONS.equals(modId)) {
            // The platform name is compared without regard to case.
            boolean neoForge = "NeoForge".equalsIgnoreCase(Services.PLATFORM.getPlatformName());
            String simpleName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
            // Mixins ending in "NeoForgeMixin" apply on NeoForge only, and the shared wrappers
            // apply everywhere else. Any other Distant Horizons mixin falls through and applies.
            if (simpleName.endsWith("NeoForgeMixin")) {
                return neoForge;
            }
            if (DH_LOADER_WRAPPER_MIXINS.contains(simpleName)) {
                return !neoForge;
            }
        }
        return true;
    }

    // Names of the map screen's render method across mappings, and the
    // locals the Xaero map mixin relies on.
    private static final Set<String> XAERO_MAP_SCREEN_RENDER = Set.of("render", "method_25394", "m_88315_");
    private static final Set<String> XAERO_MAP_SCREEN_LOCALS = Set.of(
            "flooredCameraX", "flooredCameraZ",
            "leftBorder", "rightBorder", "topBorder", "bottomBorder",
            "minRegX", "maxRegX", "minRegZ", "maxRegZ", "brightness");

    // Fields the JourneyMap mixin expects on MapRenderer, with their descriptors.
    private static final Map<String, String> JOURNEYMAP_RENDERER_FIELDS = Map.of(
            "zoom", "I", "centerBlockX", "D", "centerBlockZ", "D");

    // True when the class has every given field with its descriptor and a
    // method of the given name whose descriptor ends as given.
    private static boolean hasMembers(String internalClassName, Map<String, String> fields,
                                      String method, String methodDescEnd) {
        // Reads the class file as a resource rather than loading the class. Loading it would
        // define it before mixins could transform it.
        try (InputStream in = BccMixinPlugin.class.getClassLoader()
                .getResourceAsStream(internalClassName + ".class")) {
            // A target that isn't on the classpath counts as a mismatch, so the mixin is skipped.
            if (in == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            // Only member names and descriptors are compared, so bytecode and debug data are
            // skipped.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);
            int found = 0;
            for (FieldNode field : node.fields) {
                // A field name that isn't listed gives null and never matches. Each listed field
                // counts only when its descriptor matches too.
                if (field.desc.equals(fields.get(field.name))) {
                    found++;
                }
            }
            if (found != fields.size()) {
                return false;
            }
            for (MethodNode m : node.methods) {
                // Only the end of the descriptor is compared. "(Lsome/Type;DDFZ)V" matches
                // "DDFZ)V" whatever the leading parameters are.
                if (m.name.equals(method) && m.desc.endsWith(methodDescEnd)) {
                    return true;
                }
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    // True when one of the named methods declares all the given local
    // variable names.
    private static boolean hasLocals(String internalClassName, Set<String> renders, Set<String> locals) {
        try (InputStream in = BccMixinPlugin.class.getClassLoader()
                .getResourceAsStream(internalClassName + ".class")) {
            if (in == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            // Local variable names are debug information inside the code, so
            // neither code nor debug information may be skipped.
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
            for (MethodNode m : node.methods) {
                // A class compiled without a local variable table has null localVariables here and
                // never matches.
                if (renders.contains(m.name) && m.localVariables != null) {
                    Set<String> seen = new HashSet<>();
                    for (LocalVariableNode lv : m.localVariables) {
                        seen.add(lv.name);
                    }
                    // One overload declaring every expected local is enough.
                    if (seen.containsAll(locals)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
