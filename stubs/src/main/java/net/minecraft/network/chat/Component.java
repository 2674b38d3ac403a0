// Stand-in for Minecraft's Component, not the real one: a piece of display text.
package net.minecraft.network.chat;

import java.util.StringJoiner;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    String getString();

    default ComponentContents getContents() {
        return null;
    }

    static Component literal(String text) {
        return () -> text;
    }

    static Component empty() {
        return literal("");
    }

    static Component translatable(String key, Object... args) {
        TranslatableContents contents = new TranslatableContents(key, null, args);
        return new Component() {
            @Override
            public String getString() {
                // No language is loaded: the key, then its arguments in brackets.
                if (args.length == 0) return key;
                StringJoiner shown = new StringJoiner(", ", key + "[", "]");
                for (Object arg : args) shown.add(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                return shown.toString();
            }

            @Override
            public ComponentContents getContents() {
                return contents;
            }
        };
    }
}
