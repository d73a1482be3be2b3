// Stand-in for the Paper API (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class InventoryClickEvent extends Event {
    private final Entity whoClicked;
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot;

    /**
     * Unlike Bukkit's event, no raw slot, click type or clicked item is kept.
     */
    public InventoryClickEvent(Entity whoClicked, InventoryView view, Inventory clickedInventory, int slot) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getSlot() {
        return slot;
    }
}
