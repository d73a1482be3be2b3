// Stand-in for the Paper API (see README).
package org.bukkit.inventory;

import java.util.StringJoiner;

import org.bukkit.event.inventory.InventoryType;

public final class Inventory {
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;

    /**
     * No holder is stored, so unlike Bukkit's inventories this one cannot report who holds it.
     */
    public Inventory(InventoryType type, int size, String title) {
        this.type = type;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryType getType() {
        return type;
    }

    public int getSize() {
        return items.length;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ", type.name().toLowerCase() + " \"" + title + "\": ", "");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                joiner.add(slot + " " + items[slot]);
            }
        }
        return joiner.toString();
    }
}
