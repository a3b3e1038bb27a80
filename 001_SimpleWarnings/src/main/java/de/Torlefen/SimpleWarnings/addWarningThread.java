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

	public void addWarning(String player, String reason, int level, CommandSender sender) {
		boolean banned = false;
		String uuid = Siwa.getUUIDFromName(player);
		// null == doesn't exist
		if (uuid != null) {
			if (Siwa.getViolationLevel(uuid) >= Siwa.config.getInt("command-level")) {
				banned = true;
			}
			int warning = 1;
			int id = 0;
			int issued = 0;
			if (Siwa.backend.equalsIgnoreCase("sql"))
				id = Siwa.getIDOfPlayer(uuid);
			if (Siwa.backend.equalsIgnoreCase("file")) {
				while (Siwa.warnings.get(uuid + ".warnings." + warning) != null) {
					warning++;
				}
				Siwa.warnings.set(uuid + ".warnings." + warning + ".reason", reason);
				Siwa.warnings.set(uuid + ".warnings." + warning + ".told", false);
				Siwa.warnings.set(uuid + ".warnings." + warning + ".level", level);
				Siwa.warnings.set(uuid + ".warnings." + warning + ".active", true);
				Siwa.warnings.set(uuid + ".warnings." + warning + ".timestamp", System.currentTimeMillis());
				Siwa.warnings.set(uuid + ".warnings." + warning + ".timeout", Siwa.config.getInt("timeout") * level);
			}
			if (sender instanceof Player) {
				if (Siwa.backend.equalsIgnoreCase("file"))
					Siwa.warnings.set(uuid + ".warnings." + warning + ".issued-by",
							Siwa.getUUIDFromName(sender.getName()));
				else if (Siwa.backend.equalsIgnoreCase("sql"))
					issued = Siwa.getIDOfPlayer(Siwa.getUUIDFromName(sender.getName()));
			} else {
				if (Siwa.backend.equalsIgnoreCase("file"))
					Siwa.warnings.set(uuid + ".warnings." + warning + ".issued-by", "Console");
				else if (Siwa.backend.equalsIgnoreCase("sql"))
					issued = 0;
			}
			if (Siwa.backend.equalsIgnoreCase("file")) {
				List<String> buffer;
				if (!Siwa.warnings.getStringList("players").contains(uuid)) {
					buffer = Siwa.warnings.getStringList("players");
					buffer.add(uuid);
					Siwa.warnings.set("players", buffer);
				}
			} else {
				// escape the reason so it stays a string literal inside the query
				String escapedReason = reason == null ? null : reason.replace("\\", "\\\\").replace("'", "''");
				Siwa.sql.executeUpdate(
						"INSERT INTO `warnings` (`id`, `warned_player_id`, `reason`, `level`, `issued_player_id`, `timestamp`, `time_active`, `active`) VALUES (NULL, "
								+ id + ", '" + escapedReason + "', " + level + ", " + issued + ", "
								+ System.currentTimeMillis() + ", " + Siwa.config.getInt("timeout")
										* level
								+ ", 1)");
			}
			sender.sendMessage(Siwa.parseCC(Siwa.language.getString("warn-added")));
			Player buff[] = Bukkit.getServer().getOnlinePlayers();
			List<String> buffe = new ArrayList<String>();
			for (int i = 0; i < buff.length; i++) {
				buffe.add(buff[i].getName());
			}

			if (buffe.contains(player)) {
				Bukkit.getServer().getPlayer(player)
						.sendMessage(Siwa.parseCC(Siwa.language.getString("receive-warn-on")));
				if (Siwa.getViolationLevel(uuid) >= Siwa.config.getInt("prevent-level")
						&& !Bukkit.getServer().getPlayer(player).hasPermission("SimpleWarnings.override")
						&& Siwa.config.getBoolean("join-prevent")) {
					String command = ("kick " + player + " " + Siwa.language.getString("no-join"));
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
				}
			}
			if (Siwa.config.getBoolean("run-command") && !banned) {
				if (Siwa.getViolationLevel(uuid) >= Siwa.config.getInt("command-level")) {
					Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(),
							Siwa.config.getString("command")
									.replace("[PLAYER]", Siwa.getNameFromUUID(UUID.fromString(uuid))));
				}
			}
			if (Siwa.config.getBoolean("broadcast-warning")) {
				Bukkit.getServer().broadcastMessage(
						Siwa.parseCC(Siwa.language.getString("broadcast").replace("[PLAYER]", player).replace("[REASON]", reason)));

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
