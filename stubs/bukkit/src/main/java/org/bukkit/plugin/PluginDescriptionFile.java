/* Stand-in of the Bukkit API: what a plug-in's plugin.yml says: name, main class, version,
 * dependencies and commands with their aliases. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> values;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    /**
     * No checks in this stub, unlike Bukkit, which throws InvalidDescriptionException when name,
     * main or version is missing; here those getters then give the text "null".
     */
    public PluginDescriptionFile(InputStream stream) {
        this.values = new Yaml().load(stream);
        if (values.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((name, command) -> commands.put(String.valueOf(name),
                    command instanceof Map<?, ?> options ? list(options.get("aliases")) : List.of()));
        }
    }

    private static List<String> list(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> values) {
            values.forEach(item -> list.add(String.valueOf(item)));
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public List<String> getDepend() {
        return list(values.get("depend"));
    }

    /** Each command's name with its aliases. */
    public Map<String, List<String>> getCommands() {
        return commands;
    }
}
