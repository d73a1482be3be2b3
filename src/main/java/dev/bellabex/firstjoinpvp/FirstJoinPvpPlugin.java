/*
 * Asks each player who has no stored PvP choice to pick PvP on or off after joining, then cancels
 * player-versus-player damage whenever the attacker or the victim has PvP off. PreferenceStore
 * keeps choices in preferences.yml, and PromptTracker remembers in memory who still owes a choice
 * and who has the chest prompt open. A delayed task after join calls openPrompt, which first tries
 * a Floodgate modal form and otherwise opens a three-row chest with two wool buttons. Both the
 * form callback and the chest click end in applyChoice, which also serves the /pvpchoice operator
 * command.
 */
package dev.bellabex.firstjoinpvp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class FirstJoinPvpPlugin extends JavaPlugin implements Listener, TabExecutor {

    /**
     * Both buttons sit in the middle row of the 27-slot chest: index 11 is the third column and 15
     * the seventh, counting columns from 1.
     */
    private static final int PVP_ON_SLOT = 11;
    private static final int PVP_OFF_SLOT = 15;

    /**
     * Held only in memory, so prompt state is lost on restart; stored preferences are not.
     */
    private final PromptTracker promptTracker = new PromptTracker();
    private PreferenceStore preferenceStore;
    private FloodgateForms floodgateForms;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The store and forms helper must exist before events are registered, because every
        // handler reads them.
        preferenceStore = new PreferenceStore(this);
        floodgateForms = new FloodgateForms(this);

        Bukkit.getPluginManager().registerEvents(this, this);

        // getCommand returns null when the command is not declared for the plugin, so the executor
        // is only wired when it exists.
        if (getCommand("pvpchoice") != null) {
            getCommand("pvpchoice").setExecutor(this);
            getCommand("pvpchoice").setTabCompleter(this);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // A stored preference, on or off, means the player is never prompted again.
        if (preferenceStore.hasPreference(player.getUniqueId())) {
            return;
        }

        promptTracker.markPromptRequired(player.getUniqueId());

        long delay = getConfig().getLong("prompt.delay-ticks", 30L);
        // Delay is in server ticks; the default 30 is 1.5 seconds at 20 ticks per second.
        // openPrompt re-checks the player, since they may leave or choose before it runs.
        Bukkit.getScheduler().runTaskLater(this, () -> openPrompt(player), delay);
    }

    /**
     * HIGHEST priority runs this after lower-priority handlers, and ignoreCancelled skips events
     * they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        Player victim = event.getEntity() instanceof Player player ? player : null;
        Player attacker = resolvePlayerDamager(event.getDamager());

        if (victim == null || attacker == null) {
            return;
        }

        // isPvpEnabled reads false for players with no stored choice, so a player who has not
        // chosen can neither hit nor be hit.
        if (!preferenceStore.isPvpEnabled(attacker.getUniqueId())) {
            event.setCancelled(true);
            sendConfigured(attacker, "messages.self-blocked");
            return;
        }

        if (!preferenceStore.isPvpEnabled(victim.getUniqueId())) {
            event.setCancelled(true);

            if (!attacker.getUniqueId().equals(victim.getUniqueId())) {
                sendConfigured(attacker, "messages.attacker-blocked");
            }
        }
    }

    @EventHandler
    public void onPromptClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (!promptTracker.isJavaPromptOpen(player.getUniqueId())) {
            return;
        }

        // getClickedInventory is null for clicks outside the window.
        if (event.getClickedInventory() == null || event.getView().getTopInventory().getType() != InventoryType.CHEST) {
            return;
        }

        // Cancelling before the top-inventory check also blocks clicks in the player's own
        // inventory, so nothing can be moved into or out of the prompt.
        event.setCancelled(true);

        // getSlot is the index inside the clicked inventory, so without this a click on slot 11 of
        // the player's own inventory would count as PvP ON.
        if (event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }

        if (event.getSlot() == PVP_ON_SLOT) {
            applyChoice(player.getUniqueId(), player, true, false);
        } else if (event.getSlot() == PVP_OFF_SLOT) {
            applyChoice(player.getUniqueId(), player, false, false);
        }
    }

    @EventHandler
    public void onPromptClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        if (!promptTracker.isJavaPromptOpen(player.getUniqueId())) {
            return;
        }

        // A player who already has a choice needs no reopen, so only the open flag is dropped.
        if (preferenceStore.hasPreference(player.getUniqueId())) {
            promptTracker.clearJavaPrompt(player.getUniqueId());
            return;
        }

        // Closing the prompt without choosing reopens it after a short delay
        long delay = getConfig().getLong("prompt.reopen-delay-ticks", 20L);
        // The open flag stays set during the delay; openJavaPrompt sets it again when the chest
        // reappears.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The player may have logged out or been given a choice by command while the task
            // waited.
            if (player.isOnline() && !preferenceStore.hasPreference(player.getUniqueId())) {
                openJavaPrompt(player);
            } else {
                promptTracker.clearJavaPrompt(player.getUniqueId());
            }
        }, delay);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before any argument is read.
        if (!sender.hasPermission("firstjoinpvp.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(color(getConfig().getString("messages.usage", "&cUsage: /pvpchoice <player> <on|off|toggle>")));
            return true;
        }

        Player onlineTarget = Bukkit.getPlayerExact(args[0]);
        // An offline name resolves only through the server's cache, which gives null for names it
        // has never seen.
        OfflinePlayer target = onlineTarget != null ? onlineTarget : Bukkit.getOfflinePlayerIfCached(args[0]);

        // A target with neither a name nor play history is treated as not found.
        if (target == null || (target.getName() == null && !target.hasPlayedBefore())) {
            sender.sendMessage(prefixed("messages.player-not-found"));
            return true;
        }

        boolean newValue;
        switch (args[1].toLowerCase()) {
            case "on" -> newValue = true;
            case "off" -> newValue = false;
            // toggle on a player with no stored choice reads false and so sets ON.
            case "toggle" -> newValue = !preferenceStore.isPvpEnabled(target.getUniqueId());
            default -> {
                sender.sendMessage(color(getConfig().getString("messages.usage", "&cUsage: /pvpchoice <player> <on|off|toggle>")));
                return true;
            }
        }

        // onlineTarget is null for offline players, in which case applyChoice only stores the
        // value. operatorInitiated suppresses the selected-on/off message; the player-updated
        // message below replaces it.
        applyChoice(target.getUniqueId(), onlineTarget, newValue, true);
        sender.sendMessage(prefixed("messages.admin-set")
            .replace("%player%", target.getName() != null ? target.getName() : args[0])
            .replace("%state%", stateName(newValue)));

        if (onlineTarget != null) {
            onlineTarget.sendMessage(prefixed("messages.player-updated").replace("%state%", stateName(newValue)));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Matches are case-insensitive prefixes: typing "al" suggests an online player named
        // "Alex".
        List<String> suggestions = new ArrayList<>();
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(prefix)) {
                    suggestions.add(player.getName());
                }
            }
        } else if (args.length == 2) {
            for (String option : List.of("on", "off", "toggle")) {
                if (option.startsWith(args[1].toLowerCase())) {
                    suggestions.add(option);
                }
            }
        }
        return suggestions;
    }

    private void openPrompt(Player player) {
        // Checked again because this runs after a delay, and it clears both tracker flags so
        // nothing stale remains.
        if (!player.isOnline() || preferenceStore.hasPreference(player.getUniqueId())) {
            promptTracker.clearAll(player.getUniqueId());
            return;
        }

        // Bedrock players get a Floodgate form; everyone else falls back to the chest GUI
        boolean openedBedrock = floodgateForms.openIfBedrock(
            player,
            enabled -> applyChoice(player.getUniqueId(), player, enabled, false),
            () -> reopenBedrockPrompt(player)
        );

        if (openedBedrock) {
            // promptRequired is kept while the form is pending; only the chest flag is removed.
            promptTracker.clearJavaPrompt(player.getUniqueId());
            return;
        }

        openJavaPrompt(player);
    }

    private void reopenBedrockPrompt(Player player) {
        // Runs when the Bedrock form is closed or answered invalidly, and goes back through
        // openPrompt so the form is sent again after the delay.
        if (!player.isOnline() || preferenceStore.hasPreference(player.getUniqueId())) {
            return;
        }

        long delay = getConfig().getLong("prompt.reopen-delay-ticks", 20L);
        Bukkit.getScheduler().runTaskLater(this, () -> openPrompt(player), delay);
    }

    private void openJavaPrompt(Player player) {
        if (!player.isOnline() || preferenceStore.hasPreference(player.getUniqueId())) {
            promptTracker.clearAll(player.getUniqueId());
            return;
        }

        // 27 slots gives three rows; the player is passed as the inventory holder.
        Inventory inventory = Bukkit.createInventory(
            player,
            27,
            color(getConfig().getString("messages.java-gui-title", "Choose Your PvP Mode"))
        );

        inventory.setItem(PVP_ON_SLOT, buildChoiceItem(
            Material.LIME_WOOL,
            getConfig().getString("messages.pvp-on-name", "&aPvP ON"),
            getConfig().getStringList("messages.pvp-on-lore")
        ));

        inventory.setItem(PVP_OFF_SLOT, buildChoiceItem(
            Material.RED_WOOL,
            getConfig().getString("messages.pvp-off-name", "&cPvP OFF"),
            getConfig().getStringList("messages.pvp-off-lore")
        ));

        // Marked before opening, so the click and close handlers already recognise the view as the
        // prompt once it appears.
        promptTracker.markJavaPromptOpen(player.getUniqueId());
        player.openInventory(inventory);
    }

    private ItemStack buildChoiceItem(Material material, String name, List<String> loreLines) {
        ItemStack stack = new ItemStack(material);
        // getItemMeta returns null for materials without meta, in which case the bare stack is
        // returned.
        ItemMeta meta = stack.getItemMeta();

        if (meta == null) {
            return stack;
        }

        meta.setDisplayName(color(name));

        List<String> lore = new ArrayList<>();
        // Each lore line from config is colour-translated; an absent list gives empty lore.
        for (String line : loreLines) {
            lore.add(color(line));
        }
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    private void applyChoice(UUID playerId, Player onlinePlayer, boolean enabled, boolean operatorInitiated) {
        // Every call writes the preferences file to disk.
        preferenceStore.setPreference(playerId, enabled);
        // Clearing the tracker before closing the inventory means the close handler finds no open
        // prompt and schedules no reopen.
        promptTracker.clearAll(playerId);

        if (!operatorInitiated && onlinePlayer != null) {
            sendConfigured(onlinePlayer, enabled ? "messages.selected-on" : "messages.selected-off");
        }

        // Any chest-type view is closed, not only the prompt, and it runs for operator changes
        // too.
        if (onlinePlayer != null && onlinePlayer.getOpenInventory().getTopInventory().getType() == InventoryType.CHEST) {
            onlinePlayer.closeInventory();
        }
    }

    private Player resolvePlayerDamager(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        // Arrows and other projectiles count as the shooting player; any other non-player damager
        // returns null and the damage is left alone.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }

        return null;
    }

    private void sendConfigured(Player player, String path) {
        player.sendMessage(prefixed(path));
    }

    private String prefixed(String path) {
        String prefix = getConfig().getString("messages.prefix", "");
        // A missing path gives an empty message, so an unset key sends just the prefix.
        String message = getConfig().getString(path, "");
        return color(prefix + message);
    }

    private String stateName(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    /**
     * Translates '&' colour codes: "&aPvP ON" becomes the green-coded form; null becomes an empty
     * string.
     */
    private String color(String input) {
        if (input == null) {
            return "";
        }

        return ChatColor.translateAlternateColorCodes('&', input);
    }

    /**
     * A player counts as having the chest prompt open only when they are in both sets.
     */
    private static final class PromptTracker {
        private final Set<UUID> promptRequired = new HashSet<>();
        private final Set<UUID> javaPromptOpen = new HashSet<>();

        void markPromptRequired(UUID playerId) {
            promptRequired.add(playerId);
        }

        void markJavaPromptOpen(UUID playerId) {
            // Adding to promptRequired here lets isJavaPromptOpen pass even for players never
            // marked on join.
            promptRequired.add(playerId);
            javaPromptOpen.add(playerId);
        }

        boolean isJavaPromptOpen(UUID playerId) {
            return promptRequired.contains(playerId) && javaPromptOpen.contains(playerId);
        }

        void clearJavaPrompt(UUID playerId) {
            javaPromptOpen.remove(playerId);
        }

        void clearAll(UUID playerId) {
            promptRequired.remove(playerId);
            javaPromptOpen.remove(playerId);
        }
    }

    /**
     * Each choice is stored under players.<uuid>.pvp-enabled, for example a true value there means
     * PvP ON.
     */
    private static final class PreferenceStore {
        private final JavaPlugin plugin;
        private final File file;
        private final YamlConfiguration data;

        PreferenceStore(JavaPlugin plugin) {
            this.plugin = plugin;
            this.file = new File(plugin.getDataFolder(), "preferences.yml");

            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }

            // loadConfiguration gives an empty configuration when the file does not exist yet, so
            // first start has no preferences.
            this.data = YamlConfiguration.loadConfiguration(file);
        }

        boolean hasPreference(UUID uuid) {
            return data.contains("players." + uuid + ".pvp-enabled");
        }

        boolean isPvpEnabled(UUID uuid) {
            return data.getBoolean("players." + uuid + ".pvp-enabled", false);
        }

        void setPreference(UUID uuid, boolean enabled) {
            data.set("players." + uuid + ".pvp-enabled", enabled);
            // Saved synchronously after every change.
            save();
        }

        private void save() {
            try {
                data.save(file);
            } catch (IOException exception) {
                // On failure the change stays in memory and is lost on restart; it is only logged.
                plugin.getLogger().log(Level.SEVERE, "Failed to save PvP preferences.", exception);
            }
        }
    }

    // Uses Floodgate and Cumulus through reflection so the plugin also runs without them installed
    private static final class FloodgateForms {
        private final JavaPlugin plugin;
        /**
         * All five fields stay null if any lookup in the constructor fails, and isAvailable then
         * reports false.
         */
        private final Object apiInstance;
        private final Class<?> formClass;
        private final Class<?> modalFormClass;
        private final Method isFloodgatePlayerMethod;
        private final Method sendFormMethod;

        FloodgateForms(JavaPlugin plugin) {
            this.plugin = plugin;

            Object instance = null;
            Class<?> formType = null;
            Class<?> modalFormType = null;
            Method isFloodgatePlayer = null;
            Method sendForm = null;

            try {
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                formType = Class.forName("org.geysermc.cumulus.form.Form");
                modalFormType = Class.forName("org.geysermc.cumulus.form.ModalForm");
                // getInstance is static, hence the null receiver.
                instance = apiClass.getMethod("getInstance").invoke(null);
                isFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
                sendForm = apiClass.getMethod("sendForm", UUID.class, formType);
            } catch (ReflectiveOperationException exception) {
                plugin.getLogger().info("Floodgate/Cumulus API not found. Bedrock players will use the Java GUI fallback.");
            }

            this.apiInstance = instance;
            this.formClass = formType;
            this.modalFormClass = modalFormType;
            this.isFloodgatePlayerMethod = isFloodgatePlayer;
            this.sendFormMethod = sendForm;
        }

        boolean openIfBedrock(Player player, Consumer<Boolean> onChoice, Runnable onClosed) {
            if (!isAvailable()) {
                return false;
            }

            try {
                // Invoked reflectively with the player's UUID; non-Floodgate players go to the
                // chest prompt.
                boolean bedrockPlayer = (Boolean) isFloodgatePlayerMethod.invoke(apiInstance, player.getUniqueId());
                if (!bedrockPlayer) {
                    return false;
                }

                // The boolean result of sendForm becomes this method's result, so a refused send
                // also falls back to the chest.
                return (Boolean) sendFormMethod.invoke(apiInstance, player.getUniqueId(), buildModalForm(onChoice, onClosed));
            } catch (ReflectiveOperationException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to open Floodgate form for " + player.getName(), exception);
                return false;
            }
        }

        private boolean isAvailable() {
            return apiInstance != null
                && formClass != null
                && modalFormClass != null
                && isFloodgatePlayerMethod != null
                && sendFormMethod != null;
        }

        private Object buildModalForm(Consumer<Boolean> onChoice, Runnable onClosed) throws ReflectiveOperationException {
            Object builder = modalFormClass.getMethod("builder").invoke(null);
            ClassLoader classLoader = modalFormClass.getClassLoader();
            // The handler interfaces are loaded through Cumulus's own class loader so the proxies
            // implement the same types the builder methods expect.
            Class<?> validHandlerClass = Class.forName("org.geysermc.cumulus.response.ValidFormResponseResultHandler", true, classLoader);
            Class<?> invalidHandlerClass = Class.forName("org.geysermc.cumulus.response.closed.ClosedOrInvalidFormResponseResultHandler", true, classLoader);
            // Colour codes are translated and then stripped, so "&8Choose PvP Mode" becomes plain
            // "Choose PvP Mode" in the form.
            builder = builder.getClass().getMethod("title", String.class).invoke(builder, ChatColor.stripColor(color(plugin.getConfig().getString("messages.choice-title", "&8Choose PvP Mode"))));
            builder = builder.getClass().getMethod("content", String.class).invoke(builder, ChatColor.stripColor(color(plugin.getConfig().getString("messages.choice-body", "&7Choose how PvP should work for your account."))));
            builder = builder.getClass().getMethod("button1", String.class).invoke(builder, ChatColor.stripColor(color(plugin.getConfig().getString("messages.pvp-on-name", "&aPvP ON"))));
            builder = builder.getClass().getMethod("button2", String.class).invoke(builder, ChatColor.stripColor(color(plugin.getConfig().getString("messages.pvp-off-name", "&cPvP OFF"))));

            // Handler interfaces are implemented with dynamic proxies since Cumulus is not a compile-time dependency
            builder = builder.getClass().getMethod("validResultHandler", validHandlerClass).invoke(
                builder,
                Proxy.newProxyInstance(classLoader, new Class<?>[]{validHandlerClass}, (proxy, method, args) -> {
                    // Only a handle call with exactly one non-null response argument is acted on;
                    // any other proxied call returns null.
                    if ("handle".equals(method.getName()) && args != null && args.length == 1 && args[0] != null) {
                        // clickedFirst is true for button1, the PvP ON button, and false for
                        // button2, so it maps directly to the enabled flag.
                        boolean clickedFirst = (Boolean) args[0].getClass().getMethod("clickedFirst").invoke(args[0]);
                        onChoice.accept(clickedFirst);
                    }
                    return null;
                })
            );

            builder = builder.getClass().getMethod("closedOrInvalidResultHandler", invalidHandlerClass).invoke(
                builder,
                Proxy.newProxyInstance(classLoader, new Class<?>[]{invalidHandlerClass}, (proxy, method, args) -> {
                    // A closed or invalid form triggers onClosed, which schedules the form again.
                    if ("handle".equals(method.getName())) {
                        onClosed.run();
                    }
                    return null;
                })
            );

            // build returns the finished form that openIfBedrock passes to sendForm.
            return builder.getClass().getMethod("build").invoke(builder);
        }

        private String color(String input) {
            // Unlike the outer helper this does not accept null; every caller passes a config
            // string with a non-null default.
            return ChatColor.translateAlternateColorCodes('&', input);
        }
    }
}
