// Stand-in for the Paper API (see README).
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    public static final String RED = "\u00a7c";
    private static final String CODES = "[0-9A-FK-ORXa-fk-orx]";

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // The code letter keeps its case here, unlike Bukkit, which lowercases it.
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=" + CODES + ")", "\u00a7");
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("\u00a7" + CODES, "");
    }
}
