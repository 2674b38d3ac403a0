/*
 * Checks that each mixin named in chosen arrays of the mod's main mixin config is merged into
 * every target class it names, when classes are loaded through InGame's mixin-applying loader. It
 * reads the config through that loader, prefixes each listed name with the config's package, reads
 * the mixin's @Mixin targets from its class bytes without loading it, and looks on each loaded
 * target for a member whose @MixinMerged names that mixin. Subclasses change only the arrays
 * lists() returns, and all misses are gathered so one failure reports every one.
 */
package dev.galvimex.bettercubicchunks;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.bettercubicchunks.mixin.BccMixinPlugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.AnnotatedElement;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

@ExtendWith(InGame.class)
class MixinsApplyTest {

    /** The config's lists this side applies. */
    List<String> lists() {
        // The server side reads only the common array; the client subclass adds the "client"
        // array.
        return List.of("mixins");
    }

    @Test
    void everyListedMixinAppliesToItsTargets() throws Exception {
        // InGame reloads this test class through the mixin host, so its class loader yields the
        // config, mixin bytes and target classes as the transformed game sees them.
        ClassLoader loader = getClass().getClassLoader();
        JsonObject config;
        try (InputStream in = loader.getResourceAsStream("bettercubicchunks.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> missing = new ArrayList<>();
        List<JsonElement> names = new ArrayList<>();
        // Names from every chosen array are gathered into one list, in array order.
        lists().forEach(list -> config.getAsJsonArray(list).forEach(names::add));
        for (JsonElement name : names) {
            String mixin = config.get("package").getAsString() + "." + name.getAsString();
            for (String target : targets(loader, mixin)) {
                // Compat mixins apply only with their mod present, as the plugin decides.
                if (!new BccMixinPlugin().shouldApplyMixin(target, mixin)) continue;
                // Initialising the target through the host loader is what makes the mixins get
                // applied to it before its members are inspected.
                Class<?> type = Class.forName(target, true, loader);
                // A mixin counts as applied when any declared method or field of the target
                // carries @MixinMerged whose mixin is this mixin's full class name.
                if (Stream.concat(Stream.of(type.getDeclaredMethods()), Stream.of(type.getDeclaredFields()))
                        .map(member -> ((AnnotatedElement) member).getAnnotation(MixinMerged.class))
                        .noneMatch(merged -> merged != null && merged.mixin().equals(mixin))) {
                    // Each miss is recorded as "listed name -> target" and the loop carries on.
                    missing.add(name.getAsString() + " -> " + target);
                }
            }
        }
        // Comparing with an empty list makes the failure message show every miss at once.
        assertEquals(List.of(), missing);
    }

    /** The classes the mixin's {@code @Mixin} annotation names. */
    @SuppressWarnings("unchecked")
    private static List<String> targets(ClassLoader loader, String mixin) throws Exception {
        // SKIP_CODE parses only the class header, members and annotations, and reading the bytes
        // as a resource keeps the mixin class itself from being loaded.
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        // @Mixin is kept in the class file but not at run time, so it shows up among the invisible
        // annotations.
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            // ASM keeps annotation values as alternating name and value entries, hence the step of
            // two and the value taken at i + 1.
            for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
                Object key = annotation.values.get(i);
                // Only the @Mixin annotation's value and targets entries are read; any other
                // annotation or entry is passed over.
                if (!annotation.desc.endsWith("/Mixin;") || !key.equals("value") && !key.equals("targets")) continue;
                for (Object target : (List<Object>) annotation.values.get(i + 1)) {
                    // value holds class literals, read as ASM Types, while targets holds strings
                    // that may use slashes; both end up as dotted binary names for Class.forName.
                    targets.add(target instanceof Type type ? type.getClassName() : ((String) target).replace('/', '.'));
                }
            }
        }
        return targets;
    }
}
