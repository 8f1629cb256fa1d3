/*
 * Runs the plugin's lifecycle. On enable it loads language text first and checks that the
 * YukinoaAPI scheduler class is present; it then loads config and player data, registers the
 * command handler and event listeners, and starts metrics. A static instance and getters hand the
 * managers to other code, and on disable data is saved and metrics stopped. Console helpers add a
 * localized prefix when the language manager exists and fall back to a fixed prefix otherwise.
 */
package pers.tany.worldlevel;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import pers.tany.worldlevel.bstats.Metrics;
import pers.tany.worldlevel.command.Commands;
import pers.tany.worldlevel.config.ConfigManager;
import pers.tany.worldlevel.config.DataManager;
import pers.tany.worldlevel.config.LanguageManager;
import pers.tany.worldlevel.listener.Events;
import pers.tany.worldlevel.listener.SpawnPickupListener;
import pers.tany.yukinoaapi.interfacepart.register.IRegister;

/**
 * WorldLevel插件主类
 * 继承自JavaPlugin并实现插件的核心功能
 */
public class Main extends JavaPlugin {

    private static Main instance;

    private ConfigManager configManager;

    private LanguageManager languageManager;

    private DataManager dataManager;

    private Metrics metrics;

    // BStats插件ID
    private static final int BSTATS_PLUGIN_ID = 29018;

    // 检查EntitySpawnEvent类是否可用
    public static final boolean HAS_ENTITY_SPAWN_EVENT = classExists("org.bukkit.event.entity.EntitySpawnEvent");

    @Override
    public void onEnable() {
        // Set before anything else so getInstance works for code run during the rest of enabling.
        instance = this;

        // Language is loaded before the dependency check because the failure message below is
        // looked up through it.
        this.languageManager = new LanguageManager(this);
        this.languageManager.loadLanguage();

        if (!classExists("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler")) {
            sendError(languageManager.getMessage("plugin.yukinoaapi-outdated"));
            // Returning here leaves configManager, dataManager and metrics null; onDisable checks
            // each for null, so disabling after this early exit does not fail.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.configManager = new ConfigManager(this);
        this.configManager.loadConfig();

        this.dataManager = new DataManager(this);
        this.dataManager.loadData();

        Commands commands = new Commands(this);
        IRegister.registerCommands(this, "WorldLevel", commands);
        // One Commands object serves as both executor and tab completer for the WorldLevel
        // command.
        this.getCommand("WorldLevel").setTabCompleter(commands);

        IRegister.registerEvents(this, new Events(this));

        // The spawn listener is registered only when the server has EntitySpawnEvent, detected
        // once when this class was loaded.
        if (HAS_ENTITY_SPAWN_EVENT) {
            IRegister.registerEvents(this, new SpawnPickupListener(this));
        }

        this.metrics = new Metrics(this, BSTATS_PLUGIN_ID);

        this.sendMessage(languageManager.getMessage("plugin.enabled"));
    }

    @Override
    public void onDisable() {
        if (dataManager != null) {
            dataManager.saveData();
        }
        if (metrics != null) {
            metrics.shutdown();
        }
        if (languageManager != null) {
            this.sendMessage(languageManager.getMessage("plugin.disabled"));
        }
    }

    /**
     * 发送普通消息到控制台
     */
    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * 发送警告消息到控制台
     */
    public void sendWarning(String message) {
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.warning-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            // Fixed fallback prefix used whenever the language manager has not been built yet.
            Bukkit.getConsoleSender().sendMessage("§e[WARNING] " + message);
        }
    }

    /**
     * 发送错误消息到控制台
     */
    public void sendError(String message) {
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.error-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§c[ERROR] " + message);
        }
    }

    /**
    * 检查指定类名是否存在
    */
    private static boolean classExists(String className) {
        // Class.forName also initializes the class when found; only ClassNotFoundException is
        // turned into false.
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 获取插件实例
     */
    public static Main getInstance() {
        return instance;
    }

    /**
     * 获取配置管理器
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * 获取语言管理器
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * 获取数据管理器
     */
    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * 获取BStats指标收集器
     */
    public Metrics getMetrics() {
        return metrics;
    }

}
