/* Stand-in of the Bukkit API: a configuration kept as YAML text, read and written by SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        // Copy-defaults stores the missing defaults in this configuration on save, so isSet then
        // answers true for them; Bukkit only lists defaults among keys and values.
        if (options.copyDefaults() && getDefaults() != null) {
            copyFrom(getDefaults());
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        return text.append(map.isEmpty() ? "" : new Yaml(dumper).dump(toMap())).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object values;
        try {
            values = new Yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Not valid YAML", e);
        }
        if (values != null && !(values instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        map.clear();
        if (values != null) {
            ((Map<?, ?>) values).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    /** Reads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception ignored) {
            // Bukkit logs this; an empty configuration is answered either way.
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception ignored) {
            // As above.
        }
        return config;
    }
}
