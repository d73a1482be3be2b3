// Stand-in for the Paper server that hosts FirstJoinPvp; its console lines are in the README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final PrintStream out;
    private final JavaPlugin plugin;
    final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final FloodgateApi floodgate = new FloodgateApi();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private long tick;

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private record Task(long due, Runnable runnable) {
    }

    public Server(File folder, PrintStream out) throws IOException, ReflectiveOperationException {
        this.out = out;
        Bukkit.server = this;

        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }

        String name = (String) description.get("name");
        Map<String, Command> commands = new HashMap<>();
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put((String) command, new Command());
        }

        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
        print("Enabled " + name + " v" + description.get("version"));
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.run(line);
            } catch (RuntimeException exception) {
                out.println("Error: " + exception.getMessage());
            }
        }
    }

    public void run(String line) {
        String[] words = line.split(" ", -1);
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("bedrock"));
            case "quit" -> quit(online(words[1]));
            case "op" -> online(words[1]).setOp(true);
            case "as" -> command(online(words[1]), words, 2, false);
            case "tab" -> command(console, words, 1, true);
            case "tick" -> advance(Long.parseLong(words[1]));
            case "click" -> click(online(words[1]), Integer.parseInt(words[2]));
            case "close" -> online(words[1]).closeInventory();
            case "hit" -> damage(online(words[1]), online(words[2]));
            case "shoot" -> damage(new Projectile(online(words[1])), online(words[2]));
            case "form" -> floodgate.takeForm(online(words[1]).getUniqueId()).answer(words[2]);
            default -> command(console, words, 0, false);
        }
    }

    public void print(String line) {
        out.println(line);
    }

    /**
     * Only public handler methods are collected here, whereas Bukkit also registers the listener
     * class's own non-public handlers; the plugin argument is unused.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing((Handler handler) -> handler.annotation().priority()));
    }

    public <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)
                && !(handler.annotation().ignoreCancelled() && event.isCancelled())) {
                try {
                    // A failing handler stops dispatch and is rethrown wrapped, so later handlers
                    // are skipped; Bukkit instead logs the exception and carries on.
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        return event;
    }

    /**
     * Nothing is returned here, while Bukkit's runTaskLater returns the scheduled BukkitTask, so
     * these tasks cannot be cancelled.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + delay, task));
    }

    private Player online(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No online player " + name);
        }
        return player;
    }

    private void join(String name, boolean bedrock) {
        Player player = players.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
        player.setOnline(true);
        if (bedrock) {
            floodgate.join(player);
        }
        callEvent(new PlayerJoinEvent(player));
    }

    /**
     * No quit event is fired here, while Paper calls PlayerQuitEvent when a player leaves.
     */
    private void quit(Player player) {
        player.closeInventory();
        player.setOnline(false);
    }

    private void command(CommandSender sender, String[] words, int at, boolean tab) {
        Command command = plugin.getCommand(words[at]);
        String[] args = Arrays.copyOfRange(words, at + 1, words.length);
        if (command == null) {
            print("Unknown command");
        } else if (tab) {
            print(String.valueOf(command.tabComplete(sender, words[at], args)));
        } else {
            command.execute(sender, words[at], args);
        }
    }

    private void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.due() <= tick) {
                    tasks.remove(task);
                    task.runnable().run();
                }
            }
        }
    }

    private void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        int size = view.getTopInventory().getSize();
        Inventory clicked = rawSlot < size ? view.getTopInventory() : view.getBottomInventory();
        InventoryClickEvent event = new InventoryClickEvent(player, view, clicked, rawSlot < size ? rawSlot : rawSlot - size);
        print(callEvent(event).isCancelled() ? "Click cancelled" : "Click allowed");
    }

    private void damage(Entity damager, Player victim) {
        boolean cancelled = callEvent(new EntityDamageByEntityEvent(damager, victim)).isCancelled();
        print(cancelled ? "Damage cancelled" : "Damage went through");
    }
}
