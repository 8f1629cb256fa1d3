/*
 * Keeps per-player world levels in a HashMap cache that mirrors the Level section of data.yml.
 * loadData creates and reads the file and refills the cache. setPlayerLevel and clearPlayerData
 * change the cache and the in-memory YAML together, and nothing reaches disk until saveData is
 * called. Players without a record read as the default level currently set in ConfigManager.
 */
package pers.tany.worldlevel.config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.worldlevel.Main;
import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * data 数据管理器
 * 负责加载和管理 data.yml 中的玩家等级数据
 */
public class DataManager {

    private final Main plugin;
    /**
     * In-memory copy of data.yml; every edit lands here first and only saveData writes it out.
     */
    private YamlConfiguration dataConfig;

    // 内存缓存：玩家名 -> 世界等级
    private Map<String, Integer> playerLevels;

    public DataManager(Main plugin) {
        this.plugin = plugin;
        this.playerLevels = new HashMap<>();
    }

    /**
     * 加载数据文件
     */
    public void loadData() {
        // 如有需要，创建默认 data.yml
        IConfig.createResource(plugin, "", "data.yml", false);

        // On load failure the cache is not refilled, so it keeps any records from a previous load.
        dataConfig = IConfig.loadConfig(plugin, "", "data");
        if (dataConfig == null) {
            plugin.sendError(plugin.getLanguageManager().getMessage("error.data-load-failed"));
            dataConfig = new YamlConfiguration();
            return;
        }

        // 加载缓存
        loadCache();
        plugin.sendMessage("§7[§bWorldLevel§7] §7Loaded " + playerLevels.size() + " player records");
    }

    /**
     * 加载玩家等级数据到内存缓存
     */
    private void loadCache() {
        playerLevels.clear();
        // When Level is absent an empty section is created, so the next save writes the key even
        // with no players.
        if (!dataConfig.contains("Level")) {
            dataConfig.createSection("Level");
            return;
        }

        ConfigurationSection levelSection = dataConfig.getConfigurationSection("Level");
        if (levelSection == null) {
            return;
        }

        for (String playerName : levelSection.getKeys(false)) {
            // A value that is not a number reads as 0.
            int level = levelSection.getInt(playerName, 0);
            playerLevels.put(playerName, level);
        }
    }

    /**
     * 获取玩家等级（从缓存）
     */
    public int getPlayerLevel(String playerName) {
        // The default is fetched on each call rather than stored, so players without a record
        // follow the current configured default.
        return playerLevels.getOrDefault(playerName, plugin.getConfigManager().getDefaultWorldLevel());
    }

    /**
     * 设置玩家等级（更新缓存和数据配置）
     */
    public void setPlayerLevel(String playerName, int level) {
        // Both stores are updated together so lookups and later saves agree; the file itself
        // changes only in saveData.
        playerLevels.put(playerName, level);
        dataConfig.set("Level." + playerName, level);
    }

    /**
     * 检查玩家是否有记录
     */
    public boolean hasPlayerData(String playerName) {
        return playerLevels.containsKey(playerName);
    }

    /**
     * 初始化玩家数据（无记录时使用默认等级）
     */
    public void initPlayerData(String playerName) {
        if (!hasPlayerData(playerName)) {
            setPlayerLevel(playerName, plugin.getConfigManager().getDefaultWorldLevel());
        }
    }

    /**
     * 获取所有玩家名
     */
    public Set<String> getAllPlayers() {
        // This is the map's live key view, so later sets and clears show through it, and removing
        // from it removes cache entries.
        return playerLevels.keySet();
    }

    /**
     * 清除玩家数据（同时从缓存和数据配置中删除）
     */
    public void clearPlayerData(String playerName) {
        playerLevels.remove(playerName);
        // Setting null removes the key from the YAML section.
        dataConfig.set("Level." + playerName, null);
    }

    /**
     * 保存数据到文件
     */
    public void saveData() {
        try {
            File dataFile = new File(plugin.getDataFolder(), "data.yml");
            // A failure is only logged; the cache and the in-memory YAML are unchanged, so a later
            // save can retry.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.sendError("Failed to save data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 重新加载数据文件
     */
    public void reloadData() {
        // Re-reads from disk, so any change not yet written by saveData is lost.
        loadData(); // 重新从文件加载
    }

    /**
     * 获取缓存大小
     */
    public int getCachedPlayerCount() {
        return playerLevels.size();
    }

    /**
     * 获取数据配置
     */
    @Deprecated
    public YamlConfiguration getDataConfig() {
        return dataConfig;
    }
}
