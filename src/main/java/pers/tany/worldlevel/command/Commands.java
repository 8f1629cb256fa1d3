/*
 * Handles the reload, check, show, up, reduce and set subcommands, checks permissions, and changes
 * or reports a player's world level through the data, config and language managers reached from
 * the plugin. onCommand picks a handler by the first argument and the argument count, and anything
 * it cannot match falls through to help. Level changes go through modifyLevel or setLevel, which
 * keep the level within 0 and the configured maximum, store it and save data on an async task.
 * Show fills placeholders from config values and substitutes them into the localized message list,
 * and tab completion offers subcommands filtered by operator status.
 */
package pers.tany.worldlevel.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import pers.tany.worldlevel.Main;
import pers.tany.worldlevel.config.ConfigManager;
import pers.tany.worldlevel.listener.Events;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 命令处理类
 * 处理所有WL相关命令
 */
public class Commands implements CommandExecutor, TabCompleter {

    private final Main plugin;

    // 检查模式玩家列表
    public static final Set<String> CHECK = new HashSet<>();

    public Commands(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments prints help rather than an error; every path of onCommand returns true, so
        // Bukkit never prints the command's usage line.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand is lower-cased; player names and numbers in later arguments keep
        // their case.
        String subCommand = args[0].toLowerCase();

        // /wl reload
        if (subCommand.equals("reload")) {
            return handleReload(sender);
        }

        // /wl check
        if (subCommand.equals("check") && sender instanceof Player) {
            // Reached only for player senders; from the console, check skips this block and ends
            // in help.
            return handleCheck((Player) sender);
        }

        // /wl show [player]
        if (subCommand.equals("show")) {
            // The self form needs a player sender and exactly one argument; the other form takes a
            // name and also works from the console. Any other count, such as three arguments,
            // drops to help at the end.
            if (args.length == 1 && sender instanceof Player) {
                return handleShowSelf((Player) sender);
            }
            if (args.length == 2) {
                return handleShowOther(sender, args[1]);
            }
        }

        // /wl up [player]
        if (subCommand.equals("up")) {
            if (args.length == 1 && sender instanceof Player) {
                return handleUpSelf((Player) sender);
            }
            if (args.length == 2) {
                return handleUpOther(sender, args[1]);
            }
        }

        // /wl reduce [player]
        if (subCommand.equals("reduce")) {
            if (args.length == 1 && sender instanceof Player) {
                return handleReduceSelf((Player) sender);
            }
            if (args.length == 2) {
                return handleReduceOther(sender, args[1]);
            }
        }

        // /wl set <level> [player]
        if (subCommand.equals("set")) {
            // For set the level comes before the optional player name, so /wl set 5 Steve reaches
            // handleSetOther with levelStr 5 and targetName Steve.
            if (args.length == 2 && sender instanceof Player) {
                return handleSetSelf((Player) sender, args[1]);
            }
            if (args.length == 3) {
                return handleSetOther(sender, args[1], args[2]);
            }
        }

        sendHelp(sender);
        return true;
    }

    /**
     * 处理重载命令
     */
    private boolean handleReload(CommandSender sender) {
        // Reload is limited to operators, not to a permission node.
        if (!sender.isOp()) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }

        // Language is reloaded first so the success or failure message below uses the new text. A
        // failure in any step skips the later steps and is reported to the sender and to the
        // console with the exception message.
        try {
            // 重新加载语言文件
            plugin.getLanguageManager().loadLanguage();

            // 重新加载配置文件
            plugin.getConfigManager().loadConfig();

            // 重新加载数据文件
            plugin.getDataManager().reloadData();

            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.reload-success")));
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.reload-failed", placeholders)));
            plugin.sendError(plugin.getLanguageManager().getMessage("error.reload-exception") + ": " + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 处理检查命令
     */
    private boolean handleCheck(Player player) {
        if (!player.isOp()) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        // Set.add returns false when the name is already present, so repeating the command reports
        // that check mode is already on instead of turning it off.
        if (CHECK.add(player.getName())) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.check-enabled")));
        } else {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.check-already")));
        }
        return true;
    }

    /**
     * 处理显示自己等级命令
     */
    private boolean handleShowSelf(Player player) {
        // Own-level commands check permission nodes, while the forms acting on another player
        // require operator status.
        if (!player.hasPermission("wl.show")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        sendLevelInfo(player, player);
        return true;
    }

    /**
     * 处理显示他人等级命令
     */
    private boolean handleShowOther(CommandSender sender, String targetName) {
        if (!sender.isOp()) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        // Only names with stored data are accepted; an offline player who has data can still be
        // shown, using the stored level.
        if (!plugin.getDataManager().hasPlayerData(targetName)) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.player-not-found")));
            return true;
        }
        // getPlayerExact gives null for an offline player, which makes sendLevelInfo read the
        // stored level instead of asking Events.
        Player target = Bukkit.getPlayerExact(targetName);
        sendLevelInfo(sender, target, targetName);
        return true;
    }

    /**
     * 处理提升自己等级命令
     */
    private boolean handleUpSelf(Player player) {
        if (!player.hasPermission("wl.up")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        modifyLevel(player, player.getName(), 1);
        return true;
    }

    /**
     * 处理提升他人等级命令
     */
    private boolean handleUpOther(CommandSender sender, String targetName) {
        if (!sender.isOp()) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        if (!plugin.getDataManager().hasPlayerData(targetName)) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.player-not-found")));
            return true;
        }
        // modifyLevel returns false for a change it turned down, so the target is told only of a
        // stored change.
        boolean success = modifyLevel(sender, targetName, 1);
        if (success) {
            Player target = Bukkit.getPlayerExact(targetName);
            if (target != null) {
                target.sendMessage(IString.color(plugin.getLanguageManager().getMessage("level.up")));
            }
        }
        return true;
    }

    /**
     * 处理降低自己等级命令
     */
    private boolean handleReduceSelf(Player player) {
        if (!player.hasPermission("wl.reduce")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        modifyLevel(player, player.getName(), -1);
        return true;
    }

    /**
     * 处理降低他人等级命令
     */
    private boolean handleReduceOther(CommandSender sender, String targetName) {
        if (!sender.isOp()) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        if (!plugin.getDataManager().hasPlayerData(targetName)) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.player-not-found")));
            return true;
        }
        boolean success = modifyLevel(sender, targetName, -1);
        if (success) {
            Player target = Bukkit.getPlayerExact(targetName);
            if (target != null) {
                target.sendMessage(IString.color(plugin.getLanguageManager().getMessage("level.reduce")));
            }
        }
        return true;
    }

    /**
     * 处理设置自己等级命令
     */
    private boolean handleSetSelf(Player player, String levelStr) {
        if (!player.hasPermission("wl.set")) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        try {
            // A non-numeric argument, or one beyond int range, throws NumberFormatException and is
            // answered with invalid-number.
            int level = Integer.parseInt(levelStr);
            return setLevel(player, player.getName(), level);
        } catch (NumberFormatException e) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.invalid-number")));
            return true;
        }
    }

    /**
     * 处理设置他人等级命令
     */
    private boolean handleSetOther(CommandSender sender, String levelStr, String targetName) {
        if (!sender.isOp()) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.no-permission")));
            return true;
        }
        try {
            // Parsing happens before the data lookup, so a bad number is reported even for an
            // unknown player.
            int level = Integer.parseInt(levelStr);
            if (!plugin.getDataManager().hasPlayerData(targetName)) {
                sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.player-not-found")));
                return true;
            }
            return setLevel(sender, targetName, level);
        } catch (NumberFormatException e) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.invalid-number")));
            return true;
        }
    }

    /**
     * 修改玩家等级
     */
    private boolean modifyLevel(CommandSender sender, String targetName, int change) {
        // Example: stored level 4 with change -1 gives 3, but level 0 with -1 gives -1, which is
        // turned down with level.min and nothing is saved. The upper bound is inclusive, so with a
        // maximum of 10, 10 plus 1 is turned down.
        int currentLevel = plugin.getDataManager().getPlayerLevel(targetName);
        int newLevel = currentLevel + change;

        if (newLevel < 0) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("level.min")));
            return false;
        }
        if (newLevel > plugin.getConfigManager().getMaxWorldLevel()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("level", String.valueOf(plugin.getConfigManager().getMaxWorldLevel()));
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("level.max", placeholders)));
            return false;
        }

        plugin.getDataManager().setPlayerLevel(targetName, newLevel);
        // The new level is stored first on the calling thread, and only the save runs
        // asynchronously, so the command returns without waiting for it.
        IScheduler.runAsync(plugin, () -> plugin.getDataManager().saveData());

        // Callers only pass 1 or -1, so the sign of change picks the message.
        String messageKey = change > 0 ? "level.up" : "level.reduce";
        sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage(messageKey)));
        return true;
    }

    /**
     * 设置玩家等级
     */
    private boolean setLevel(CommandSender sender, String targetName, int level) {
        // Same bounds as modifyLevel, inclusive at both ends, applied to the typed value rather
        // than to a step from the current level.
        if (level < 0) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("level.min")));
            return true;
        }
        if (level > plugin.getConfigManager().getMaxWorldLevel()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("level", String.valueOf(plugin.getConfigManager().getMaxWorldLevel()));
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("level.max", placeholders)));
            return true;
        }

        plugin.getDataManager().setPlayerLevel(targetName, level);
        IScheduler.runAsync(plugin, () -> plugin.getDataManager().saveData());

        sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.set-success")));
        return true;
    }

    /**
     * 发送等级信息
     */
    private void sendLevelInfo(CommandSender sender, Player target) {
        sendLevelInfo(sender, target, target != null ? target.getName() : null);
    }

    /**
     * 发送等级信息
     */
    private void sendLevelInfo(CommandSender sender, Player target, String targetName) {
        // An online target's level comes from Events.getMaxLevelInSurroundingPlayers given that
        // player's world level, while an offline target's level comes straight from stored data.
        int level = target != null
                ? Events.getMaxLevelInSurroundingPlayers(target, Events.getPlayerWorldLevel(target))
                : plugin.getDataManager().getPlayerLevel(targetName);

        // 准备占位符
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("level", String.valueOf(level));

        // 计算各项数值
        ConfigManager config = plugin.getConfigManager();
        // A custom entry for this exact level replaces linear scaling: its values are used as
        // given, and only the drop rate still adds the default rate.
        ConfigManager.CustomLevelData customData = config.getCustomLevelData(level);

        if (customData != null) {
            // 自定义等级数据
            placeholders.put("drop", String.valueOf((int) ((config.getDefaultDropRate() + customData.upDropRate) * 100)));
            placeholders.put("hurt", String.valueOf((int) (customData.increaseDamageTaken * 100)));
            placeholders.put("armor", String.valueOf(customData.reduceAttackPower));
            placeholders.put("extraHealth", String.valueOf(customData.extraHealth));
            placeholders.put("extraHealthPercentage", String.valueOf((int) (customData.extraHealthPercentage * 100)));
            placeholders.put("extraDamage", String.valueOf(customData.extraDamage));
            placeholders.put("extraDamagePercentage", String.valueOf((int) (customData.extraDamagePercentage * 100)));
            placeholders.put("extraSpeedPercentage", String.valueOf((int) (customData.extraSpeedPercentage * 100)));
        } else {
            // 默认等级数据
            placeholders.put("drop", String.valueOf((int) ((config.getDefaultDropRate() + level * config.getUpDropRate()) * 100)));
            placeholders.put("hurt", String.valueOf((int) (level * config.getIncreaseDamageTaken() * 100)));
            // armor, extraHealth and extraDamage are not multiplied by 100; they print the raw
            // product of level and config value.
            placeholders.put("armor", String.valueOf(level * config.getReduceAttackPower()));
            placeholders.put("extraHealth", String.valueOf(level * config.getExtraHealth()));
            placeholders.put("extraHealthPercentage", String.valueOf((int) (level * config.getExtraHealthPercentage() * 100)));
            placeholders.put("extraDamage", String.valueOf(level * config.getExtraDamage()));
            placeholders.put("extraDamagePercentage", String.valueOf((int) (level * config.getExtraDamagePercentage() * 100)));
            placeholders.put("extraSpeedPercentage", String.valueOf((int) (level * config.getExtraSpeedPercentage() * 100)));
        }

        // 获取消息列表并替换占位符
        List<String> messages = plugin.getLanguageManager().getMessageList("level.show");
        for (String message : messages) {
            // Each key is wrapped in braces before replacing, so {extraHealth} does not match
            // inside {extraHealthPercentage}.
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            sender.sendMessage(IString.color(message));
        }
    }

    /**
     * 发送帮助信息
     */
    private void sendHelp(CommandSender sender) {
        List<String> helpMessages = plugin.getLanguageManager().getMessageList(sender.isOp() ? "command.help-op" : "command.help");
        // An empty help list is answered with a single error line instead of printing nothing.
        if (helpMessages.isEmpty()) {
            sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage("error.help-load-failed")));
            return;
        }
        helpMessages.forEach(msg -> sender.sendMessage(IString.color(msg)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // Non-operators are still offered up, reduce and set; whether those run depends on the
            // permission checks in the handlers.
            String[] subCommands = sender.isOp()
                    ? new String[]{"reload", "check", "show", "up", "reduce", "set"}
                    : new String[]{"show", "up", "reduce", "set"};
            for (String sub : subCommands) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2 && sender.isOp()) {
            // Returning null lets Bukkit use its default completion of online player names for the
            // target argument of show, up and reduce.
            if (args[0].equalsIgnoreCase("show")
                    || args[0].equalsIgnoreCase("up")
                    || args[0].equalsIgnoreCase("reduce")) {
                return null;
            }
        } else if (args.length == 3 && sender.isOp()) {
            // For set the third argument is the player name, so it gets the same default
            // player-name completion.
            if (args[0].equalsIgnoreCase("set")) {
                return null;
            }
        }
        return completions;
    }

}
