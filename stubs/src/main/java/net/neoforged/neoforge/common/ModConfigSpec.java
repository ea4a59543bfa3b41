// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults, ranges and comments, bound to a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fixed set of values, each at a dotted path with a default, a validity test and an optional
 * comment. Values cannot be read or set before {@link #bind} has attached the spec to its file
 * (FML's ModConfig does that when it loads the file); they throw IllegalStateException until then.
 */
public class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModConfigSpec");

    private final List<ConfigValue<?>> values = new ArrayList<>();
    private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
    private volatile CommentedFileConfig file;

    private ModConfigSpec() {}

    /**
     * Attaches the spec to a file config whose contents have been read (or are empty). Every
     * value missing, of the wrong type or out of range is set to its default; the config is
     * rebuilt in spec order with the spec's comments, and keys the spec does not know are
     * dropped. Writing the file is left to the caller.
     *
     * @return the number of values that were missing or invalid
     */
    public synchronized int bind(CommentedFileConfig config) {
        List<Object> read = new ArrayList<>();
        for (ConfigValue<?> v : values) read.add(config.get(v.path));
        config.clear();
        config.clearComments();
        int corrected = 0;
        for (int i = 0; i < values.size(); i++) {
            ConfigValue<?> v = values.get(i);
            Object raw = read.get(i);
            if (raw == null || !v.validator.test(raw)) {
                if (raw != null) {
                    LOGGER.warn("Config value {} = {} in {} is invalid, reset to its default {}",
                            String.join(".", v.path), raw, config.getNioPath(), v.defaultValue);
                }
                raw = v.defaultValue;
                corrected++;
            }
            v.load(raw);
            config.set(v.path, v.toStored());
            if (v.comment != null) config.setComment(v.path, v.comment);
        }
        sectionComments.forEach(config::setComment);
        this.file = config;
        return corrected;
    }

    /** Writes the current values (including ones changed by {@link ConfigValue#set}) to the file. */
    public synchronized void save() {
        requireLoaded("save");
        file.save();
    }

    private CommentedFileConfig requireLoaded(String what) {
        CommentedFileConfig f = file;
        if (f == null) {
            throw new IllegalStateException("Cannot " + what + " config value before the config is loaded");
        }
        return f;
    }

    /** Declares the values of a spec, section by section. */
    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        /** Comment for the next {@code push} or {@code define*}; each string is one line. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        /** Opens a section; following values live inside it until {@link #pop()}. */
        public Builder push(String name) {
            currentPath.add(name);
            if (pendingComment != null) {
                spec.sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("pop() without push()");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(spec, path(name), defaultValue, takeComment(null)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            checkRange(defaultValue, min, max, name);
            Predicate<Object> valid = o -> (o instanceof Integer || o instanceof Long)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max;
            return add(new IntValue(spec, path(name), defaultValue, valid,
                    takeComment("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            checkRange(defaultValue, min, max, name);
            Predicate<Object> valid = o -> o instanceof Number
                    && ((Number) o).doubleValue() >= min && ((Number) o).doubleValue() <= max;
            return add(new DoubleValue(spec, path(name), defaultValue, valid,
                    takeComment("Range: " + min + " ~ " + max)));
        }

        /**
         * A list value. The whole list is invalid (and reset to the default on load) when it is
         * not a list or when any element fails {@code elementValidator}.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            Predicate<Object> valid = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            @SuppressWarnings("unchecked")
            Function<Object, List<? extends T>> convert = o -> List.copyOf((List<? extends T>) o);
            return add(new ConfigValue<>(spec, path(name), List.copyOf(defaultValue), valid, convert,
                    takeComment(null)));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unclosed section " + currentPath);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            spec.values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.add(name);
            return List.copyOf(p);
        }

        private String takeComment(String extraLine) {
            String c = pendingComment;
            pendingComment = null;
            if (extraLine == null) return c;
            return c == null ? extraLine : c + "\n" + extraLine;
        }

        private static void checkRange(double def, double min, double max, String name) {
            if (min > max || def < min || def > max) {
                throw new IllegalArgumentException("Default of " + name + " is outside " + min + " ~ " + max);
            }
        }
    }

    /** One value of the spec. Reads are lock-free; {@link #set} also updates the file's contents. */
    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final Function<Object, T> convert;
        private final String comment;
        private volatile T value;

        ConfigValue(ModConfigSpec spec, List<String> path, T defaultValue, Predicate<Object> validator,
                    Function<Object, T> convert, String comment) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.convert = convert;
            this.comment = comment;
        }

        public T get() {
            spec.requireLoaded("get");
            return value;
        }

        /** Changes the value in memory and in the file's contents; {@link ModConfigSpec#save()} writes it. */
        public void set(T newValue) {
            synchronized (spec) {
                CommentedFileConfig f = spec.requireLoaded("set");
                value = convert.apply(newValue);
                f.set(path, toStored());
            }
        }

        private void load(Object raw) {
            value = convert.apply(raw);
        }

        /** Lists go into the file as mutable copies, the way the TOML parser hands them out. */
        private Object toStored() {
            return value instanceof List<?> list ? new ArrayList<>(list) : value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, List<String> path, boolean defaultValue, String comment) {
            super(spec, path, defaultValue, o -> o instanceof Boolean, o -> (Boolean) o, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec spec, List<String> path, int defaultValue, Predicate<Object> validator, String comment) {
            super(spec, path, defaultValue, validator, o -> ((Number) o).intValue(), comment);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ModConfigSpec spec, List<String> path, double defaultValue, Predicate<Object> validator, String comment) {
            super(spec, path, defaultValue, validator, o -> ((Number) o).doubleValue(), comment);
        }
    }
}
