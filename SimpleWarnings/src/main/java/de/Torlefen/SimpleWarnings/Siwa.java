/*
 * Manages warnings on a Bukkit server: staff add warnings that carry a level, and when a player's
 * summed active levels reach command-level a configured console command runs, while
 * timeout-command runs when a time-out or a deletion takes the sum back below it. Warnings are
 * kept either in warnings.yml, keyed by player and then by numbers counting up from 1, or in an
 * SQL database through the sql connection, chosen by the backend setting. onEnable copies default
 * files, loads config, language and warnings, opens the database if needed and schedules a
 * five-minute save and an hourly time-out check. onCommand parses each command and calls shared
 * static helpers, which read the static config, warnings and language fields and so need onEnable
 * to have run first.
 */
package de.Torlefen.SimpleWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Siwa extends JavaPlugin {
	
	File configFile;
	File warnFile;
	File languageFile;
	// Set once warnings.yml has been read: a file that could not be read is not saved over.
	boolean warnFileLoaded = false;
	
	File lang_EN;
	File lang_DE;
	
	/**
	 * Static, so the static helpers can read them; each stays null until onEnable assigns it.
	 */
	public static FileConfiguration config;
	public static FileConfiguration warnings;
	public static FileConfiguration language;
	
	// "file" keeps the warnings in warnings.yml, "sql" in the database that config.yml names.
	public static String backend;
	/**
	 * Stays null when the backend is file or when the connection throws in onEnable.
	 */
	public static MySQL sql;
	
	private static final Logger logger = Logger.getLogger("minecraft");
	
	public void onEnable()
	 {
		 // The first save runs after 300 s, then every 300 s (20 ticks a second), on the server
		 // thread, which the server stops when it disables the plug-in.
	      getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
	      	   public void run() {
	      		   saveYamls();
	      		   
	      	   }
	      }, 300*20L, 300*20L);
		 // These File objects must exist before firstRun checks them and before loadYamls reads
		 // them.
		 configFile = new File(getDataFolder(), "config.yml");
	     warnFile = new File(getDataFolder(), "warnings.yml");
	     
	     lang_EN = new File(getDataFolder(), "lang" + File.separator + "English.yml");
	     lang_DE = new File(getDataFolder(), "lang" + File.separator + "German.yml");
	     
	     try {
	    	 // A failure while copying defaults is printed and loading still goes on.
	    	 firstRun();
	     } catch (Exception e) {
	    	 e.printStackTrace();
	     }
	     
	     config = new YamlConfiguration();
	     warnings = new YamlConfiguration();
	     
	     // Config must be loaded before setupLanguage and before backend is read, since both take
	     // their values from it.
	     loadYamls();
	     setupLanguage();
	     backend = config.getString("backend");
	     if (backend.equalsIgnoreCase("sql")) {
	    	 try {
	    		 sql = new MySQL(config.getString("sql.url"), config.getString("sql.user"), config.getString("sql.password"));
	    	 } catch (SQLException e) {
	    		 e.printStackTrace();
	    	 }
	     }
	     
	     getServer().getPluginManager().registerEvents(new ListenerHandler(), this);
	     
	     // The first check runs 1 s after enable, then every 20*60*60 = 72,000 ticks, which is
	     // one hour, on the server thread as the save.
	       getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
	       	   public void run() {
   	    		   long time = System.currentTimeMillis();
	    		   if (backend.equalsIgnoreCase("sql")) {
	    			   checkSQLTimeouts(time);
	    			   return;
	    		   }
	    		   // The loop walks each listed player's warnings from number 1 up to the first
	    		   // number with no entry.
	    		   List<String> buffer = warnings.getStringList("players");
	    		    for (int i = 0; i < buffer.size(); i++) {
	    		    	int warningIndex = 1;
	    		    	boolean moreWarnings = true;
	    		    	while (moreWarnings) {
	    		    		// isBanned is taken again for every warning, before it can be
	    		    		// deactivated, so the command below runs only for the time-out that
	    		    		// takes the sum from at least command-level to below it.
	    		    		boolean isBanned = false;
   	    	    			if (Siwa.getViolationLevel(buffer.get(i)) >= config.getInt("command-level"))
		    	    			isBanned = true;
	    	    			if (warnings.get(buffer.get(i) + ".warnings." + warningIndex) != null) {
	    	    				// Whole hours elapsed must exceed the stored timeout: with timeout
	    	    				// 36, a warning 36.9 hours old gives 36 and stays active, while
	    	    				// one 37 hours old gives 37 and is deactivated.
	    	    				if (((time - warnings.getLong(buffer.get(i) + ".warnings." + warningIndex + ".timestamp")) / 3600000L) > warnings.getInt(buffer.get(i) + ".warnings." + warningIndex + ".timeout"))
	    	    					if (warnings.getBoolean(buffer.get(i) + ".warnings." + warningIndex + ".active")) {
	    	    						log(Siwa.language.getString("timeout") + " (" + buffer.get(i) + ".warnings." + warningIndex + ")");
	    	    						warnings.set(buffer.get(i) + ".warnings." + warningIndex + ".active", false);
	    	    						if ((getViolationLevel(buffer.get(i)) < config.getInt("command-level")) && (config.getBoolean("run-timeout-command")) && (isBanned)) {
	    			    		    		String command = config.getString("timeout-command");
	    			    					// Entries of the players list are parsed as UUID
	    			    					// strings here and turned back into a name for
	    			    					// [player].
	    			    					command = command.replace("[player]", getNameFromUUID(UUID.fromString(buffer.get(i))));
	    			    		    		log("Command = " + command);
	    		    						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
	    	    						}
	    	    					}
	    	    				// Every existing number advances the index, whatever its state;
	    	    				// the loop ends at the first number with no entry.
	    	    				warningIndex += 1;
	    	    				continue;
	    	    			}
	    	    			moreWarnings = false;
	    		    	}
	    		    }
	    		    // Deactivations are written at once instead of waiting for the five-minute
	    		    // save.
	    		    saveYamls();
	       	   }
	       }, 20L, 20L*60L*60L);
	 }
	 
	public void onDisable()
	 {
	  // Writes warnings only, and nothing while warnFileLoaded is false.
	  saveYamls();
	 }
	 
	 
	 /**
	  * Each default is copied from the jar resource of that name only when its target is missing,
	  * so edited files are kept; mkdirs creates the data folder or the lang folder first, since
	  * FileOutputStream does not create directories.
	  */
	 private void firstRun() throws Exception {
	  if(!configFile.exists()){
	   configFile.getParentFile().mkdirs();
	   copy(getResource("config.yml"), configFile);
	  }
	  if(!warnFile.exists()) {
	   warnFile.getParentFile().mkdirs();
	   copy(getResource("warnings.yml"), warnFile);
	  }
	  if(!lang_EN.exists()) {
		   lang_EN.getParentFile().mkdirs();
		   copy(getResource("English.yml"), lang_EN);
		  }
	  if(!lang_DE.exists()) {
		   lang_DE.getParentFile().mkdirs();
		   copy(getResource("German.yml"), lang_DE);
		  }
	 }
	/**
	 * Each block checks the command name, then the permission, then the argument count; returning
	 * false makes Bukkit show the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("warn")) {
			if(!sender.hasPermission("SimpleWarnings.warn")) {
				sender.sendMessage(parseCC(language.getString("no-perm").replace("[PERM]", "SimpleWarnings.warn")));
				return true;
			}
			if (args.length == 2) {
				// args[1] is a violation number whose text and level are read under
				// violations.<id> in config.yml; for example /warn Steve 2 uses violations.2.text
				// and violations.2.level.
				int Violation_ID = 0;
				try {
					Violation_ID= Integer.parseInt(args[1]);
				} catch(NumberFormatException e) {
					sender.sendMessage(parseCC(language.getString("ID-Error")));
					return true;
				}
				// run() is called directly, so the warning is added on the command's thread before
				// saveYamls writes it.
				new addWarningThread(args[0], config.getString("violations." + Violation_ID + ".text"), config.getInt("violations." + Violation_ID + ".level"), sender).run();
				saveYamls();
				return true;
			} else if (args.length < 2) {
				sender.sendMessage(parseCC(language.getString("few-args")));
			} else if (args.length > 2) {
				sender.sendMessage(parseCC(language.getString("many-args")));
			}
			
		}
		
		if (cmd.getName().equalsIgnoreCase("customwarn")) {
			if(!sender.hasPermission("SimpleWarnings.customwarn")) {
				sender.sendMessage(parseCC(language.getString("no-perm").replace("[PERM]", "SimpleWarnings.customwarn")));
				return true;
			}
			if (args.length >= 3) {
				String warntext = "";
				// Every argument from the third on is appended with a trailing space, so "spam in
				// chat" is stored as "spam in chat ".
				for (int i = 2; i < args.length; i++) {
					warntext += args[i] + " ";
				}
				int level = 0;
				try {
					level = Integer.parseInt(args[1]);
				} catch (NumberFormatException ex) {
					sender.sendMessage(parseCC(language.getString("level-Error")));
					return true;
				}
				new addWarningThread(args[0], warntext, level, sender).run();
				saveYamls();
				return true;
			} else if (args.length < 3) {
				sender.sendMessage(parseCC(language.getString("few-args")));
			}
			
		}
		if (cmd.getName().equalsIgnoreCase("warnings") || cmd.getName().equalsIgnoreCase("warns")) {
			// Without arguments a player sees their own summary and needs no permission; the
			// console gets false and the usage text.
			if (args.length == 0) {
				if(sender instanceof Player) {
					sender.sendMessage(this.getWarningsString(sender.getName()));
					sender.sendMessage(parseCC(language.getString("detailed-info-allwarns")));
					return true;
				}
				return false;
			}
			if(sender.hasPermission("SimpleWarnings.warnings") && args.length > 0) {
				if (args.length == 1) {
					sender.sendMessage(this.getWarningsString(args[0]));
					sender.sendMessage(parseCC(language.getString("detailed-info-warns")));
					return true;
				}
				else if (args.length == 2) {
					// If args[1] is not a number, ID stays 0; numbering starts at 1, so the ID
					// error is followed by the warn-not-exist message.
					int ID = 0;
					try {
						ID= Integer.parseInt(args[1]);
					} catch(NumberFormatException e) {
						sender.sendMessage(parseCC(language.getString("ID-Error")));
					}
					sender.sendMessage(this.getWarningsString(args[0], ID));
					return true;
				} else if (args.length > 2) {
					sender.sendMessage(parseCC(language.getString("many-args")));
					return false;
				}
			} else {
				sender.sendMessage(parseCC(language.getString("no-perm").replace("[PERM]", "SimpleWarnings.warnings")));
				return true;
			}
			return false;
		}
		if (cmd.getName().equalsIgnoreCase("allwarnings")||cmd.getName().equalsIgnoreCase("allwarns")||cmd.getName().equalsIgnoreCase("listwarns")||cmd.getName().equalsIgnoreCase("listwarnings") ) {
			if (args.length == 0) {
				if(sender instanceof Player) {
					sender.sendMessage(this.getAllWarnings(sender.getName()));
					return true;
				}
				return false;
			}
			// Naming another player needs SimpleWarnings.allwarnings.
			if(!sender.hasPermission("SimpleWarnings.allwarnings") || args.length <= 0) {
				sender.sendMessage(parseCC(language.getString("no-perm").replace("[PERM]", "SimpleWarnings.allwarnings")));
				return true;
			}
			if (args.length == 1) {
				sender.sendMessage(this.getAllWarnings(args[0]));
				return true;
			}
			else if (args.length > 1) {
				sender.sendMessage(parseCC(language.getString("many-args")));
			}
			
		}
		if (cmd.getName().equalsIgnoreCase("savewarnings")||cmd.getName().equalsIgnoreCase("savewarns")) {
			if(sender.hasPermission("SimpleWarnings.savewarnings")) {
				saveYamls();
				sender.sendMessage(parseCC(language.getString("warns-saved")));
				return true;
			} else {
				sender.sendMessage(parseCC(language.getString("no-perm").replace("[PERM]", "SimpleWarnings.savewarnings")));
				return true;
			}
		}
		
		if (cmd.getName().equalsIgnoreCase("deletewarning")||cmd.getName().equalsIgnoreCase("delwarn")||cmd.getName().equalsIgnoreCase("deletewarn")||cmd.getName().equalsIgnoreCase("delwarning")) {
			if(sender.hasPermission("SimpleWarnings.deletewarning")) {
				if (args.length == 2) {
					// As in /warnings, a non-number ID stays 0, which matches no warning, so
					// nothing is deleted and not-deleted is sent.
					int ID = 0;
					try {
						ID= Integer.parseInt(args[1]);
					} catch(NumberFormatException e) {
						sender.sendMessage(parseCC(language.getString("ID-Error")));
					}
					boolean deleted = deleteWarning(args[0], ID);
					// Saved whether or not a warning was removed.
					saveYamls();
					if (deleted) {
						sender.sendMessage(parseCC(language.getString("warn-deleted")));
					} else {
						sender.sendMessage(parseCC(language.getString("not-deleted")));
					}
					return true;
				} else if (args.length > 2) {
					sender.sendMessage(parseCC(language.getString("many-args")));
				} else if (args.length < 2) {
					sender.sendMessage(parseCC(language.getString("few-args")));
					return false;
				}
			} else {
				sender.sendMessage(parseCC(language.getString("no-perm").replace("[PERM]", "SimpleWarnings.deletewarning")));
				return true;
			}
		}
		
		if (cmd.getName().equalsIgnoreCase("warnstats")||cmd.getName().equalsIgnoreCase("warnstatistics")||cmd.getName().equalsIgnoreCase("warningstats")||cmd.getName().equalsIgnoreCase("warningstatistics")) {
			if (sender.hasPermission("SimpleWarnings.warnstats")) {
				// run() is called directly, so the statistics are built on the command's thread.
				new WarnStatsThread(sender).run();
				return true;
			} else {
				sender.sendMessage(parseCC(language.getString("no-perm").replace("[PERM]", "SimpleWarnings.warnstats")));
				return true;
			}
		}
		if (cmd.getName().equalsIgnoreCase("SimpleWarnings")||cmd.getName().equalsIgnoreCase("siwa")) {
			// Saving before loading keeps warnings added since the last save, which loading would
			// otherwise drop; config and language are then read again.
			if (args.length > 0 && args[0].equalsIgnoreCase("reload") && sender.hasPermission("SimpleWarnings.reload")) {
				 saveYamls();
			     loadYamls();
			     setupLanguage();
			     sender.sendMessage(ChatColor.GREEN + "Reload successful!");
			     return true;
			}
			// Saved first, so that a conversion that stops halfway is undone by reading the file back.
			if (args.length > 0 && args[0].equalsIgnoreCase("convert") && sender.hasPermission("SimpleWarnings.convert")) {
				saveYamls();
				if (new Converter().convert(sender)) {
					saveYamls();
					sender.sendMessage(ChatColor.GREEN + "Conversion successful!");
				} else {
					loadYamls();
					sender.sendMessage(ChatColor.DARK_RED + "Conversion failed!");
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans from 1 up to the first number with no entry and stores the new warning there; with 1
	 * and 2 present it becomes 3.
	 */
	public void addWarning(String player, String reason, int level, CommandSender sender) {
		int warning = 1;
		while(warnings.get(player + ".warnings." + warning) != null) {
			warning += 1;
		}
		warnings.set(player + ".warnings." + warning + ".reason", reason);
		warnings.set(player + ".warnings." + warning + ".told", false);
		warnings.set(player + ".warnings." + warning + ".level", level);
		warnings.set(player + ".warnings." + warning + ".active", true);
		warnings.set(player + ".warnings." + warning + ".timestamp", System.currentTimeMillis());
		// The timeout in hours is the config timeout times the level: timeout 12 and level 3 give
		// 36 hours, which the hourly check compares against.
		warnings.set(player + ".warnings." + warning + ".timeout", config.getInt("timeout")*level);
		if (sender instanceof Player)
			warnings.set(player + ".warnings." + warning + ".issued-by", sender.getName());
		else
			warnings.set(player + ".warnings." + warning + ".issued-by", "Console");
		
		// The player is added to the players list only once; the hourly check walks that list.
		if (!warnings.getStringList("players").contains(player)) {
			List<String> buffer = warnings.getStringList("players");
			buffer.add(player);
			warnings.set("players", buffer);
		}
		
		sender.sendMessage(parseCC(language.getString("warn-added")));
		// The online check compares names exactly, case included, and only then calls getPlayer,
		// so no lookup is made for someone offline.
		Player list[] = Bukkit.getServer().getOnlinePlayers();
		List<String> listS = new ArrayList<String>();
        for(int i = 0; i < list.length; i++) {
                listS.add(list[i].getName());
        }
        if(listS.contains(player)) {
        	Bukkit.getServer().getPlayer(player).sendMessage(parseCC(language.getString("receive-warn-on")));
        	// The level is summed after this warning is stored, so it counts toward command-level;
        	// holders of SimpleWarnings.override are skipped.
        	if ((Siwa.getViolationLevel(player) >= config.getInt("command-level")) && (!Bukkit.getServer().getPlayer(player).hasPermission("SimpleWarnings.override"))) {
	    		String command = config.getString("command");
				command = command.replace("[player]", player);
	    		log("Command = " + command);
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        	}
    	}
	}
	
	/**
	 * Sums the levels of active warnings only; the file walk stops at the first missing number.
	 */
	public static int getViolationLevel(String player) {
		int i = 1;
		int levelbuffer = 0;
		if (backend.equalsIgnoreCase("sql")) {
			try {
				ResultSet res = sql.executeQuery("SELECT SUM(level) AS level FROM warnings WHERE warned_player_id = (SELECT id FROM players WHERE uuid = ?) AND active = 1", player);
				res.next();
				// SUM over no rows is SQL NULL, which getInt returns as 0, so a player without
				// warnings gets level 0.
				levelbuffer = res.getInt("level");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return levelbuffer;
		}
		while(warnings.get(player + ".warnings." + i) != null) {
			if (warnings.getBoolean(player + ".warnings." + i + ".active")) {
				levelbuffer += warnings.getInt(player + ".warnings." + i + ".level");
			}
			i += 1;
		}
		return levelbuffer;
	}
	
	
	
	/**
	 * Looks warnings up under the UUID that getUUIDFromName finds for name, counts and sums the
	 * active ones, and picks a message by count: two active warnings of levels 2 and 3 give
	 * sum-warns.more with [COUNT] 2 and [LEVEL] 5.
	 */
	public String getWarningsString(String name) {
		String player = getUUIDFromName(name);
		int warns = 0;
		int level = 0;
		String text = "Something went wrong";
		int i = 1;
		if (backend.equalsIgnoreCase("sql")) {
			try {
				ResultSet res = sql.executeQuery("SELECT COUNT(id) AS warns, SUM(level) AS level FROM warnings WHERE warned_player_id = (SELECT id FROM players WHERE uuid = ?) AND active = 1", player);
				res.next();
				warns = res.getInt("warns");
				level = res.getInt("level");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			while(warnings.get(player + ".warnings." + i) != null) {
				if(warnings.getBoolean(player + ".warnings." + i + ".active")) {
					warns += 1;
					level += warnings.getInt(player + ".warnings." + i + ".level");
				}
				i += 1;
			}
		}
		if (warns == 0) {
			text = parseCC(language.getString("sum-warns.none").replace("[PLAYER]", name));
		} else if (warns == 1) {
			text = parseCC(language.getString("sum-warns.one").replace("[PLAYER]", name).replace("[LEVEL]", new Integer(level).toString()));
		} else {
			text = parseCC(language.getString("sum-warns.more").replace("[PLAYER]", name).replace("[LEVEL]", new Integer(level).toString())).replace("[COUNT]", new Integer(warns).toString());
		}
		return text;
		
	}
	
	/**
	 * ID is the number users see; on sql the rows are walked in id order up to the ID-th, so
	 * deleted rows leave no gap in that numbering.
	 */
	public String getWarningsString(String name, int ID) {
		String player = getUUIDFromName(name);
		if (backend.equalsIgnoreCase("sql")) {
			try {
				ResultSet res = getSQLWarnings(player);
				for (int i = 1; res.next(); i++) {
					if (i == ID) {
						return formatWarning(name, ID, res.getString("reason"), res.getInt("level"), res.getBoolean("active"));
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (warnings.get(player + ".warnings." + ID) != null) {
			return formatWarning(name, ID, warnings.getString(player + ".warnings." + ID + ".reason"), warnings.getInt(player + ".warnings." + ID + ".level"), warnings.getBoolean(player + ".warnings." + ID + ".active"));
		}
		return parseCC(language.getString("warn-not-exist"));
	}
	
	/**
	 * [REASON] is replaced after parseCC, so & codes typed into a reason are shown as typed.
	 */
	private static String formatWarning(String name, int ID, String reason, int level, boolean active) {
		return parseCC(language.getString("out-warn").replace("[ID]", new Integer(ID).toString()).replace("[PLAYER]", name)).replace("[REASON]", reason).replace("[LEVEL]", new Integer(level).toString()).replace("[STATE]", new Boolean(active).toString());
	}
	
	/**
	 * The player's warnings on the sql backend, oldest first: the n-th row is warning number n,
	 * as in warnings.yml.
	 */
	public static ResultSet getSQLWarnings(String uuid) {
		return sql.executeQuery("SELECT * FROM warnings WHERE warned_player_id = (SELECT id FROM players WHERE uuid = ?) ORDER BY id", uuid);
	}
	
	/**
	 * Starts from the no-warnings message and clears it only once a first warning exists, so a
	 * player without warnings still gets a line.
	 */
	public String getAllWarnings(String name) {
		String player = getUUIDFromName(name);
		String returns = parseCC(language.getString("sum-warns.none").replace("[PLAYER]", name));
		if (backend.equalsIgnoreCase("sql")) {
			try {
				ResultSet res = getSQLWarnings(player);
				for (int i = 1; res.next(); i++) {
					if (i == 1)
						returns = "";
					returns += formatWarning(name, i, res.getString("reason"), res.getInt("level"), res.getBoolean("active"));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return returns;
		}
		if (warnings.get(player + ".warnings.1") != null)
			returns = "";
		int i = 1;
		while(warnings.get(player + ".warnings." + i) != null) {
			// Each line is built by getWarningsString, which looks the UUID up again for every
			// warning.
			returns += this.getWarningsString(name, i);
			i += 1;
		}
		return returns;
	}
	/**
	 * isBanned is read before the deletion, so timeout-command runs only when this deletion takes
	 * the level from at least command-level to below it.
	 */
	public boolean deleteWarning(String name, int ID) {
		String player = getUUIDFromName(name);
		boolean deleted = false;
		boolean isBanned = false;
		if (Siwa.getViolationLevel(player) >= config.getInt("command-level"))
			isBanned = true;
		if (backend.equalsIgnoreCase("sql")) {
			// The rows after it become one number lower by themselves.
			try {
				ResultSet res = getSQLWarnings(player);
				for (int i = 1; !deleted && res.next(); i++) {
					if (i == ID) {
						sql.executeUpdate("DELETE FROM warnings WHERE id = ?", res.getInt("id"));
						deleted = true;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (warnings.get(player + ".warnings." + ID) != null) {
			warnings.set(player + ".warnings." + ID, null);
			deleted = true;
			// Later warnings move down one number to close the gap: deleting 2 out of 1, 2 and 3
			// moves 3 to 2, keeping numbers contiguous for the walks that stop at the first
			// missing one.
			for (int i = ID + 1; warnings.get(player + ".warnings." + i) != null; i++) {
				warnings.set(player + ".warnings." + (i - 1), warnings.get(player + ".warnings." + i));
				warnings.set(player + ".warnings." + i, null);
			}
			// With no warning 1 left, the player's whole section is removed.
			if (warnings.get(player + ".warnings.1") == null) {
				warnings.set(player, null);
			}
		}
		if (deleted && (getViolationLevel(player) < config.getInt("command-level")) && (config.getBoolean("run-timeout-command")) && (isBanned)) {
    		String command = config.getString("timeout-command");
			// [player] gets the name as typed, while the hourly check looks the name up from the
			// UUID.
			command = command.replace("[player]", name);
    		log("Command = " + command);
			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
		}
		return deleted;
	}
	
	
	/**
	 * The time-out check on the sql backend, by the rule of the file's: time_active holds the
	 * warning's timeout, and timeout-command runs when a time-out takes the level below
	 * command-level.
	 */
	private void checkSQLTimeouts(long time) {
		try {
			// DIV is integer division, so the rule matches the file check: whole hours elapsed
			// must exceed time_active.
			ResultSet res = sql.executeQuery("SELECT warnings.id, uuid FROM warnings JOIN players ON players.id = warnings.warned_player_id WHERE active = 1 AND (? - timestamp) DIV 3600000 > time_active ORDER BY warnings.id", time);
			while (res.next()) {
				String uuid = res.getString("uuid");
				// As in the file check, isBanned is taken for each row before that row is
				// deactivated.
				boolean isBanned = getViolationLevel(uuid) >= config.getInt("command-level");
				log(language.getString("timeout") + " (" + uuid + ", id " + res.getInt("id") + ")");
				sql.executeUpdate("UPDATE warnings SET active = 0 WHERE id = ?", res.getInt("id"));
				if ((getViolationLevel(uuid) < config.getInt("command-level")) && (config.getBoolean("run-timeout-command")) && (isBanned)) {
					String command = config.getString("timeout-command").replace("[player]", getNameFromUUID(UUID.fromString(uuid)));
					log("Command = " + command);
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The UUID of a player the server has seen, online or not; null for a name it has never seen.
	 */
	public static String getUUIDFromName(String name) {
		// Scans every known player and returns the first whose name matches, ignoring case.
		for (OfflinePlayer player : Bukkit.getServer().getOfflinePlayers()) {
			if (player.getName().equalsIgnoreCase(name)) {
				return player.getUniqueId().toString();
			}
		}
		return null;
	}
	
	/**
	 * Scans every known player and returns the name of the first whose UUID equals uuid, or null.
	 */
	public static String getNameFromUUID(UUID uuid) {
		for (OfflinePlayer player : Bukkit.getServer().getOfflinePlayers()) {
			if (player.getUniqueId().equals(uuid)) {
				return player.getName();
			}
		}
		return null;
	}
	
	/**
	 * The id of the player's row in the players table; the row is added the first time.
	 */
	public static int getIDOfPlayer(String uuid) {
		try {
			ResultSet res = sql.executeQuery("SELECT id FROM players WHERE uuid = ?", uuid);
			// A missing row is inserted and then selected again to get its generated id; 0 is
			// returned when a query throws.
			if (!res.next()) {
				sql.executeUpdate("INSERT INTO players (uuid) VALUES (?)", uuid);
				res = sql.executeQuery("SELECT id FROM players WHERE uuid = ?", uuid);
				res.next();
			}
			return res.getInt("id");
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Turns & colour codes into the section-sign form the client shows; only digits and lowercase
	 * a to f are replaced, so &A or &l stay as written.
	 */
	public static String parseCC(String in) {
		  String Buffer = in;
		  Buffer = Buffer.replace("&0", "§0");
		  Buffer = Buffer.replace("&1", "§1");
		  Buffer = Buffer.replace("&2", "§2");
		  Buffer = Buffer.replace("&3", "§3");
		  Buffer = Buffer.replace("&4", "§4");
		  Buffer = Buffer.replace("&5", "§5");
		  Buffer = Buffer.replace("&6", "§6");
		  Buffer = Buffer.replace("&7", "§7");
		  Buffer = Buffer.replace("&8", "§8");
		  Buffer = Buffer.replace("&9", "§9");
		  Buffer = Buffer.replace("&a", "§a");
		  Buffer = Buffer.replace("&b", "§b");
		  Buffer = Buffer.replace("&c", "§c");
		  Buffer = Buffer.replace("&d", "§d");
		  Buffer = Buffer.replace("&e", "§e");
		  Buffer = Buffer.replace("&f", "§f");
		  return Buffer;
	}
	
	public static void log(String msg) {
    	logger.info("[SimpleWarnings] " + msg);
    }
    
    public static void log(Level level, String msg) {
    	logger.log(level, "[SimpleWarnings] " + msg);
    }
    
    /**
     * Copies in 1024-byte blocks until read reports end of stream; both streams are closed only
     * when no exception occurs, and errors are printed, not thrown.
     */
    private void copy(InputStream in,File file) {
        try {
              OutputStream out=new FileOutputStream(file);
              byte[] buf=new byte[1024];
              int len;
              while((len=in.read(buf))>0){
              out.write(buf,0,len);
           }
           out.close();
           in.close();
        }catch(Exception e) {
                e.printStackTrace();
        }
    }
    
    /**
     * warnFileLoaded turns true only when both files load and is never reset, so after a later
     * failed reload saving still goes on.
     */
    public void loadYamls() {
        try {
            config.load(configFile);
            warnings.load(warnFile);
            warnFileLoaded = true;
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only warnings are written, and only once they have been read. Config and language files are
     * read but never saved.
     */
    public void saveYamls() {
        try {
            if (warnFileLoaded)
                warnings.save(warnFile);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The file is lang/<language>.yml with the name taken from config.yml, so English and German
     * match the two defaults firstRun copies; a missing file is printed and leaves language with
     * no keys.
     */
    public void setupLanguage() {
    	language = new YamlConfiguration();
        languageFile = new File(getDataFolder(), "lang" + File.separator + config.getString("language") + ".yml");
        try {
            language.load(languageFile);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
