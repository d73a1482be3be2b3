// Stand-in for the Paper API (see README).
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class Player implements Entity, OfflinePlayer, CommandSender {
    private final String name;
    private final UUID uuid;
    private final Inventory crafting = new Inventory(InventoryType.CRAFTING, 5, "Crafting");
    private final Inventory own = new Inventory(InventoryType.PLAYER, 36, "Inventory");
    private Inventory top = crafting;
    private boolean online;
    private boolean op;

    public Player(String name) {
        this.name = name;
        // As on an offline-mode server, the UUID comes from the name
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true here, whereas Bukkit reports false for a player who has never joined before,
        // even during that first join.
        return true;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows the op flag here; Bukkit also grants permissions through
        // defaults and attachments.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(top, own);
    }

    public void openInventory(Inventory inventory) {
        top = inventory;
        show("opens " + inventory);
    }

    public void closeInventory() {
        if (top != crafting) {
            Bukkit.getServer().callEvent(new InventoryCloseEvent(this));
            show("closes " + top.getType().name().toLowerCase());
            top = crafting;
        }
    }

    private void show(String line) {
        Bukkit.getServer().print("[" + name + "] " + line);
    }
}
