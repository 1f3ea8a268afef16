// Stand-in for NeoForge's ModConfigSpec: the builder calls the mod's Config makes, and the values it
// reads. ModContainer.registerConfig corrects a loaded TOML file with correct() and binds it with bind().
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.EnumGetMethod;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Replaces every missing or rejected entry of config with what the spec accepts and gives each
     * entry its comment. Returns how many entries were replaced.
     */
    public int correct(CommentedConfig config) {
        // Entries that the spec does not define stay in the file here, while NeoForge's correct
        // removes them.
        int corrected = 0;
        for (ConfigValue<?> value : values) {
            Object stored = config.get(value.path);
            Object accepted = value.correct(stored);
            if (!Objects.equals(stored, accepted)) {
                config.set(value.path, accepted);
                corrected++;
            }
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
        return corrected;
    }

    /** Makes each value read what the corrected config holds. */
    public void bind(CommentedConfig config) {
        for (ConfigValue<?> value : values) value.load(config.get(value.path));
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Drops any pending comment, whereas NeoForge attaches it to the pushed section.
         */
        public Builder push(String name) {
            section.add(name);
            comment = null;
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(path(name), comment, defaultValue));
        }

        /** newElement gives the entry a config screen adds; elementCheck decides which entries stay. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementCheck) {
            // newElement is never stored or used in this stub.
            return add(new ListValue<>(path(name), comment, defaultValue, elementCheck));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), comment, defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        private <C extends ConfigValue<?>> C add(C value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        T value;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Returns the default until bind runs, unlike NeoForge, which throws
            // IllegalStateException when a value is read before its config is loaded.
            return value;
        }

        /** The stored value when this entry accepts it, else its default. */
        Object correct(Object stored) {
            return stored != null && defaultValue.getClass().isInstance(stored) ? stored : defaultValue;
        }

        @SuppressWarnings("unchecked")
        void load(Object stored) {
            value = (T) stored;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, String comment, T defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        Object correct(Object stored) {
            return stored != null && EnumGetMethod.NAME_IGNORECASE.validate(stored, defaultValue.getDeclaringClass()) ? stored : defaultValue.name();
        }

        @Override
        void load(Object stored) {
            value = EnumGetMethod.NAME_IGNORECASE.get(stored, defaultValue.getDeclaringClass());
        }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementCheck;

        ListValue(List<String> path, String comment, List<? extends T> defaultValue, Predicate<Object> elementCheck) {
            super(path, comment, defaultValue);
            this.elementCheck = elementCheck;
        }

        @Override
        Object correct(Object stored) {
            return stored instanceof List<?> list ? list.stream().filter(elementCheck).toList() : defaultValue;
        }
    }
}
