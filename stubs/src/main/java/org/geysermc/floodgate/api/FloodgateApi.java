// Stand-in for Floodgate and Cumulus (see README).
package org.geysermc.floodgate.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;

/**
 * Only join adds Floodgate players; sendForm prints and stores forms for takeForm, where Floodgate
 * sends them to Bedrock clients.
 */
public final class FloodgateApi {
    private static FloodgateApi instance;
    private final Map<UUID, Player> players = new HashMap<>();
    private final Map<UUID, Form> forms = new HashMap<>();

    public FloodgateApi() {
        instance = this;
    }

    public static FloodgateApi getInstance() {
        return instance;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return players.containsKey(uuid);
    }

    public boolean sendForm(UUID uuid, Form form) {
        Player player = players.get(uuid);
        if (player == null) {
            return false;
        }

        forms.put(uuid, form);
        Bukkit.getServer().print("[" + player.getName() + "] form " + form);
        return true;
    }

    public void join(Player player) {
        players.put(player.getUniqueId(), player);
    }

    public Form takeForm(UUID uuid) {
        return Objects.requireNonNull(forms.remove(uuid), "no form is open");
    }
}
