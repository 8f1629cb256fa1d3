/*
 * Runs the plug-in inside the host stand-in: each test starts a server in a temporary folder,
 * types console lines and reads what the server prints and writes.
 */
package pers.tany.worldlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.Console;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in end to end: each test builds a Server over a fresh temporary root, feeds it
 * Console lines and checks the console text and the YAML files under plugins/WorldLevel. The
 * helpers start, run and stop each reset the one shared output buffer first, so each returns only
 * what was printed during that call. A test must call start before run, and tearDown stops any
 * server a test leaves running. Restarts within one test reuse the same root, so files written
 * before a restart are read by the next start.
 */
class WorldLevelTest {
    @TempDir
    Path root;
    /**
     * Every server a test starts prints into this buffer. The PrintStream wraps it with autoflush
     * on, so each printed line is already in the buffer when toString reads it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * stop sets this to null so tearDown does not stop the same server a second time.
     */
    private Server server;
    private Console console;

    /** Starts the server; a non-null config is written as config.yml of version 2.0.0 first. */
    private String start(String config) throws Exception {
        // Written before every start so that bStats finds enabled: false and sends nothing.
        write("plugins/bStats/config.yml", "enabled: false\n");
        if (config != null) {
            // The current version goes in front, so the plug-in keeps the file as given (the
            // same-major case in configVersionOutcomes) and a test lists only the settings it
            // changes.
            write("plugins/WorldLevel/config.yml", "ConfigVersion: '2.0.0'\n" + config);
        }
        out.reset();
        // The Server constructor registers itself through Bukkit.setServer, so the plug-in's
        // static Bukkit calls reach this instance.
        server = new Server(root.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        // The test class path carries the plug-in's plugin.yml, so the plug-in under test is found
        // and enabled here.
        server.loadPlugins(getClass().getClassLoader());
        console = new Console(server);
        return out.toString(StandardCharsets.UTF_8);
    }

    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            // Console.run waits for the async tasks a line starts, so their output is already in
            // the buffer when it is read below.
            console.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private String stop() {
        out.reset();
        server.stop();
        server = null;
        return out.toString(StandardCharsets.UTF_8);
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void write(String name, String text) throws Exception {
        File file = root.resolve(name).toFile();
        // Creates any missing parent folders, such as plugins/WorldLevel/lang, so files can be
        // placed before the plug-in has ever run.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private String read(String name) throws Exception {
        return Files.readString(root.resolve(name));
    }

    @Test
    void enableLoadsFilesAndDisableSavesData() throws Exception {
        String started = start(null);
        assertTrue(started.contains("§aEnabled"), started);
        assertFalse(started.contains("Missing"), started);
        for (String name : new String[] {"config.yml", "data.yml", "lang/en_us.yml", "lang/zh_cn.yml"}) {
            assertTrue(root.resolve("plugins/WorldLevel/" + name).toFile().exists(), name);
        }
        assertTrue(root.resolve("plugins/bStats/config.yml").toFile().exists());
        run("join Steve");
        // The level is set through the data manager rather than a command, so the Steve: 3 line
        // can reach data.yml only through the save done at disable.
        Main.getInstance().getDataManager().setPlayerLevel("Steve", 3);
        assertTrue(stop().contains("§cDisabled"));
        assertTrue(read("plugins/WorldLevel/data.yml").contains("Steve: 3"));
    }

    @Test
    void configVersionOutcomes() throws Exception {
        start(null);
        // When no file exists, the jar's default config is written, stamped 2.0.0.
        assertTrue(read("plugins/WorldLevel/config.yml").contains("ConfigVersion: '2.0.0'"));
        stop();
        // An old file without ConfigVersion is kept and stamped.
        write("plugins/WorldLevel/config.yml", "MaxWorldLevel: 5\n");
        start(null);
        String kept = read("plugins/WorldLevel/config.yml");
        // The header comment is put in front, and the old text is left unchanged at the end.
        assertTrue(kept.startsWith("# Configuration file version") && kept.endsWith("MaxWorldLevel: 5\n"), kept);
        stop();
        // The same major version is kept as it is.
        start("MaxWorldLevel: 6\n");
        assertTrue(read("plugins/WorldLevel/config.yml").contains("MaxWorldLevel: 6"));
        stop();
        // Another major version is backed up and overwritten, language files too.
        write("plugins/WorldLevel/config.yml", "ConfigVersion: '1.4'\nMaxWorldLevel: 6\n");
        write("plugins/WorldLevel/lang/en_us.yml", "plugin: {}\n");
        String started = start(null);
        assertFalse(started.contains("Missing"), started);
        assertTrue(read("plugins/WorldLevel/config-1.4.yml.bak").contains("MaxWorldLevel: 6"));
        assertTrue(read("plugins/WorldLevel/config.yml").contains("MaxWorldLevel: 8"));
    }

    @Test
    void languageChoiceAndFallbacks() throws Exception {
        // ZH_CN in upper case still selects zh_cn, as the Chinese enable message shows.
        assertTrue(start("Language: ZH_CN\n").contains("已启用"));
        stop();
        Locale locale = Locale.getDefault();
        try {
            // zh_TW has no file of its own and reaches zh_cn through the variants.
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertTrue(start("Language: default\n").contains("Auto-detected system language: §bzh_cn"));
            stop();
            // French has no language file, so the plug-in falls back to English.
            Locale.setDefault(Locale.FRENCH);
            assertTrue(start("Language: default\n").contains("§aEnabled"));
            stop();
        } finally {
            // The default locale applies to the whole JVM, so it is restored to keep later tests
            // in English.
            Locale.setDefault(locale);
        }
        // An unknown language code also falls back to English.
        assertTrue(start("Language: xx_yy\n").contains("§aEnabled"));
        stop();
        // A key missing from the chosen file is answered by the jar's English.
        write("plugins/WorldLevel/lang/zh_cn.yml", "plugin:\n  enabled: 'on'\n");
        start("Language: zh_cn\n");
        // From the console, wl check prints help (see helpAndPermissions), so the reload line must
        // come from the jar's en_us.yml.
        assertTrue(run("wl check").contains("/wl reload §7- reload the plugin"));
    }

    @Test
    void configSettingsAndValidation() throws Exception {
        // Each setting here is bad in some way: MaxWorldLevel is below 0, DefaultWorldLevel 9 is
        // above it, one key is not a number, and one range end is not a number. Start still
        // completes. Later lines show the limit as 8, and Steve's first show gives 100% drops, the
        // level-0 value.
        String started = start("DefaultWorldLevel: 9\nMaxWorldLevel: -1\nUpDropRate: '0.25'\n"
                + "CustomWorldLevel:\n  '2':\n    IncreaseDamageTaken: 300%\n  five: {}\n"
                + "Individual:\n  world: '3:x'\n  nether: '1:4'\n");
        assertTrue(started.contains("MaxWorldLevel is below 0"), started);
        assertTrue(started.contains("DefaultWorldLevel is above MaxWorldLevel"), started);
        assertTrue(started.contains("Invalid custom level key: five"), started);
        assertTrue(started.contains("Invalid individual world config: world = 3:x"), started);
        run("join Steve", "join Alex nether");
        // With UpDropRate 0.25, drops grow by 25% per level. Level 2 gives 100 + 2 × 25 = 150%,
        // and level 1 gives 125%.
        String show = run("wl show Steve", "wl set 2 Steve", "wl show Steve", "wl show Alex", "wl set 9 Steve");
        assertTrue(show.contains("Drops: §f100%"), show);
        // Level 2 has custom data: its damage increase replaces the linear 200%.
        assertTrue(show.contains("Drops: §f150%  §7Damage taken: §f+300%"), show);
        // The nether's range raises Alex from 0 to 1; a plain 0.25 is a rate too.
        assertTrue(show.contains("World level: §f1\n§7Drops: §f125%"), show);
        assertTrue(show.contains("cannot go above 8"), show);
    }

    @Test
    void helpAndPermissions() throws Exception {
        start(null);
        run("join Steve");
        assertTrue(run("wl").contains("/wl reload"));
        // Steve holds no permissions, and three permission refusals are expected from his lines.
        // His help leaves out /wl reload. The two console lines without a name fall back to the
        // full help.
        String player = run("as Steve wl", "as Steve wl show", "as Steve wl reload", "as Steve wl up Alex", "wl check", "wl show");
        assertFalse(player.contains("[Steve] §b/wl reload"), player);
        assertTrue(player.contains("[Steve] §b/wl show §7- show your world level"), player);
        assertEquals(3, player.split("You do not have permission").length - 1, player);
        // check and show without a name need a player sender; from the console they give help.
        assertEquals(2, player.split("/wl reload").length - 1, player);
    }

    @Test
    void reloadReadsChangedLanguageConfigAndData() throws Exception {
        start(null);
        // op lets Steve reload. The file edits below are made while the server runs, so only the
        // reload can bring them in.
        run("join Steve", "op Steve");
        Files.writeString(root.resolve("plugins/WorldLevel/config.yml"),
                read("plugins/WorldLevel/config.yml").replace("Language: en_us", "Language: zh_cn")
                        .replace("MaxWorldLevel: 8", "MaxWorldLevel: 3"));
        write("plugins/WorldLevel/data.yml", "Level:\n  Steve: 2\n");
        // After the reload, messages are in Chinese, show reads level 2 from the rewritten
        // data.yml, and set 4 is refused against the new maximum of 3.
        String reload = run("as Steve wl reload", "wl", "wl show Steve", "wl set 4 Steve");
        assertTrue(reload.contains("[Steve] §a重载完成"), reload);
        assertTrue(reload.contains("重载插件"), reload);
        assertTrue(reload.contains("世界等级: §f2"), reload);
        assertTrue(reload.contains("不能高于 3"), reload);
    }

    @Test
    void checkShowsTheClickedEntityOnce() throws Exception {
        start(null);
        run("join Steve", "op Steve", "spawn COW world 1 64 0");
        // The first click comes before check mode and is let through. The second wl check reports
        // that the mode is already on. The next click is cancelled and reports the cow, and the
        // last click passes, so the mode covers one entity.
        String check = run("click Steve #1", "as Steve wl check", "as Steve wl check", "click Steve #1", "click Steve #1");
        assertTrue(check.startsWith("not cancelled"), check);
        assertTrue(check.contains("[Steve] §eCheck mode is already on"), check);
        assertTrue(check.contains("Entity type: §bCOW\ncancelled\nnot cancelled"), check);
    }

    @Test
    void showUpReduceAndSet() throws Exception {
        start(null);
        run("join Steve", "perm Steve wl.show", "perm Steve wl.up", "perm Steve wl.reduce", "perm Steve wl.set");
        // Steve starts at 0, so reduce is refused and up gives 1. set x is not a number, and up
        // after set 8 hits the maximum.
        String self = run("as Steve wl reduce", "as Steve wl up", "as Steve wl show", "as Steve wl set x", "as Steve wl set 8", "as Steve wl up");
        assertTrue(self.contains("cannot go below 0"), self);
        assertTrue(self.contains("[Steve] §bWorld level: §f1"), self);
        // These are the level 1 values: a per-level mob bonus of +5 health and +50%, and +2 damage
        // and +20%.
        assertTrue(self.contains("[Steve] §7Mob health: §f+5 +50%  §7Mob damage: §f+2 +20%"), self);
        assertTrue(self.contains("Invalid number") && self.contains("cannot go above 8"), self);
        // A change turned down at the bounds tells the online target nothing.
        String bounds = run("wl set 0 Steve", "wl reduce Steve", "wl set 8 Steve", "wl up Steve");
        assertFalse(bounds.contains("[Steve]"), bounds);
        // Steve is at 8 here, so reduce tells him, and set 2 stores 2. Only up Nobody and show
        // Nobody give Player not found, so set x Nobody rejects the number before it looks up the
        // player.
        String other = run("wl reduce Steve", "wl set 2 Steve", "wl up Nobody", "wl set x Nobody", "wl show Nobody");
        assertTrue(other.contains("[Steve] §aWorld level lowered"), other);
        assertEquals(2, other.split("Player not found").length - 1, other);
        assertTrue(other.contains("Invalid number"), other);
        // The file is read while the server still runs, so the change reaches data.yml without a
        // stop.
        assertTrue(read("plugins/WorldLevel/data.yml").contains("Steve: 2"));
        // An offline player's stored level is shown.
        assertTrue(run("quit Steve", "wl show Steve").contains("World level: §f2"));
    }

    @Test
    void tabCompletion() throws Exception {
        start(null);
        run("join Steve", "join Sam");
        // Completions filter by prefix and follow join order. Steve gets nothing for up, and the
        // worldlevel alias completes like wl.
        assertEquals("[reload, reduce]\n[show, set]\n[Steve, Sam]\n[]\n[Sam]\n",
                run("tab console wl re", "tab Steve wl s", "tab console wl up S", "tab Steve wl up S", "tab console worldlevel set 1 Sa"));
    }

    @Test
    void firstLoginGivesDefaultLevelRecord() throws Exception {
        start("DefaultWorldLevel: 2\n");
        // No record exists before a player's first join.
        assertTrue(run("wl show Steve").contains("Player not found"));
        run("join Steve");
        assertTrue(run("wl show Steve").contains("World level: §f2"));
    }

    @Test
    void playerWorldLevelFromPermissionsRangeAndNearbyPlayers() throws Exception {
        start("Individual:\n  arena: '2:9'\n");
        // A stored level of 1 with wl.level.3 and wl.maxlevel.2 is expected to show 5. The
        // wildcard shows 10, which is above MaxWorldLevel 8. Inside arena the level is held at the
        // range's top, 9.
        run("join Steve", "wl set 1 Steve", "perm Steve wl.level.3", "perm Steve wl.maxlevel.2");
        assertTrue(run("wl show Steve").contains("World level: §f5"));
        run("perm Steve wl.level.*");
        assertTrue(run("wl show Steve").contains("World level: §f10"));
        run("join Steve arena");
        assertTrue(run("wl show Steve").contains("World level: §f9"));
        // Every join puts the player in world at 0 64 0. Steve is now in arena, so the higher
        // level Bob sees nearby is Alex's 4, and the notice is sent once over two shows.
        run("join Alex", "wl set 4 Alex", "join Bob", "wl set 1 Bob");
        String near = run("wl show Bob", "wl show Bob");
        assertTrue(near.contains("World level: §f4"), near);
        assertEquals(1, near.split("\\[Bob\\] §eA nearby player has a higher world level").length - 1, near);
    }

    @Test
    void killRewardsMultiplyStackableDrops() throws Exception {
        start(null);
        run("join Steve", "wl set 2 Steve", "spawn ZOMBIE world 3 64 0", "spawn ZOMBIE world 3 64 0", "spawn ZOMBIE world 3 64 0");
        // Steve is at level 2, so his hit of 9 lands as 9 / (1 + 2) = 3. Exp 10 becomes 20, and 40
        // rotten flesh becomes 80, split into stacks of 64 and 16. The sword, whose stack size is
        // 1, stays as it is.
        assertEquals("damage 3.0\nexp 20 drops [DIAMOND_SWORD:1, ROTTEN_FLESH:64, ROTTEN_FLESH:16]\n",
                run("attack Steve #1 9", "kill #1 10 ROTTEN_FLESH:40 DIAMOND_SWORD:1"));
        // shoot sets no killer, yet the arrow's kill is rewarded the same way. 10 pearls become
        // 20, split at their stack size of 16.
        assertEquals("damage 3.0\nexp 20 drops [ENDER_PEARL:16, ENDER_PEARL:4]\n", run("shoot Steve #2 9", "kill #2 10 ENDER_PEARL:10"));
        // #3 was never hit by a player, so its exp and drops are unchanged.
        assertEquals("exp 10 drops [BONE:3]\n", run("kill #3 10 BONE:3"));
        // Two equal stacks are each multiplied.
        run("spawn ZOMBIE world 3 64 0");
        assertEquals("damage 3.0\nexp 20 drops [BONE:6, BONE:6]\n", run("attack Steve #4 9", "kill #4 10 BONE:3 BONE:3"));
    }

    @Test
    void damageScalesWithLevel() throws Exception {
        start("IncreaseDamageTaken: 50%\n");
        run("join Steve", "wl set 4 Steve", "spawn SKELETON world 3 64 0");
        // At level 4 with 50% per level, fall damage of 4 becomes 4 × (1 + 4 × 0.5) = 12. Both
        // entity causes give 8.
        assertEquals("damage 12.0\ndamage 8.0\ndamage 8.0\n",
                run("damage Steve FALL 4", "damage Steve ENTITY_ATTACK 4", "damage Steve ENTITY_EXPLOSION 4"));
        // Mobs hit harder, also by their arrows; players hit mobs softer, also by arrows.
        assertEquals("damage 2.0\ndamage 2.0\n", run("attack Steve #1 10", "shoot Steve #1 10"));
        stop();
        // With players blacklisted the damage they take is not raised by their own level first.
        start("BlackType: [PLAYER]\n");
        run("join Steve", "spawn SKELETON world 3 64 0");
        assertEquals("damage 17.0\ndamage 15.2\n", run("attack #1 Steve 5", "shoot #1 Steve 4"));
    }

    @Test
    void spawnedMobsGetHealthSpeedAndPickupSetting() throws Exception {
        start("CanPickupItem: true\nEntityBlackList: [COW]\n");
        // #1 and #2 stand 3 blocks from Steve at 0 64 0, while #3 stands 300 blocks away. tick 4
        // lets four ticks pass.
        run("join Steve", "wl set 2 Steve", "spawn ZOMBIE world 3 64 0", "spawn COW world 3 64 0", "spawn ZOMBIE world 300 64 0", "tick 4");
        // After four ticks #1 still has its base values, so the change comes on a later tick.
        assertEquals("ZOMBIE health 20.0 max-health 20.0 speed 0.23 can-pick-up-items true\n", run("info #1"));
        // On the fifth tick, #1 at level 2 gets 50 health, which fits 20 + 2 × 5 + 2 × 50% of 20,
        // and speed 0.23 × 1.2. The blacklisted cow keeps its values but still picks up items, and
        // the far zombie is unchanged.
        assertEquals("ZOMBIE health 50.0 max-health 50.0 speed 0.276 can-pick-up-items true\n"
                + "COW health 10.0 max-health 10.0 speed 0.2 can-pick-up-items true\n"
                + "ZOMBIE health 20.0 max-health 20.0 speed 0.23 can-pick-up-items true\n",
                run("tick", "info #1", "info #2", "info #3"));
    }

    @Test
    void blacklistedTypesAreUntouched() throws Exception {
        start("EntityBlackList: [ZOMBIE]\nBlackType: [PLAYER]\n");
        run("join Steve", "wl set 2 Steve", "spawn ZOMBIE world 3 64 0");
        // With ZOMBIE and PLAYER blacklisted, Steve's hit, the zombie's hit, the fall and the kill
        // rewards all keep their base values.
        assertEquals("damage 9.0\ndamage 5.0\ndamage 4.0\nexp 10 drops [BONE:3]\n",
                run("attack Steve #1 9", "attack #1 Steve 5", "damage Steve FALL 4", "kill #1 10 BONE:3"));
    }

    @Test
    void levelsPersistAcrossRestartsAndThroughDataManager() throws Exception {
        start(null);
        run("join Steve", "wl set 5 Steve", "join Alex");
        stop();
        start(null);
        // The level set before the stop was saved and is read back by the next start.
        assertTrue(run("wl show Steve").contains("World level: §f5"));
        var data = Main.getInstance().getDataManager();
        // Clearing Alex's data gives level 0 and drops Alex from the player set, leaving only
        // Steve.
        data.clearPlayerData("Alex");
        assertEquals(0, data.getPlayerLevel("Alex"));
        assertEquals(java.util.Set.of("Steve"), data.getAllPlayers());
    }
}
