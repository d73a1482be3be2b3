// Stand-in for the Paper API (see README).
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    CRAFTING,
    PLAYER
}
