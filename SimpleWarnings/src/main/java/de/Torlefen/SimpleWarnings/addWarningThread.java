/*
 * Stores a warning for a named player in either the warnings file store or an SQL table, chosen by
 * the configured backend, then tells the sender, the warned player if online, and optionally the
 * whole server. run() passes the constructor's values to addWarning. The violation level is read
 * once before the warning is stored and again afterwards, so the kick and the configured command
 * react to the new total. If the name yields no UUID, nothing is stored and the sender gets the
 * failure message.
 */
package de.Torlefen.SimpleWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class addWarningThread implements Runnable {
	
	private final String player;
	private final String reason;
	private final int level;
	private final CommandSender sender;
	
	public addWarningThread(String player, String reason, int level, CommandSender sender) {
		this.player = player;
		this.reason = reason;
		this.level = level;
		this.sender = sender;
	}
	
	// Escapes a value for use inside a single-quoted SQL string literal.
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	public void addWarning(String player, String reason, int level, CommandSender sender) {
		boolean banned = false;
		String uuid = Siwa.getUUIDFromName(player);
		
		if (uuid != null) {
			
			if (Siwa.getViolationLevel(uuid) >= Siwa.config.getInt("command-level")) {
				// Remembers that the player already had command-level before this warning, so the
				// command below runs only on the warning that first reaches it.
				banned = true;
			}
			
			// Slots start at 1 and the search takes the lowest free one: with slots 1 and 3
			// present, the new warning goes to 2.
			int warning = 1;
			int id = 0;
			int issued = 0;
			
			if (Siwa.backend.equalsIgnoreCase("sql")) {
				id = Siwa.getIDOfPlayer(uuid);
			}
			
			if (Siwa.backend.equalsIgnoreCase("file")) {
				// find the first free warning slot
				while (Siwa.warnings.get(uuid + ".warnings." + warning) != null) {
					warning++;
				}
				
				Siwa.warnings.set(uuid + ".warnings." + warning + ".reason", reason);
				Siwa.warnings.set(uuid + ".warnings." + warning + ".told", false);
				Siwa.warnings.set(uuid + ".warnings." + warning + ".level", level);
				Siwa.warnings.set(uuid + ".warnings." + warning + ".active", true);
				Siwa.warnings.set(uuid + ".warnings." + warning + ".timestamp", System.currentTimeMillis());
				// Duration scales with severity: a configured timeout of 100 and level 3 store
				// 300.
				Siwa.warnings.set(uuid + ".warnings." + warning + ".timeout", Siwa.config.getInt("timeout") * level);
			}
			
			if (sender instanceof Player) {
				if (Siwa.backend.equalsIgnoreCase("file")) {
					// Uses the same slot index as the fields above, so it must run after the slot
					// search.
					Siwa.warnings.set(uuid + ".warnings." + warning + ".issued-by", Siwa.getUUIDFromName(sender.getName()));
				} else if (Siwa.backend.equalsIgnoreCase("sql")) {
					issued = Siwa.getIDOfPlayer(Siwa.getUUIDFromName(sender.getName()));
				}
			} else {
				if (Siwa.backend.equalsIgnoreCase("file")) {
					Siwa.warnings.set(uuid + ".warnings." + warning + ".issued-by", "Console");
				} else if (Siwa.backend.equalsIgnoreCase("sql")) {
					// An issuer id of 0 marks the console in SQL rows.
					issued = 0;
				}
			}
			
			if (Siwa.backend.equalsIgnoreCase("file")) {
				// Adds the UUID to the players list only on its first warning, so each UUID
				// appears once.
				if (!Siwa.warnings.getStringList("players").contains(uuid)) {
					List<String> buffer = Siwa.warnings.getStringList("players");
					buffer.add(uuid);
					Siwa.warnings.set("players", buffer);
				}
			} else {
				// Any backend other than "file" takes this path; NULL lets the database assign the
				// row id, and only the reason is text.
				Siwa.sql.executeUpdate("INSERT INTO `warnings` (`id`, `warned_player_id`, `reason`, `level`, `issued_player_id`, `timestamp`, `time_active`, `active`) VALUES (NULL, " + id + ", '" + escapeSql(reason) + "', " + level + ", " + issued + ", " + System.currentTimeMillis() + ", " + (Siwa.config.getInt("timeout") * level) + ", 1)");
			}
					
			sender.sendMessage(Siwa.parseCC(Siwa.language.getString("warn-added")));
						
			Player[] list = Bukkit.getServer().getOnlinePlayers();
			List<String> listS = new ArrayList<String>();
			for (int i = 0; i < list.length; i++) {
				listS.add(list[i].getName());
			}
			
			// Matches the typed name exactly against online names.
			if (listS.contains(player)) {
				Bukkit.getServer().getPlayer(player).sendMessage(Siwa.parseCC(Siwa.language.getString("receive-warn-on")));
				// The kick needs prevent-level reached, no override permission and join-prevent
				// enabled.
				if (Siwa.getViolationLevel(uuid) >= Siwa.config.getInt("prevent-level") && !Bukkit.getServer().getPlayer(player).hasPermission("SimpleWarnings.override")) {
					if (Siwa.config.getBoolean("join-prevent")) {
						String command = "kick " + player + " " + Siwa.language.getString("no-join");
						Siwa.log("Command = " + command);
						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
					}
				}
			}
			if (Siwa.config.getBoolean("run-command") && !banned) {
				if (Siwa.getViolationLevel(uuid) >= Siwa.config.getInt("command-level")) {
					// The placeholder gets the name looked up from the UUID, while the broadcast
					// below uses the typed name.
					Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), Siwa.config.getString("command").replace("[PLAYER]", Siwa.getNameFromUUID(UUID.fromString(uuid))));
				}
			}
			if (Siwa.config.getBoolean("broadcast-warning")) {
				Bukkit.getServer().broadcastMessage(Siwa.parseCC(Siwa.language.getString("broadcast").replace("[PLAYER]", player).replace("[REASON]", reason)));
			}
			
		} else {
			
			sender.sendMessage(Siwa.parseCC(Siwa.language.getString("warn-added-fail")));
			
		}
	}
	
	@Override
	public void run() {
		addWarning(player, reason, level, sender);
	}
}
