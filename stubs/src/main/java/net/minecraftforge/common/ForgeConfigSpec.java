// Forge 1.20.1 stand-in, compile-only: the older Forge-era classes compile against it; nothing runs it.
// Values are plain holders of their defaults.
package net.minecraftforge.common;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    public static class Builder {
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String path) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            return new ConfigValue<>(defaultValue);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return new ConfigValue<>(defaultValue);
        }

        public ConfigValue<Boolean> define(String path, boolean defaultValue) {
            return new ConfigValue<>(defaultValue);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec();
        }
    }

    public static class ConfigValue<T> {
        private final T value;

        ConfigValue(T value) {
            this.value = value;
        }

        /**
         * This always gives the default, while Forge gives the loaded file's value and throws
         * before the config is loaded.
         */
        public T get() {
            return value;
        }
    }
}
