/*
 * Checks that BccMixinPlugin looks at the real target class before applying the journeymap and
 * xaeroworldmap compat mixins. Each case writes a target class built with ASM into a fresh
 * temporary directory. It then defines a fresh copy of the plugin in a loader that finds that
 * class before any class of the same name, and asks shouldApplyMixin. renderer() and guiMap()
 * build targets that differ from the accepted shape by one field type, method descriptor, method
 * name or local variable.
 */
package dev.galvimex.bettercubicchunks.mixin;

import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** The JourneyMap and Xaero map mixins apply only to a target of the shape they were written for. */
class BccMixinPluginShapeTest {
    static final String PLUGIN = "dev.galvimex.bettercubicchunks.mixin.BccMixinPlugin";

    /** The plugin's answer with the given target classes on its class path. */
    static boolean applies(String mixin, ClassNode target) throws Exception {
        // A Fabric client is launched with both map mod ids on every call, so mod presence is met
        // and only the class shape decides.
        FabricLoaderImpl.launch(Files.createTempDirectory("bcc-game"), EnvType.CLIENT, Set.of("journeymap", "xaeroworldmap"));
        Path dir = Files.createTempDirectory("bcc-targets");
        // Flag 0 computes neither frames nor max sizes; guiMap sets its own max values.
        ClassWriter w = new ClassWriter(0);
        target.accept(w);
        // target.name uses slashes, so the file lands in package folders, which are created next.
        Path file = dir.resolve(target.name + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, w.toByteArray());
        ClassLoader parent = BccMixinPluginShapeTest.class.getClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, parent) {
            // The given target is found before the stand-in of the same name.
            @Override
            public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The plugin is defined here and not by the parent; otherwise its defining loader
                // would be the parent, and its class lookups would never see the written target.
                // All other classes are delegated as usual.
                if (!name.equals(PLUGIN)) return super.loadClass(name, resolve);
                // The lock and the findLoadedClass check stop a second defineClass of the same
                // name, which would throw.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        }) {
            // The cast works because the Mixin plugin interface comes from the parent loader,
            // which the new class shares.
            IMixinConfigPlugin plugin = (IMixinConfigPlugin) loader.loadClass(PLUGIN).getDeclaredConstructor().newInstance();
            // The target is passed in dotted form, and the mixin name gets the compat package
            // prefix.
            return plugin.shouldApplyMixin(target.name.replace('/', '.'), "dev.galvimex.bettercubicchunks.mixin.compat." + mixin);
        }
    }

    static ClassNode type(String name) {
        ClassNode c = new ClassNode();
        c.visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null);
        return c;
    }

    /**
     * An abstract MapRenderer whose zoom field has the given descriptor, with two double centre
     * fields and an abstract render method of the given descriptor.
     */
    static ClassNode renderer(String zoomDesc, String renderDesc) {
        ClassNode c = type("journeymap/client/render/map/MapRenderer");
        c.fields.add(new FieldNode(ACC_PRIVATE, "zoom", zoomDesc, null, null));
        c.fields.add(new FieldNode(ACC_PRIVATE, "centerBlockX", "D", null, null));
        c.fields.add(new FieldNode(ACC_PRIVATE, "centerBlockZ", "D", null, null));
        c.methods.add(new MethodNode(ACC_PUBLIC | ACC_ABSTRACT, "render", renderDesc, null, null));
        c.access |= ACC_ABSTRACT;
        return c;
    }

    /**
     * A static no-argument method with the given name whose local variable table lists the given
     * int locals by slot, all spanning a single RETURN.
     */
    static ClassNode guiMap(String method, String... locals) {
        ClassNode c = type("xaero/map/gui/GuiMap");
        MethodNode m = new MethodNode(ACC_PUBLIC | ACC_STATIC, method, "()V", null, null);
        Label start = new Label(), end = new Label();
        MethodVisitor v = m;
        v.visitCode();
        v.visitLabel(start);
        v.visitInsn(RETURN);
        v.visitLabel(end);
        for (int i = 0; i < locals.length; i++) v.visitLocalVariable(locals[i], "I", null, start, end, i);
        // maxLocals equals the number of locals, so every declared slot fits in the frame.
        v.visitMaxs(0, locals.length);
        v.visitEnd();
        c.methods.add(m);
        return c;
    }

    static final String[] XAERO_LOCALS = {"flooredCameraX", "flooredCameraZ", "leftBorder", "rightBorder", "topBorder",
            "bottomBorder", "minRegX", "maxRegX", "minRegZ", "maxRegZ", "brightness"};

    @Test
    void journeyMapRendererOfAnotherShapeIsLeftAlone() throws Exception {
        String jm = "journeymap.MapRendererMixin";
        // Worked shape: an int zoom plus render(GuiGraphics, double, double, float, boolean)
        // applies; a double zoom, a render without the boolean, or a bare class with neither is
        // refused.
        assertTrue(applies(jm, renderer("I", "(Lnet/minecraft/client/gui/GuiGraphics;DDFZ)V")));
        assertFalse(applies(jm, renderer("D", "(Lnet/minecraft/client/gui/GuiGraphics;DDFZ)V")));
        assertFalse(applies(jm, renderer("I", "(Lnet/minecraft/client/gui/GuiGraphics;DDF)V")));
        assertFalse(applies(jm, type("journeymap/client/render/map/MapRenderer")));
    }

    @Test
    void xaeroMapScreenOfAnotherShapeIsLeftAlone() throws Exception {
        String xaero = "xaeroworldmap.GuiMapMixin";
        // method_25394 with all eleven locals applies; render with the last local dropped and
        // renderMap with all eleven are both refused.
        assertTrue(applies(xaero, guiMap("method_25394", XAERO_LOCALS)));
        assertFalse(applies(xaero, guiMap("render", java.util.Arrays.copyOf(XAERO_LOCALS, XAERO_LOCALS.length - 1))));
        assertFalse(applies(xaero, guiMap("renderMap", XAERO_LOCALS)));
    }
}
