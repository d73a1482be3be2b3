// Stand-in for the Paper API (see README).
package org.bukkit;

public enum Material {
    LIME_WOOL,
    RED_WOOL
}
