/* Replacement of YukinoaAPI: folders, files extracted from the plug-in's jar and YAML files of
 * its data folder. */
package pers.tany.yukinoaapi.interfacepart.configuration;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class IConfig {
    private IConfig() {
    }

    private static String path(String dir, String name) {
        return dir.isEmpty() ? name : dir + "/" + name;
    }

    public static void createDir(JavaPlugin plugin, String dir) {
        new File(plugin.getDataFolder(), dir).mkdirs();
    }

    /** Copies dir/fileName from the jar when the file is missing or overwrite is set; answers
     * whether it was written. */
    public static boolean createResource(JavaPlugin plugin, String dir, String fileName, boolean overwrite) {
        File file = new File(plugin.getDataFolder(), path(dir, fileName));
        if (file.exists() && !overwrite) {
            return false;
        }
        try (InputStream in = plugin.getResource(path(dir, fileName))) {
            if (in == null) {
                return false;
            }
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** dir/name.yml of the data folder, or null when it is missing or does not parse. */
    public static YamlConfiguration loadConfig(JavaPlugin plugin, String dir, String name) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(new File(plugin.getDataFolder(), path(dir, name + ".yml")));
            return config;
        } catch (Exception e) {
            return null;
        }
    }
}
