/*
 * Stand-in for the Minecraft server, which is not rebuilt here: a console program that loads one
 * plug-in as a server does (plugin.yml gives its main class, commands and aliases; its folder is
 * plugins/<name>/), enables it and reads lines until "stop":
 *   join <name>, quit <name>, op <name>, perm <name> <permission>, <name>: <command>
 * and any other line is a console command: the plug-in's, or kick, ban, pardon and stop.
 * What a player is sent is printed behind [name], what the console is sent behind [Console],
 * colour codes left out. The players it has seen are kept in usercache.txt across runs.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server {
	private final Map<String, Person> known = new LinkedHashMap<String, Person>();
	private final Set<String> banned = new HashSet<String>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler(this);
	private final Logger logger = Logger.getLogger("minecraft");
	private final PrintStream out;
	private final File userCache;
	private final JavaPlugin plugin;
	private boolean running = true;

	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			print("Console", message);
		}

		public String getName() {
			return "CONSOLE";
		}

		public boolean hasPermission(String permission) {
			return true;
		}

		public boolean isOp() {
			return true;
		}
	};

	/** Loads the plug-in that plugin.yml in the loader names, with its folder under the given one, and enables it. */
	@SuppressWarnings("unchecked")
	public ConsoleServer(File folder, ClassLoader loader, PrintStream out) throws Exception {
		this.out = out;
		userCache = new File(folder, "usercache.txt");
		if (userCache.exists()) {
			for (String line : Files.readAllLines(userCache.toPath(), StandardCharsets.UTF_8)) {
				String[] entry = line.split(" ");
				known.put(entry[1].toLowerCase(), new Person(entry[1], UUID.fromString(entry[0])));
			}
		}
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
		}
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print("Log", record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Bukkit.setServer(this);
		servicesManager.register(Permission.class, new Permission());

		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
			Command command = new Command(entry.getKey(), String.valueOf(entry.getValue().get("usage")));
			commands.put(entry.getKey().toLowerCase(), command);
			if (entry.getValue().get("aliases") instanceof List) {
				for (Object alias : (List<Object>) entry.getValue().get("aliases")) {
					commands.put(alias.toString().toLowerCase(), command);
				}
			}
		}
		plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).newInstance();
		plugin.init(this, new File(folder, "plugins" + File.separator + description.get("name")));
		synchronized (this) {
			plugin.onEnable();
		}
	}

	/** Carries out one line of the console. */
	public synchronized void type(String line) {
		String[] words = line.trim().split(" +");
		Person player = words.length > 1 ? known.get(words[1].toLowerCase()) : null;
		Person typing = known.get(words[0].replaceFirst(":$", "").toLowerCase());
		if (words[0].isEmpty()) {
			return;
		} else if (words[0].equals("join") && words.length == 2) {
			join(words[1]);
		} else if (words[0].equals("quit") && player != null && player.online) {
			// Leaving fires no event here, whereas Bukkit's server calls PlayerQuitEvent for its
			// listeners.
			player.online = false;
			print("Server", player.name + " left the game");
		} else if (words[0].equals("op") && player != null) {
			player.op = true;
		} else if (words[0].equals("perm") && player != null && words.length == 3) {
			player.permissions.add(words[2]);
		} else if (words[0].endsWith(":") && typing != null && typing.online) {
			dispatchCommand(typing, line.substring(line.indexOf(':') + 1).trim());
		} else {
			dispatchCommand(console, line.trim());
		}
	}

	private void join(String name) {
		Person player = known.get(name.toLowerCase());
		if (player == null) {
			// An offline-mode server derives the UUID from the name.
			player = new Person(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
			known.put(name.toLowerCase(), player);
			try {
				Files.write(userCache.toPath(), (player.uuid + " " + name + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		PlayerLoginEvent login = new PlayerLoginEvent(player);
		if (banned.contains(player.name.toLowerCase())) {
			// A banned login carries KICK_OTHER here, where Bukkit's server sets KICK_BANNED.
			login.disallow(PlayerLoginEvent.Result.KICK_OTHER, "You are banned from this server.");
		}
		pluginManager.callEvent(login);
		if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
			print("Server", player.name + " could not log in: " + login.getKickMessage());
			return;
		}
		player.online = true;
		print("Server", player.name + " joined the game");
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public synchronized boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.replaceFirst("^/", "").split(" +");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		Command command = commands.get(words[0].toLowerCase());
		Person target = args.length > 0 ? known.get(args[0].toLowerCase()) : null;
		if (command != null) {
			try {
				if (!plugin.onCommand(sender, command, words[0], args)) {
					sender.sendMessage(command.getUsage().replace("<command>", words[0]));
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				sender.sendMessage("An internal error occurred while performing this command.");
			}
		} else if (!sender.isOp()) {
			sender.sendMessage("Unknown command or no permission.");
			return false;
		} else if (words[0].equals("kick") && target != null && target.online) {
			// A kick fires no event here, unlike Bukkit, which calls PlayerKickEvent and lets a
			// listener cancel it.
			target.online = false;
			print("Server", target.name + " was kicked: " + String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
		} else if (words[0].equals("ban") && args.length > 0) {
			banned.add(args[0].toLowerCase());
			if (target != null) {
				target.online = false;
			}
			print("Server", args[0] + " was banned");
		} else if (words[0].equals("pardon") && args.length > 0) {
			banned.remove(args[0].toLowerCase());
			print("Server", args[0] + " was pardoned");
		} else if (words[0].equals("stop") && running) {
			running = false;
			plugin.onDisable();
			scheduler.cancelTasks(plugin);
			print("Server", "Stopped");
		} else {
			sender.sendMessage("Unknown command or no permission.");
			return false;
		}
		return true;
	}

	private void print(String to, String message) {
		for (String line : message.split("\n", -1)) {
			out.println("[" + to + "] " + line.replaceAll("\u00A7.", ""));
		}
	}

	public synchronized Player[] getOnlinePlayers() {
		List<Player> online = new ArrayList<Player>();
		for (Person player : known.values()) {
			if (player.online) {
				online.add(player);
			}
		}
		return online.toArray(new Player[0]);
	}

	public synchronized Player getPlayer(String name) {
		// Only an exact name matches here, ignoring case; Bukkit's getPlayer also finds an online
		// player whose name starts with the given text.
		Person player = known.get(name.toLowerCase());
		return player != null && player.online ? player : null;
	}

	public synchronized OfflinePlayer[] getOfflinePlayers() {
		return known.values().toArray(new OfflinePlayer[0]);
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public int broadcastMessage(String message) {
		Player[] online = getOnlinePlayers();
		for (Player player : online) {
			player.sendMessage(message);
		}
		console.sendMessage(message);
		return online.length;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	private class Person implements Player {
		final String name;
		final UUID uuid;
		final Set<String> permissions = new HashSet<String>();
		boolean op;
		boolean online;

		Person(String name, UUID uuid) {
			this.name = name;
			this.uuid = uuid;
		}

		public void sendMessage(String message) {
			print(name, message);
		}

		public String getName() {
			return name;
		}

		public UUID getUniqueId() {
			return uuid;
		}

		public boolean hasPermission(String permission) {
			return op || permissions.contains(permission);
		}

		public boolean isOp() {
			return op;
		}
	}

	/** Starts the server with the plug-in jar that the first argument names, in the working folder. */
	public static void main(String[] args) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, ConsoleServer.class.getClassLoader());
		ConsoleServer server = new ConsoleServer(new File("."), loader, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (server.running && (line = in.readLine()) != null) {
			if (System.console() == null) {
				System.out.println("> " + line);
			}
			server.type(line);
		}
		if (server.running) {
			server.type("stop");
		}
	}
}
