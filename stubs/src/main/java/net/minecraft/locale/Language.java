// Stand-in of the host (Minecraft 1.21.1): English texts read from assets/<namespace>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        addNamespace("minecraft");
    }

    private Language() {}

    /** Reads every en_us.json of a namespace on the classpath. */
    public static synchronized void addNamespace(String namespace) {
        try {
            // Only namespaces passed here are read, from the classpath; the game's client language
            // reads every namespace's lang files through its resource packs.
            Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    json.entrySet().forEach(e -> TEXTS.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized String getOrDefault(String key) {
        return TEXTS.getOrDefault(key, key);
    }
}
