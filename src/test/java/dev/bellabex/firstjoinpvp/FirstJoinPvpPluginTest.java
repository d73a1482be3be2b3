/*
 * Runs the FirstJoinPvp plugin under a Server driven by text lines and checks both the console
 * text it prints and the preferences.yml it saves. Before each test a fresh Server is built in a
 * new temporary folder, and calling start again on that folder acts as a server restart. Prompts
 * are checked tick by tick, so each delay is pinned to one exact tick.
 */
package dev.bellabex.firstjoinpvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class FirstJoinPvpPluginTest {
    private static final String PREFIX = "\u00a77[PvP] ";
    /**
     * Leading text of the line printed when the choice chest opens; later slots, such as 15
     * RED_WOOL, follow on the same line.
     */
    private static final String CHEST = "opens chest \"Choose Your PvP Mode\": 11 LIME_WOOL \"\u00a7aPvP ON\"";

    @TempDir
    Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Building a Server enables the plugin and makes it the server that Bukkit returns, so a
        // second call on the same folder replaces the old server.
        server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private String preferences() throws IOException {
        Path file = folder.resolve("plugins/FirstJoinPvp/preferences.yml");
        // An absent file reads as empty text, which lets a test assert that nothing was saved.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    @Test
    void enableWritesDefaultConfig() {
        assertTrue(Files.exists(folder.resolve("plugins/FirstJoinPvp/config.yml")));
    }

    @Test
    void pvpchoiceChecksArgumentsTargetAndPermission() throws IOException {
        assertTrue(run("pvpchoice").contains("Usage: /pvpchoice"));
        assertTrue(run("pvpchoice Nobody on").contains("Player not found."));
        run("join Player1");
        assertTrue(run("pvpchoice Player1 maybe").contains("Usage: /pvpchoice"));
        assertTrue(run("pvpchoice Player1 on").endsWith("Set PvP of Player1 to ON.\n[Player1] " + PREFIX + "\u00a77An operator set your PvP to ON.\n"));
        assertTrue(preferences().contains("pvp-enabled: true"));
        run("quit Player1");
        // Player1 is offline and spelled in lowercase here, yet is still found, and toggle flips
        // the saved ON to OFF.
        assertTrue(run("pvpchoice player1 toggle").contains("Set PvP of Player1 to OFF."));
        assertTrue(preferences().contains("pvp-enabled: false"));
        run("join Player2");
        // Player2 is not op, and in this server a player's permissions follow the op flag only.
        assertTrue(run("as Player2 pvpchoice Player1 on").startsWith("[Player2] \u00a7cYou do not have permission"));
        run("op Player2");
        assertTrue(run("as Player2 pvpchoice Player1 on").startsWith("[Player2] " + PREFIX + "\u00a77Set PvP of Player1 to ON."));
    }

    @Test
    void tabCompletesOnlinePlayersThenActions() {
        run("join Player1", "join Player2", "join Bob", "quit Player2");
        // Player2 has quit and Bob does not start with pl, so only Player1 is offered.
        assertEquals("[Player1]\n", run("tab pvpchoice pl"));
        assertEquals("[toggle]\n", run("tab pvpchoice Player1 t"));
    }

    @Test
    void newPlayerGetsTheChestAfterTheDelay() {
        run("join Player1");
        // Nothing happens on tick 29, and the chest opens on tick 30, which is 30 ticks after the
        // join.
        assertEquals("", run("tick 29"));
        String chest = run("tick 1");
        assertTrue(chest.startsWith("[Player1] " + CHEST) && chest.contains("15 RED_WOOL \"\u00a7cPvP OFF\""));
    }

    @Test
    void onlyTheChoiceSlotsDecideAndTheChoiceOutlivesARestart() throws Exception {
        run("join Player1", "join Player2", "tick 30");
        // Slots 0 and 38 are not the choice slots: both clicks are cancelled, yet nothing is
        // saved.
        assertEquals("Click cancelled\nClick cancelled\n", run("click Player1 0", "click Player1 38"));
        assertEquals("", preferences());
        String chosen = "[Player1] " + PREFIX + "\u00a7aYour PvP is ON.\n[Player1] closes chest\nClick cancelled\n";
        assertEquals(chosen, run("click Player1 11"));
        // The chest has closed, so the same click is no longer cancelled.
        assertEquals("Click allowed\n", run("click Player1 0"));
        assertTrue(run("click Player2 15").contains("Your PvP is OFF."));
        assertTrue(preferences().contains("pvp-enabled: true") && preferences().contains("pvp-enabled: false"));
        start();
        // Once both players have chosen, a restart does not show the chest to either of them
        // again.
        assertFalse(run("join Player1", "join Player2", "tick 30").contains("opens"));
    }

    @Test
    void closingWithoutAChoiceReopensTheChest() {
        run("join Player1", "tick 30");
        assertEquals("[Player1] closes chest\n", run("close Player1"));
        // The chest comes back 20 ticks after it is closed: nothing on tick 19, then the chest on
        // tick 20.
        assertEquals("", run("tick 19"));
        assertTrue(run("tick 1").startsWith("[Player1] " + CHEST));
    }

    @Test
    void damageGoesThroughOnlyWhenBothPlayersAreOn() {
        run("join A", "join B", "join C", "pvpchoice A on", "pvpchoice B on", "pvpchoice C off");
        assertEquals("Damage went through\n", run("hit A B"));
        String selfBlocked = PREFIX + "\u00a7cYour PvP is OFF.\nDamage cancelled\n";
        // An attacker whose own PvP is OFF is told so, and the damage is cancelled.
        assertEquals("[C] " + selfBlocked, run("hit C A"));
        assertEquals("[A] " + PREFIX + "\u00a7cTheir PvP is OFF.\nDamage cancelled\n", run("hit A C"));
        assertEquals("[C] " + selfBlocked, run("shoot C A"));
    }

    @Test
    void bedrockPlayersGetTheFormBesideJavaPlayersChest() throws IOException {
        run("join Bedrock1 bedrock", "join Bedrock2 bedrock", "join Player1");
        String form = "[Bedrock1] form \"Choose PvP Mode\": Choose how PvP should work for your account. [PvP ON] [PvP OFF]\n";
        String prompts = run("tick 30");
        // Bedrock players get the form and never the chest, while the Java player still gets the
        // chest on the same tick.
        assertTrue(prompts.startsWith(form) && prompts.contains("[Player1] " + CHEST) && !prompts.contains("[Bedrock1] opens"));
        run("form Bedrock1 close");
        assertEquals("", run("tick 19"));
        // Only Bedrock1, who closed the form, is prompted again 20 ticks later.
        assertEquals(form, run("tick 1"));
        // Button 1 means ON, and Bedrock2 below presses button 2 for OFF.
        assertEquals("[Bedrock1] " + PREFIX + "\u00a7aYour PvP is ON.\n", run("form Bedrock1 1"));
        assertTrue(run("form Bedrock2 2").contains("Your PvP is OFF."));
        assertTrue(preferences().contains("pvp-enabled: true") && preferences().contains("pvp-enabled: false"));
    }
}
