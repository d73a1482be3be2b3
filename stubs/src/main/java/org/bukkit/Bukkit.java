// Stand-in for the Paper API (see README).
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static Server getPluginManager() {
        return server;
    }

    public static Server getScheduler() {
        return server;
    }

    public static Player getPlayerExact(String name) {
        Player player = server.players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.players.get(name.toLowerCase());
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).toList();
    }

    /**
     * The holder is ignored in this stub, while Paper keeps it as the inventory's holder.
     */
    public static Inventory createInventory(Player holder, int size, String title) {
        return new Inventory(InventoryType.CHEST, size, title);
    }
}
