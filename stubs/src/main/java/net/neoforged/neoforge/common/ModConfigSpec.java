// Stand-in for NeoForge's ModConfigSpec: the declared values with their paths, defaults, ranges and
// comments. A value set outside its range is corrected to the default, as a loaded file would be.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = Collections.unmodifiableMap(values); }

    private boolean loaded;

    /** Whether a config file has been read into this spec (the launcher loads it). */
    public boolean isLoaded() { return loaded; }

    public void setLoaded() { loaded = true; }

    /** Every declared value by its dotted path, in declaration order. */
    public Map<String, ConfigValue<?>> getValues() { return values; }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            values.put(value.getPath(), value);
            comment = "";
            return value;
        }

        private String path(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return String.join(".", full);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(path(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(path(name), comment, defaultValue, v -> v >= min && v <= max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(path(name), comment, defaultValue, v -> v >= min && v <= max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(name, new EnumValue<>(path(name), comment, defaultValue));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private final Predicate<T> valid;
        private T value;

        ConfigValue(String path, String comment, T defaultValue, Predicate<T> valid) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.value = defaultValue;
        }

        @Override
        public T get() { return value; }

        public T getDefault() { return defaultValue; }

        public String getPath() { return path; }

        public String getComment() { return comment; }

        /**
         * NeoForge's set stores the value as given, without checking it; this stub checks it at
         * once.
         */
        public void set(T newValue) { value = newValue != null && valid.test(newValue) ? newValue : defaultValue; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) { super(path, comment, defaultValue, v -> true); }

        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, Predicate<Integer> valid) { super(path, comment, defaultValue, valid); }

        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String comment, double defaultValue, Predicate<Double> valid) { super(path, comment, defaultValue, valid); }

        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, String comment, E defaultValue) { super(path, comment, defaultValue, v -> true); }
    }
}
