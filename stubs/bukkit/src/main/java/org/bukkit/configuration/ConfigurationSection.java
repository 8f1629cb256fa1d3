/* Stand-in of the Bukkit API: a section of a configuration, read and written by dotted paths,
 * with the defaults of its root answering paths that it does not hold. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    private ConfigurationSection defaults;

    public ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    private Object own(String path) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection next)) {
                return null;
            }
            section = next;
        }
        return section.map.get(keys[keys.length - 1]);
    }

    /** The value held at the path, else def; the defaults are not asked. */
    public Object get(String path, Object def) {
        Object value = own(path);
        return value != null ? value : def;
    }

    /** The value held at the path, else the root's default for it. */
    public Object get(String path) {
        ConfigurationSection rootDefaults = root.defaults;
        return get(path, rootDefaults == null ? null : rootDefaults.get(fullPath.isEmpty() ? path : fullPath + "." + path));
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = def == null ? get(path) : get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null) {
                    list.add(value.toString());
                }
            }
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The keys of this section; only the top level is listed here, whatever deep says. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return own(path) != null;
    }

    /** Sets the value at the path: null removes it, a map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (!(map.get(key) instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                createSection(key);
            }
            ((ConfigurationSection) map.get(key)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection section = new ConfigurationSection(this, path);
            values.forEach((key, child) -> section.set(String.valueOf(key), child));
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) own(path);
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new ConfigurationSection();
        }
        defaults.set(path, value);
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    /** Puts each default value that this section lacks into it. */
    protected void copyFrom(ConfigurationSection from) {
        from.map.forEach((key, value) -> {
            if (!map.containsKey(key)) {
                set(key, value instanceof ConfigurationSection section ? section.toMap() : value);
            } else if (value instanceof ConfigurationSection section && map.get(key) instanceof ConfigurationSection mine) {
                mine.copyFrom(section);
            }
        });
    }

    /** The values of this section as nested maps. */
    public Map<String, Object> toMap() {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> values.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return values;
    }
}
