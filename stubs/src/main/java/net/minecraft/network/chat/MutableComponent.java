// Stand-in of the host (Minecraft 1.21.1): a component that more text can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String key;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(String more) {
        return append(Component.literal(more));
    }

    public MutableComponent append(Component more) {
        siblings.add(more);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : format());
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    private String format() {
        String pattern = Language.getOrDefault(key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            // String.format runs here, so patterns such as %d work; the game's translations
            // understand only %s, %1$s-style and %% placeholders.
            return String.format(pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public String toString() { return getString(); }
}
