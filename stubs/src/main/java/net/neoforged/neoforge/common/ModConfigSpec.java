// Stand-in of the host (NeoForge 21.1): a typed TOML config spec and its builder.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A fixed set of values, each keyed by its push path plus its name. Values hold their defaults
 * until {@link #load(Path)} reads a file; {@link #save()} then writes the in-memory values back.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /**
     * Called by the host's loader. Creates the file when missing, reads every value (missing,
     * wrongly typed or out of range values fall back as the value type decides), then writes all
     * values and comments back so the file holds every key.
     */
    public synchronized void load(Path file) {
        this.file = file;
        write(true);
    }

    /** Writes the current in-memory values to the loaded file; does nothing before a load. */
    public synchronized void save() {
        if (file != null) {
            write(false);
        }
    }

    private void write(boolean read) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(file, TomlFormat.instance())
                .preserveInsertionOrder().sync().build()) {
            if (read) {
                cfg.load();
                for (ConfigValue<?> v : values) {
                    v.read(cfg.get(v.path));
                }
            }
            // Rebuilt from scratch so the file follows the spec's order (parsed tables are unordered).
            cfg.clear();
            for (ConfigValue<?> v : values) {
                cfg.set(v.path, v.get());
            }
            for (Map.Entry<List<String>, String> e : sectionComments.entrySet()) {
                cfg.setComment(e.getKey(), e.getValue());
            }
            for (ConfigValue<?> v : values) {
                if (v.comment != null) {
                    cfg.setComment(v.path, v.comment);
                }
            }
            cfg.save();
        }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String pendingComment;

        /** Sets the comment of the next pushed section or defined value. */
        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder push(String name) {
            current.add(name);
            String comment = takeComment();
            if (comment != null) {
                sectionComments.put(List.copyOf(current), comment);
            }
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            current.remove(current.size() - 1);
            pendingComment = null;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment()));
        }

        public ConfigValue<String> define(String name, String defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, takeComment(), min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, takeComment(), min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(current);
            path.add(name);
            return List.copyOf(path);
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        /** Stores the value in memory; {@link ModConfigSpec#save()} writes it to the file. */
        public void set(T value) {
            this.value = correct(value);
        }

        void read(Object raw) {
            this.value = correct(raw);
        }

        /** Returns raw when it fits this value, else the default (missing or wrong type). */
        @SuppressWarnings("unchecked")
        T correct(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : defaultValue;
        }
    }

    /** A number clamped into [min, max], or null for anything else (or NaN). */
    private static Double clamped(Object raw, double min, double max) {
        return raw instanceof Number n && !Double.isNaN(n.doubleValue()) ? Math.max(min, Math.min(max, n.doubleValue())) : null;
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    /** Any number is accepted, rounded and clamped into [min, max]; other types give the default. */
    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer correct(Object raw) {
            Double v = clamped(raw, min, max);
            return v == null ? defaultValue : (int) Math.round(v);
        }
    }

    /** Any number is accepted and clamped into [min, max]; other types (or NaN) give the default. */
    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Object raw) {
            Double v = clamped(raw, min, max);
            return v == null ? defaultValue : v;
        }
    }
}
