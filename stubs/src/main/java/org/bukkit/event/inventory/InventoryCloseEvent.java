// Stand-in for the Paper API (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public final class InventoryCloseEvent extends Event {
    private final Entity player;

    public InventoryCloseEvent(Entity player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return player;
    }
}
