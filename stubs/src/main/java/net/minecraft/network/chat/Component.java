// Stand-in of the host (Minecraft 1.21.1): chat text, literal or translated from the lang files.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(null, text, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, null, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
