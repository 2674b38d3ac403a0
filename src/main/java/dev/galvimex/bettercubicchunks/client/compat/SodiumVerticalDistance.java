/*
 * Adds a vertical render distance slider to a Sodium option group, reaching every Sodium class
 * through reflection with the class loader of the group it is given. addTo copies the group's
 * options, builds the new option with buildOption, inserts it and rebuilds the group through
 * Sodium's builder; call finds each method by name and argument types at runtime. Any reflective,
 * linkage or runtime failure returns the original group and warns only the first time, which one
 * static flag records.
 */
package dev.galvimex.bettercubicchunks.client.compat;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.client.VerticalDistanceOption;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * Adds the vertical render distance to Sodium's video settings, through Sodium's
 * options classes loaded reflectively, so without Sodium nothing of this loads.
 */
public final class SodiumVerticalDistance {

    /**
     * Prefix joined to simple class names for each Class.forName lookup below.
     */
    private static final String OPTIONS = "net.caffeinemc.mods.sodium.client.gui.options.";

    /**
     * Set by the first failure so later failing calls to addTo return quietly.
     */
    private static boolean failureLogged;

    private SodiumVerticalDistance() {}

    /**
     * The Sodium option group with the vertical distance added, or the same group
     * untouched when anything fails; the failure is logged once.
     */
    public static Object addTo(Object group) {
        try {
            // Sodium classes are loaded through the loader that loaded the group, so they match
            // the classes of the group instance.
            ClassLoader loader = group.getClass().getClassLoader();
            Object option = buildOption(loader);

            // The insertion goes into a fresh copy, never into the list getOptions returned.
            @SuppressWarnings("unchecked")
            List<Object> options = new ArrayList<>((List<Object>) call(group, "getOptions"));
            // Insert at index 2, or at the end of a shorter group.
            options.add(Math.min(2, options.size()), option);

            Class<?> groupCls = Class.forName(OPTIONS + "OptionGroup", true, loader);
            // createBuilder is static, so it is invoked with a null target; every option, the new
            // one included, is then re-added in list order.
            Object builder = groupCls.getMethod("createBuilder").invoke(null);
            for (Object o : options) call(builder, "add", o);
            return call(builder, "build");
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            if (!failureLogged) {
                failureLogged = true;
                BetterCubicChunks.LOGGER.warn(
                        "Could not add the vertical render distance to Sodium's video settings; "
                                + "set verticalViewDistance in config/bettercubicchunks.json instead", e);
            }
            return group;
        }
    }

    /**
     * {@code OptionImpl.createBuilder(int.class, new MinecraftOptionsStorage())}
     * with a 2..64 {@code SliderControl}, set and get through
     * {@link VerticalDistanceOption}.
     */
    private static Object buildOption(ClassLoader loader) throws ReflectiveOperationException {
        // createBuilder is looked up by exact parameter types, so the storage interface class is
        // passed rather than the concrete storage class.
        Class<?> storageCls = Class.forName(OPTIONS + "storage.OptionStorage", true, loader);
        Object storage = Class.forName(OPTIONS + "storage.MinecraftOptionsStorage", true, loader)
                .getConstructor().newInstance();

        Object builder = Class.forName(OPTIONS + "OptionImpl", true, loader)
                .getMethod("createBuilder", Class.class, storageCls)
                .invoke(null, int.class, storage);

        call(builder, "setName", Component.translatable("bettercubicchunks.options.verticalDistance"));
        call(builder, "setTooltip", Component.translatable("bettercubicchunks.options.verticalDistance.tooltip"));

        Object formatter = Class.forName(OPTIONS + "control.ControlValueFormatter", true, loader)
                .getMethod("translateVariable", String.class).invoke(null, "bettercubicchunks.options.cubes");
        Constructor<?> slider = Class.forName(OPTIONS + "control.SliderControl", true, loader)
                .getConstructors()[0];
        // Sodium calls this with the built option; Function cannot throw checked exceptions, so a
        // reflective failure is rethrown unchecked, and the slider steps by 1 between MIN and MAX.
        Function<Object, Object> control = opt -> {
            try {
                return slider.newInstance(opt, VerticalDistanceOption.MIN, VerticalDistanceOption.MAX, 1, formatter);
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        call(builder, "setControl", control);

        // The storage instance is ignored and values go straight to VerticalDistanceOption; the
        // cast expects Sodium to pass a boxed Integer.
        BiConsumer<Object, Object> setter = (storageInstance, value) -> VerticalDistanceOption.set((Integer) value);
        Function<Object, Object> getter = storageInstance -> VerticalDistanceOption.get();
        call(builder, "setBinding", setter, getter);

        Class<?> impact = Class.forName(OPTIONS + "OptionImpact", true, loader);
        // A missing HIGH constant throws IllegalArgumentException, which addTo catches as a
        // RuntimeException.
        Object high = Enum.valueOf(impact.asSubclass(Enum.class), "HIGH");
        call(builder, "setImpact", high);

        return call(builder, "build");
    }

    /** Invokes the first public method with the given name whose parameters accept the arguments. */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        outer:
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                // isInstance is false for a null argument and for a primitive parameter type, so
                // such methods are skipped; lambdas match here through the BiConsumer and Function
                // interfaces they implement.
                if (!types[i].isInstance(args[i])) continue outer;
            }
            return method.invoke(target, args);
        }
        // Reached when no public method has this name, arity and compatible argument types.
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
