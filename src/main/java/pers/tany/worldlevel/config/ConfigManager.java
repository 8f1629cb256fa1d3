/*
 * Reads config.yml into typed fields that the rest of the plugin reads through getters. loadConfig
 * is the single entry point: it fetches the file, copies the top-level scalar and list settings,
 * then rebuilds the per-level override map and the per-world range map, and finally clamps the
 * level bounds. Both maps are created once in the constructor and cleared on each load, so a
 * repeated load replaces entries rather than merging them. Percent-style settings pass through
 * IDouble.percentageNumber before being stored as doubles.
 */
package pers.tany.worldlevel.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.worldlevel.Main;
import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;
import pers.tany.yukinoaapi.interfacepart.other.IDouble;

/**
 * config 配置管理器
 * 负责加载和管理 config.yml 中的所有配置
 */
public class ConfigManager {

    /**
     * Used to load the file, to log warnings and errors, and to look up localized messages through
     * its language manager.
     */
    private final Main plugin;
    /**
     * Holds the last loaded document; after a failed load it is an empty YamlConfiguration, so
     * getConfig does not return null once loadConfig has run.
     */
    private YamlConfiguration config;

    // 默认配置
    private int defaultWorldLevel;
    private int maxWorldLevel;
    private double defaultDropRate;
    private double upDropRate;
    private double increaseDamageTaken;
    private int reduceAttackPower;
    private int extraHealth;
    private double extraHealthPercentage;
    private int extraDamage;
    private double extraDamagePercentage;
    private double extraSpeedPercentage;
    private boolean canPickupItem;

    // 黑名单
    private List<String> entityBlackList;
    private List<String> blackType;

    // 自定义等级数据
    private Map<Integer, CustomLevelData> customWorldLevels;

    // 世界级别范围配置
    private Map<String, int[]> individualWorlds; // worldName -> [min, max]

    /**
     * The two maps are allocated here and only cleared afterwards, so they are never null even
     * before the first loadConfig call.
     */
    public ConfigManager(Main plugin) {
        this.plugin = plugin;
        this.customWorldLevels = new HashMap<>();
        this.individualWorlds = new HashMap<>();
    }

    /**
     * 加载配置文件
     */
    public void loadConfig() {
        // When loading fails the method returns early with an empty document, so the setting
        // fields keep whatever an earlier successful load put in them.
        config = IConfig.loadConfig(plugin, "", "config");
        if (config == null) {
            plugin.sendError(plugin.getLanguageManager().getMessage("error.config-load-failed"));
            config = new YamlConfiguration();
            return;
        }

        // 加载默认配置
        defaultWorldLevel = config.getInt("DefaultWorldLevel", 0);
        // Each key falls back to a literal default when absent; the same literals reappear for
        // every level entry in loadCustomWorldLevels.
        maxWorldLevel = config.getInt("MaxWorldLevel", 8);
        // Percentage strings such as the default "100%" are stored as whatever
        // IDouble.percentageNumber returns, not as raw text.
        defaultDropRate = IDouble.percentageNumber(config.getString("DefaultDropRate", "100%"));
        upDropRate = IDouble.percentageNumber(config.getString("UpDropRate", "50%"));
        increaseDamageTaken = IDouble.percentageNumber(config.getString("IncreaseDamageTaken", "100%"));
        reduceAttackPower = config.getInt("ReduceAttackPower", 100);
        extraHealth = config.getInt("ExtraHealth", 5);
        extraHealthPercentage = IDouble.percentageNumber(config.getString("ExtraHealthPercentage", "50%"));
        extraDamage = config.getInt("ExtraDamage", 2);
        extraDamagePercentage = IDouble.percentageNumber(config.getString("ExtraDamagePercentage", "20%"));
        extraSpeedPercentage = IDouble.percentageNumber(config.getString("ExtraSpeedPercentage", "10%"));
        canPickupItem = config.getBoolean("CanPickupItem", false);

        // 加载黑名单
        entityBlackList = config.getStringList("EntityBlackList");
        // getStringList gives an empty list for a missing key, so a config without these keys
        // yields empty blacklists.
        blackType = config.getStringList("BlackType");

        // 加载自定义等级
        loadCustomWorldLevels();

        // 加载世界级别范围
        loadIndividualWorlds();

        // 验证配置
        validateConfig();
    }

    /**
     * 加载自定义世界等级
     */
    private void loadCustomWorldLevels() {
        // Cleared first so a level removed from the file disappears after a reload instead of
        // lingering.
        customWorldLevels.clear();
        // With no CustomWorldLevel section the map stays empty and hasCustomWorldLevel is false
        // for every level.
        ConfigurationSection section = config.getConfigurationSection("CustomWorldLevel");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            try {
                // Keys are parsed as integers, so "01" and "1" both become level 1 and the later
                // one overwrites the earlier. A key such as "five" throws, is warned about and
                // skipped.
                int level = Integer.parseInt(key);
                CustomLevelData data = new CustomLevelData();

                // The trailing dot lets field names be appended directly, e.g.
                // "CustomWorldLevel.3.ExtraHealth".
                String path = "CustomWorldLevel." + key + ".";
                // Missing fields inside a level entry fall back to built-in literals, not to the
                // top-level values read in loadConfig.
                data.upDropRate = IDouble.percentageNumber(config.getString(path + "UpDropRate", "50%"));
                data.increaseDamageTaken = IDouble.percentageNumber(config.getString(path + "IncreaseDamageTaken", "100%"));
                data.reduceAttackPower = config.getInt(path + "ReduceAttackPower", 100);
                data.extraHealth = config.getInt(path + "ExtraHealth", 5);
                data.extraHealthPercentage = IDouble.percentageNumber(config.getString(path + "ExtraHealthPercentage", "50%"));
                data.extraDamage = config.getInt(path + "ExtraDamage", 2);
                data.extraDamagePercentage = IDouble.percentageNumber(config.getString(path + "ExtraDamagePercentage", "20%"));
                data.extraSpeedPercentage = IDouble.percentageNumber(config.getString(path + "ExtraSpeedPercentage", "10%"));

                customWorldLevels.put(level, data);
            } catch (NumberFormatException e) {
                plugin.sendWarning("Invalid custom level key: " + key);
            }
        }
    }

    /**
     * 加载独立世界配置
     */
    private void loadIndividualWorlds() {
        individualWorlds.clear();
        ConfigurationSection section = config.getConfigurationSection("Individual");
        if (section == null) {
            return;
        }

        for (String worldName : section.getKeys(false)) {
            // Values without a colon are skipped without any warning.
            String value = config.getString("Individual." + worldName);
            if (value != null && value.contains(":")) {
                try {
                    // Example: "3:7" stores [3, 7]; "3:" splits into one part, so parts[1] throws
                    // and a warning is logged; "a:5" fails parsing the same way. Anything after a
                    // second colon is ignored.
                    String[] parts = value.split(":");
                    int min = Integer.parseInt(parts[0]);
                    int max = Integer.parseInt(parts[1]);
                    individualWorlds.put(worldName, new int[] { min, max });
                } catch (Exception e) {
                    plugin.sendWarning("Invalid individual world config: " + worldName + " = " + value);
                }
            }
        }
    }

    /**
     * 验证配置
     */
    private void validateConfig() {
        if (defaultWorldLevel < 0) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-default-level"));
            defaultWorldLevel = 0;
        }
        if (maxWorldLevel < 0) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-max-level"));
            maxWorldLevel = 8;
        }
        // This check runs after the max reset, so it compares against the corrected value: default
        // 10 with max -1 first turns max into 8, then 10 > 8 resets default to 0.
        if (defaultWorldLevel > maxWorldLevel) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.default-exceeds-max"));
            defaultWorldLevel = 0;
        }
    }

    /**
     * 检查世界等级是否有自定义配置
     */
    public boolean hasCustomWorldLevel(int level) {
        return customWorldLevels.containsKey(level);
    }

    /**
     * 获取自定义等级数据
     */
    public CustomLevelData getCustomLevelData(int level) {
        // Returns null for a level with no entry of its own, so callers that skip
        // hasCustomWorldLevel must handle null.
        return customWorldLevels.get(level);
    }

    /**
     * 获取世界级别范围
     */
    public int[] getWorldLevelRange(String worldName) {
        // Returns null for a world not listed under Individual; otherwise the stored two-element
        // [min, max] array itself.
        return individualWorlds.get(worldName);
    }

    // Getters
    public int getDefaultWorldLevel() {
        return defaultWorldLevel;
    }

    public int getMaxWorldLevel() {
        return maxWorldLevel;
    }

    public double getDefaultDropRate() {
        return defaultDropRate;
    }

    public double getUpDropRate() {
        return upDropRate;
    }

    public double getIncreaseDamageTaken() {
        return increaseDamageTaken;
    }

    public int getReduceAttackPower() {
        return reduceAttackPower;
    }

    public int getExtraHealth() {
        return extraHealth;
    }

    public double getExtraHealthPercentage() {
        return extraHealthPercentage;
    }

    public int getExtraDamage() {
        return extraDamage;
    }

    public double getExtraDamagePercentage() {
        return extraDamagePercentage;
    }

    public double getExtraSpeedPercentage() {
        return extraSpeedPercentage;
    }

    public boolean isCanPickupItem() {
        return canPickupItem;
    }

    /**
     * Returns the list from the last successful load; it stays null if no load has succeeded yet.
     */
    public List<String> getEntityBlackList() {
        return entityBlackList;
    }

    public List<String> getBlackType() {
        return blackType;
    }

    public YamlConfiguration getConfig() {
        return config;
    }

    /**
     * 自定义世界等级数据类
     */
    public static class CustomLevelData {
        /**
         * Filled field by field in loadCustomWorldLevels; there is no drop-rate default here, so
         * DefaultDropRate has no per-level counterpart.
         */
        public double upDropRate;
        public double increaseDamageTaken;
        public int reduceAttackPower;
        public int extraHealth;
        public double extraHealthPercentage;
        public int extraDamage;
        public double extraDamagePercentage;
        public double extraSpeedPercentage;
    }
}
