// Stand-in for the Paper API (see README).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack {
    private final Material material;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material material) {
        this.material = material;
    }

    public ItemMeta getItemMeta() {
        // Returns the live meta, while Bukkit returns a copy that needs setItemMeta.
        return meta;
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    @Override
    public String toString() {
        return material + " " + meta;
    }
}
