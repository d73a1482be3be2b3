// Stand-in for the Paper API (see README).
package org.bukkit.inventory;

public record InventoryView(Inventory getTopInventory, Inventory getBottomInventory) {
}
