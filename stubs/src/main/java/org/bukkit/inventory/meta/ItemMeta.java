// Stand-in for the Paper API (see README).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;

public final class ItemMeta {
    private String displayName;
    private List<String> lore = List.of();

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLore(List<String> lore) {
        this.lore = List.copyOf(lore);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        // flags only change what a client shows
    }

    @Override
    public String toString() {
        return "\"" + displayName + "\" " + lore;
    }
}
