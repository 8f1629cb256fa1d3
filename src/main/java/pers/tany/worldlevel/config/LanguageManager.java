/*
 * Chooses and loads the message file used for all plugin text, after first managing config.yml's
 * version. loadLanguage runs fixed steps in order: handleConfigVersion may back up, prefix or
 * overwrite config.yml and the language files; ensureAllLanguageFiles extracts any that are
 * missing; then the Language setting, or the system locale when it is "default", picks the file.
 * getMessage and getMessageList read from the loaded file, with the jar's English file set as
 * defaults for missing keys. Before loadLanguage has run, lookups return error markers.
 */
package pers.tany.worldlevel.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.worldlevel.Main;
import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * 语言管理器
 * 负责加载和管理多语言资源文件
 * 自动检测系统语言并加载对应的语言文件
 */
public class LanguageManager {

    private final Main plugin;
    /**
     * May name a language outside SUPPORTED_LANGUAGES when the setting points at a file the user
     * added to the lang folder.
     */
    private String currentLanguage;
    private FileConfiguration langConfig;
    private static final String DEFAULT_LANGUAGE = "en_us";
    /**
     * Decides which files are extracted when missing and which are overwritten on a major version
     * change.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en_us", "zh_cn");

    public LanguageManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * 加载语言文件
     */
    public void loadLanguage() {
        // 配置版本检查和自动更新
        handleConfigVersion();

        // 确保所有支持的语言文件都存在（如果 jar 中有）
        ensureAllLanguageFiles();

        // 获取 config.yml 中配置的语言
        // getConfig() keeps the file read at start until reloadConfig, so it is read again here:
        // an edited Language, or a config.yml just rewritten above, then takes effect.
        plugin.reloadConfig();
        String configLang = plugin.getConfig().getString("Language", DEFAULT_LANGUAGE);

        // 如果设置为 "default"，自动检测系统语言
        if ("default".equalsIgnoreCase(configLang)) {
            // Runs after the extraction above because detection picks a code only when its file
            // already exists in the lang folder.
            currentLanguage = detectSystemLanguage();
            plugin.getServer().getConsoleSender().sendMessage("§7[§bWorldLevel§7] §7Auto-detected system language: §b" + currentLanguage);
        } else {
            // Lowercased so that "ZH_CN" in the config matches zh_cn.yml.
            currentLanguage = configLang.toLowerCase();
        }

        // 尝试加载目标语言文件
        YamlConfiguration targetLangConfig = IConfig.loadConfig(plugin, "lang", currentLanguage);

        // 如果目标语言不存在，回退到默认语言
        if (targetLangConfig == null) {
            // Fallback chain: the chosen language, then en_us, then an empty config.
            plugin.getServer().getConsoleSender().sendMessage("§e[WorldLevel] Failed to load language file '" + currentLanguage + "', using default");
            currentLanguage = DEFAULT_LANGUAGE;
            targetLangConfig = IConfig.loadConfig(plugin, "lang", DEFAULT_LANGUAGE);
        }

        // 如果连默认语言都加载失败，使用空配置
        if (targetLangConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage("§c[WorldLevel] Failed to load language file, using empty config");
            // Returning here skips the jar defaults below, so every lookup reports a missing
            // message.
            langConfig = new YamlConfiguration();
            return;
        }

        langConfig = targetLangConfig;

        // 加载 jar 中的默认语言文件作为回退
        try {
            InputStream defStream = plugin.getResource("lang/" + DEFAULT_LANGUAGE + ".yml");
            if (defStream != null) {
                FileConfiguration defConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defStream, StandardCharsets.UTF_8)
                );
                // Keys absent from the chosen file now resolve to the jar's English text through
                // the defaults mechanism.
                langConfig.setDefaults(defConfig);
                defStream.close();
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage("§e[WorldLevel] Failed to load default language fallback: " + e.getMessage());
        }
    }

    /**
     * 确保所有支持的语言文件都存在
     */
    private void ensureAllLanguageFiles() {
        // 确保 lang 目录存在
        IConfig.createDir(plugin, "lang");

        // 统计创建的文件
        List<String> createdFiles = new ArrayList<>();
        List<String> skippedFiles = new ArrayList<>();

        // 遍历所有支持的语言文件
        for (String langCode : SUPPORTED_LANGUAGES) {
            String fileName = langCode + ".yml";
            File langFile = new File(plugin.getDataFolder(), "lang/" + fileName);

            // 如果文件不存在，尝试从 jar 中提取
            if (!langFile.exists()) {
                // Files already on disk are left as they are; only missing ones are extracted, and
                // a failed extraction is listed as skipped.
                boolean created = IConfig.createResource(plugin, "lang", fileName, false);
                if (created) {
                    createdFiles.add(fileName);
                } else {
                    skippedFiles.add(fileName);
                }
            }
        }

        // 发送创建报告
        if (!createdFiles.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage("§a[WorldLevel] Created language files: §b" + String.join(", ", createdFiles));
        }
        if (!skippedFiles.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage("§e[WorldLevel] Skipped (not in jar): §7" + String.join(", ", skippedFiles));
        }
    }

    /**
     * 检测系统语言
     * 使用系统 Locale
     */
    private String detectSystemLanguage() {
        Locale systemLocale = Locale.getDefault();
        String language = systemLocale.getLanguage().toLowerCase(); // e.g., "zh"
        String country = systemLocale.getCountry().toLowerCase();   // e.g., "cn"

        // 构建语言文件名：zh_cn, zh_tw, en_us, ja_jp, ko_kr 等
        String langCode = language + "_" + country;

        // 检查对应的语言文件是否存在
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        // Example: locale zh_TW gives "zh_tw"; if that file is missing, the variants below are
        // tried.
        if (langFile.exists()) {
            return langCode;
        }

        // 尝试一些常见变体
        String[] commonVariants = {language + "_" + language, language + "_cn", language + "_us", language + "_gb"};
        // With only en_us and zh_cn shipped, zh_TW reaches zh_cn through the third variant; a
        // locale with no country, such as plain fr, gives "fr_" and then tries fr_fr, fr_cn, fr_us
        // and fr_gb before ending at en_us.
        for (String variant : commonVariants) {
            File variantFile = new File(plugin.getDataFolder(), "lang/" + variant + ".yml");
            if (variantFile.exists()) {
                return variant;
            }
        }

        // 默认返回英语
        return DEFAULT_LANGUAGE;
    }

    /**
     * 处理配置版本更新
     * 如果大版本号不同，自动覆盖配置文件
     */
    private void handleConfigVersion() {
        String pluginVersion = plugin.getDescription().getVersion();
        File configFile = new File(plugin.getDataFolder(), "config.yml");

        boolean forceOverwrite = false;

        // Four outcomes: no file forces a fresh write; no ConfigVersion keeps the file and
        // prefixes the key; a different major version backs up and overwrites; a matching major
        // version leaves everything in place.
        if (configFile.exists()) {
            // 读取现有 config.yml 的版本号
            YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
            String configVersion = existingConfig.getString("ConfigVersion", "");

            int pluginMajor = extractMajorVersion(pluginVersion);
            // Example: plugin 2.1.0 against ConfigVersion 1.4 gives 2 and 1, so the file is
            // overwritten; two unparsable versions both give -1 and count as equal.
            int configMajor = extractMajorVersion(configVersion);

            // The empty check must come first: an empty version yields -1, which would differ from
            // any parsed plugin major and trigger an overwrite of an unversioned file.
            if (configVersion.isEmpty()) {
                // 无版本号：保留用户旧的 config.yml，仅追加 ConfigVersion 字段，语言文件不动
                prependConfigVersion(configFile, pluginVersion);
                plugin.getServer().getConsoleSender().sendMessage("§a[WorldLevel] Old config.yml kept, ConfigVersion " + pluginVersion + " added");
            } else if (pluginMajor != configMajor) {
                // 主版本号变化：备份旧配置，覆盖为 jar 内置的新配置
                forceOverwrite = true;
                // The backup runs before the overwrite; if the copy fails it is only logged and
                // the overwrite still happens.
                backupOldConfig(configFile, configVersion);
                plugin.getServer().getConsoleSender().sendMessage(
                    "§e[WorldLevel] Major version changed (" + configVersion + " → " + pluginVersion + "), overwriting config files"
                );
            }
        } else {
            // 首次安装或 config.yml 已被删除
            forceOverwrite = true;
        }

        // 写入 config.yml（forceOverwrite 为真时覆盖）
        IConfig.createResource(plugin, "", "config.yml", forceOverwrite);

        // 只有覆盖 config.yml 时才同步覆盖 lang 文件
        if (forceOverwrite) {
            // Language files are overwritten even if edited locally, but only together with a
            // config overwrite, so an unversioned or same-major install keeps its translations.
            IConfig.createDir(plugin, "lang");
            for (String langCode : SUPPORTED_LANGUAGES) {
                IConfig.createResource(plugin, "lang", langCode + ".yml", true);
            }
            // Checked so the update message is sent only when config.yml is present after the
            // write.
            if (configFile.exists()) {
                plugin.getServer().getConsoleSender().sendMessage("§a[WorldLevel] Config files updated to new version");
            }
        }
    }

    /**
     * 备份即将被覆盖的旧 config.yml，命名为 config-{旧版本}.yml.bak
     */
    private void backupOldConfig(File configFile, String configVersion) {
        String tag = configVersion.isEmpty() ? "old" : configVersion;
        // Example: version 1.4 gives config-1.4.yml.bak; with REPLACE_EXISTING a second overwrite
        // from the same version replaces the earlier backup.
        File backup = new File(plugin.getDataFolder(), "config-" + tag + ".yml.bak");
        try {
            Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getServer().getConsoleSender().sendMessage("§e[WorldLevel] Old config.yml saved as " + backup.getName());
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage("§c[WorldLevel] Failed to back up old config.yml: " + e.getMessage());
        }
    }

    /**
     * 在旧 config.yml 头部前置 ConfigVersion 字段，保留其余内容与格式不变
     */
    private void prependConfigVersion(File configFile, String version) {
        try {
            byte[] old = Files.readAllBytes(configFile.toPath());
            // 跳过 UTF-8 BOM，避免 BOM 落在文件中间导致解析报错
            int bom = old.length >= 3 && (old[0] & 0xFF) == 0xEF && (old[1] & 0xFF) == 0xBB && (old[2] & 0xFF) == 0xBF ? 3 : 0;
            String nl = System.lineSeparator();
            // The version is single-quoted so YAML keeps a value like 2.10 as text instead of
            // reading it as the number 2.1.
            byte[] head = ("# Configuration file version - DO NOT MODIFY!" + nl
                + "ConfigVersion: '" + version + "'" + nl + nl).getBytes(StandardCharsets.UTF_8);
            // Layout of out: the BOM bytes if any, then the header, then the rest of the old file.
            // Example: a 100-byte file with a BOM gives bom 3, the header at offset 3 and the
            // remaining 97 bytes after it.
            byte[] out = new byte[old.length + head.length];
            System.arraycopy(old, 0, out, 0, bom);
            System.arraycopy(head, 0, out, bom, head.length);
            System.arraycopy(old, bom, out, bom + head.length, old.length - bom);
            // Writing raw bytes leaves the rest of the user's file, including comments and
            // formatting, exactly as it was.
            Files.write(configFile.toPath(), out);
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage("§c[WorldLevel] Failed to add ConfigVersion to config.yml: " + e.getMessage());
        }
    }

    /**
     * 提取版本号的大版本部分
     * 例如："2.0.0" -> 2, "1.5.3" -> 1
     *
     * @param version 版本号字符串（如 "2.0.0"）
     * @return 大版本号，如果解析失败则返回 -1
     */
    private int extractMajorVersion(String version) {
        if (version == null || version.isEmpty()) {
            return -1;
        }

        try {
            // A string of only dots splits into an empty array, hence the length check; "v2.0"
            // fails parsing and also yields -1.
            String[] parts = version.split("\\.");
            if (parts.length > 0) {
                return Integer.parseInt(parts[0].trim());
            }
        } catch (NumberFormatException e) {
            plugin.getServer().getConsoleSender().sendMessage("§e[WorldLevel] Unable to parse version: " + version);
        }

        return -1;
    }

    /**
     * 获取语言消息
     *
     * @param path 消息路径（如 "error.config-load-failed"）
     * @return 消息内容，如果不存在则返回错误提示
     */
    public String getMessage(String path) {
        // langConfig is null only before loadLanguage has run.
        if (langConfig == null) {
            return "§c[Language Error] " + path;
        }

        // A missing key returns a visible marker instead of null, so callers can concatenate the
        // result without checks.
        String message = langConfig.getString(path);
        if (message == null) {
            plugin.getServer().getConsoleSender().sendMessage("§e[WorldLevel] Missing message: §7" + path);
            return "§c[Missing: " + path + "]";
        }

        return message;
    }

    /**
     * 获取语言消息并替换占位符
     *
     * @param path         消息路径
     * @param placeholders 占位符映射（如 {"player" -> "Steve"}）
     * @return 替换后的消息
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        String message = getMessage(path);

        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Every occurrence of {key} is replaced; map values must be non-null because
                // String.replace rejects null.
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }

        return message;
    }

    /**
     * 获取语言消息并替换单个占位符
     *
     * @param path           消息路径
     * @param placeholderKey 占位符键
     * @param placeholderValue 占位符值
     * @return 替换后的消息
     */
    public String getMessage(String path, String placeholderKey, String placeholderValue) {
        String message = getMessage(path);
        // placeholderValue must be non-null, since String.replace rejects null.
        return message.replace("{" + placeholderKey + "}", placeholderValue);
    }

    /**
     * 获取消息列表
     *
     * @param path 消息路径
     * @return 消息列表
     */
    public List<String> getMessageList(String path) {
        if (langConfig == null) {
            return Collections.singletonList("§c[Language Error] " + path);
        }

        List<String> messages = langConfig.getStringList(path);
        // An absent key and a key holding no strings are both treated as missing.
        if (messages.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage("§e[WorldLevel] Missing message list: §7" + path);
            return Collections.singletonList("§c[Missing: " + path + "]");
        }

        return messages;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Returns null before loadLanguage has run.
     */
    public FileConfiguration getConfig() {
        return langConfig;
    }
}
