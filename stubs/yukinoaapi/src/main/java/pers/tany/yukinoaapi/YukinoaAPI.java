/* Replacement of YukinoaAPI: the plug-in itself, which does nothing more than be enabled. */
package pers.tany.yukinoaapi;

import org.bukkit.plugin.java.JavaPlugin;

public class YukinoaAPI extends JavaPlugin {
}
