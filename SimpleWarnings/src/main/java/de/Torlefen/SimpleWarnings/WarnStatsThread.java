/*
 * Builds a warning statistics list and sends it to a command sender, as a Runnable so the lookups
 * run wherever the caller schedules it. After a permission check, it collects the UUIDs of players
 * with warnings: from the SQL tables, unless the backend is "file", in which case from the
 * warnings config's players list. For each player it counts active and total warnings. It then
 * prints one line with the position, name, violation level, active count and total count.
 */
package de.Torlefen.SimpleWarnings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class WarnStatsThread implements Runnable {
	
	private final CommandSender sender;

	public WarnStatsThread(CommandSender sender) {
		this.sender = sender;
	}

	
	private void warnstats(CommandSender sender) {

		if (sender.hasPermission("SimpleWarnings.warnstats") || sender.isOp()) {
			sender.sendMessage(Siwa.parseCC(Siwa.language.getString("stats")));
			List<String> players = new ArrayList<String>();
			if (!Siwa.backend.equalsIgnoreCase("file")) {
				ResultSet res = Siwa.sql
						.executeQuery("SELECT DISTINCT uuid FROM "
								+ "players JOIN warnings ON players.id=warnings.warned_player_id");
				// Reads rows until next() returns false; an SQLException prints its trace and
				// stops collecting, keeping the UUIDs already read.
				while (true) {
					try {
						if (!res.next()){
							break;
						}
						players.add(res.getString("uuid"));
					} catch (SQLException e) {
						e.printStackTrace();
						break;
					}
				}
			}

			else {
				players = Siwa.warnings.getStringList("players");
			}
			for (int i = 0; i < players.size(); i++) {
				int active_warns = 0;
				int all_warns = 0;
				String name = Siwa.getNameFromUUID(UUID.fromString(players.get(i)));
				if (Siwa.backend.equalsIgnoreCase("file")) {
					int warnNumber = 1;
					// File warnings are numbered from 1 upward, and counting stops at the first
					// missing number, so with entries 1, 2 and 4 only two are counted.
					while (Siwa.warnings.get(players.get(i) + ".warnings." + warnNumber) != null) {
						all_warns++;
						if (Siwa.warnings.getBoolean(
								players.get(i) + ".warnings." + warnNumber + ".active" )) {
							active_warns++;
						}
						warnNumber++;
					}
				} else {
					int ID = Siwa.getIDOfPlayer(players.get(i));
					ResultSet res_active = Siwa.sql
							.executeQuery("SELECT COUNT(id) AS count_warns FROM warnings WHERE warned_player_id = '"
									+ ID + "' AND active = '1'");
					ResultSet res_all = Siwa.sql
							.executeQuery("SELECT COUNT(id) AS count_warns FROM warnings WHERE warned_player_id = '"
									+ ID + "'");
					try {
						if (res_active.next())
							active_warns = res_active.getInt("count_warns");
						if (res_all.next())
							all_warns = res_all.getInt("count_warns");
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// Players with no warnings print nothing, but numbering still uses the list index,
				// so the printed positions can skip.
				if (all_warns > 0)
					sender.sendMessage(ChatColor.GRAY + "" + (i + 1)
							+ ". " + ChatColor.WHITE + name + ": " + ChatColor.YELLOW
							+ Siwa.getViolationLevel(players.get(i)) + ChatColor.GRAY
							+ ";" + ChatColor.RED + active_warns + ChatColor.GRAY + ";"
							+ ChatColor.DARK_RED + all_warns);
			}
		}

		else {
			sender.sendMessage(Siwa.parseCC(Siwa.language.getString("no-perm")
							.replace("[PERM]", "SimpleWarnings.warnstats")));
		}
	}
	
	
	@Override
	public void run() {
		warnstats(sender);	
	}

}
