// Stand-in for NeoForge's ModConfigSpec: values defined under sections, each holding its default
// until a config file sets it; a number outside its range is corrected to the nearest bound.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Sets every value that the config holds; a key that it lacks keeps its value. */
    public void load(UnmodifiableConfig config) {
        // Values change only in memory and the file is never corrected or rewritten, while
        // NeoForge writes missing or corrected entries back to the file.
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            if (raw != null) {
                value.set(raw);
            }
        }
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        protected final List<String> path;
        protected T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.value = defaultValue;
        }

        /**
         * Here get returns the default until load sets a value and never throws, while NeoForge's
         * get throws an IllegalStateException before the config is loaded.
         */
        @Override
        public T get() {
            return value;
        }

        /** Takes a value read from a file; one of the wrong type is ignored. */
        abstract void set(Object raw);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        void set(Object raw) {
            if (raw instanceof Boolean flag) {
                value = flag;
            }
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        void set(Object raw) {
            if (raw instanceof Number number) {
                value = (int) Math.max(min, Math.min(max, number.longValue()));
            }
        }
    }
}
