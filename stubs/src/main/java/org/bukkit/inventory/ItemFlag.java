// Stand-in for the Paper API (see README).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
