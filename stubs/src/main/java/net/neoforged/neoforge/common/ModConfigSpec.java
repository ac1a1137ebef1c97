// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: a config's values with their sections,
// defaults and validation; comments are not kept. A value reads its default until it is loaded; as NeoForge does,
// a loaded number out of its range is corrected to the nearest bound, and a value of the wrong type or one that
// fails its validator is corrected to the default.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Takes each value from the config, or its default where the config lacks it or holds an invalid one. */
    public void acceptConfig(UnmodifiableConfig config) {
        for (var value : values) value.load(config == null ? null : config.get(value.path));
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String comment) {
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            var path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(path(name), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, Supplier<List<? extends T>> defaultSupplier,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(name), defaultSupplier, raw -> {
                if (!(raw instanceof List<?> list)) return null;
                // One failing element sends the whole list back to its default through load,
                // whereas NeoForge's correction removes only the failing elements and keeps the
                // rest.
                for (Object element : list) if (!elementValidator.test(element)) return null;
                @SuppressWarnings("unchecked") var checked = (List<? extends T>) List.copyOf(list);
                return checked;
            }));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        /** Turns a raw config value into T, or null when it is invalid. */
        private final Function<Object, T> converter;
        private T value;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Function<Object, T> converter) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
            this.converter = converter;
        }

        public T getDefault() { return defaultSupplier.get(); }
        @Override public T get() { return value == null ? getDefault() : value; }

        void load(Object raw) {
            T converted = raw == null ? null : converter.apply(raw);
            value = converted == null ? getDefault() : converted;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, raw -> raw instanceof Integer || raw instanceof Long
                    ? (int) Math.max(min, Math.min(max, ((Number) raw).longValue())) : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, () -> defaultValue, raw -> raw instanceof Number n
                    ? Math.max(min, Math.min(max, n.doubleValue())) : null);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, () -> defaultValue, raw -> {
                for (T constant : defaultValue.getDeclaringClass().getEnumConstants())
                    if (constant.name().equalsIgnoreCase(String.valueOf(raw))) return constant;
                return null;
            });
        }
    }
}
