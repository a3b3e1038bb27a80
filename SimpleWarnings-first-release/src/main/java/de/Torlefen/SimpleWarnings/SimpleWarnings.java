package de.Torlefen.SimpleWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Warnings live in warnings.yml under "<player>.warnings.<n>" with reason, told, level, active,
 * timestamp, timeout and issued-by; config.yml supplies the levels, commands and timeouts.
 */
public class SimpleWarnings extends JavaPlugin{
	//Files
	File configFile;
	File warnFile;
	// Set once warnings.yml has been read: a file that could not be read is not saved over.
	boolean warnFileLoaded = false;
		
		//FileConfigurations
		  static FileConfiguration config;
		  public static FileConfiguration warnings;
		  
	//Logger
	private final static Logger logger = Logger.getLogger("minecraft");
	
	//Vault
	public static Permission permission = null;
	
	//Vault-hook
	private boolean setupPermissions()
    {
        // Leaves permission null when no Vault Permission provider is registered.
        RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
        if (permissionProvider != null) {
            permission = permissionProvider.getProvider();
        }
        if (permission != null) { 
        	return true;
        } else {
        	return false;
        }
    }
	
	//Enable-Method, gets called by Minecraft
	public void onEnable(){
		
		//Vault
		setupPermissions();
		
		//Save warning-file every 5 minutes
        // First save after five minutes, then every five minutes (20 ticks a second), on the
        // server thread; the server stops its tasks when it disables the plug-in.
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
       {
            public void run()
            {
           	                 saveYamls();
            }
       }, 5*(60*20), 5 * (60 * 20));
		
        //Every hour, check warnings for timeout, and - if timeout auto-unban
        // Runs on the server thread, first after one second and then hourly, so never before
        // onEnable has loaded config and warnings below.
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
        {
        	@Override
        	public void run() {
        		log("Checking for timeout of warnings...");
        		long time = System.currentTimeMillis();
        		List<String> buffer = warnings.getStringList("players");
        		for (int i = 0; i<buffer.size();i++) {
        			int i2 = 1;
        			while (true) {
        				// Recomputed for each warning before it is deactivated, so the timeout
        				// command fires only when dropping this warning takes the level from at or
        				// above command-level to below it.
        				boolean isBanned = false;
        				if (getViolationLevel(buffer.get(i))>=config.getInt("command-level")) {
        					isBanned = true;
        				}
        				if (warnings.get(buffer.get(i)+".warnings."+i2)!=null) {
        					// Elapsed milliseconds are divided by 3,600,000 (hours) and must be strictly
        					// greater than the stored timeout; e.g. 10,800,000 ms gives 3, which
        					// times out a warning whose timeout is 2.
        					if ((time-warnings.getLong(buffer.get(i)+".warnings."+i2+".timestamp"))/(1000*60*60)>
        					warnings.getInt(buffer.get(i)+".warnings."+i2+".timeout")) { //Warning has timed out!
        						log("A warning has timed out! ("+buffer.get(i)+".warnings."+i2+")");
        						// Deactivated, not removed, so numbering stays contiguous and the
        						// warning still appears in detailed listings.
        						warnings.set(buffer.get(i)+".warnings."+i2+".active",false);
        						if (getViolationLevel(buffer.get(i))<config.getInt("command-level")
        						&& config.getBoolean("run-timeout-command")&&isBanned) { //too few warnings to trigger a command but was banned once before?
        							String command = config.getString("timeout-command");
        							command = command.replace("[player]",buffer.get(i));
        							log("Command = "+command);
        							Bukkit.dispatchCommand( Bukkit.getConsoleSender(), command );
        						}
        					}
        					i2++;
        				} else {
        					break;
        				}
        			}
        		}
        		saveYamls();
        	}
       }, 20, 60*60*20);
        
        //Files
        configFile = new File(this.getDataFolder(), "config.yml");
        warnFile = new File(this.getDataFolder(), "warnings.yml");
        
        //Filesystem
        try {
			// Bundled defaults are copied only for missing files, so existing config.yml and
			// warnings.yml are never overwritten.
			firstRun();
		} catch (Exception y) {
 			y.printStackTrace();
 		}
        
        //Filestream
        config = new YamlConfiguration();
        warnings = new YamlConfiguration();
        // Load failures are only printed, leaving the configurations empty; an unread warnings.yml
        // is then not saved over.
        loadYamls();
        
        //Load event-listener from classfile (ListenerHandler.java)
        getServer().getPluginManager().registerEvents(new ListenerHandler(), this);
	}
	//End of onEnable()
	
	//Disable-Method, called when Minecraft stops or /reload is used
	public void onDisable(){
		// Final save so changes since the last timer save are kept.
		saveYamls();
	}
	
	//If first time running (config.yml and warnings.yml does not exist), copy them
	private void firstRun() throws Exception{

	  if(!configFile.exists()){

	       configFile.getParentFile().mkdirs();

	       copy(getResource("config.yml"), configFile);

	  }

	  if(!warnFile.exists()){

	       warnFile.getParentFile().mkdirs();

	      copy(getResource("warnings.yml"), warnFile);

	  }

	}
	
	//is where the magic happens...
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(cmd.getName().equalsIgnoreCase("warn")){
			if (permission.has(sender, "SimpleWarnings.warn")){
				if (args.length==2) { //right amount of arguments
					int Violation_ID=0;
					try {
						Violation_ID = Integer.parseInt(args[1]);
					} catch ( NumberFormatException e) {
						sender.sendMessage(ChatColor.DARK_RED + "The ID has to be a number!");
						return true;
					}
					// Reason text and level are read from the violations section of config.yml
					// under the given ID.
					addWarning(args[0], config.getString("violations."+Violation_ID+".text"),
							   config.getInt("violations."+Violation_ID+".level"), sender); //reason from config
					// Saved at once instead of waiting for the five-minute timer.
					saveYamls(); //save warnings
					return true;
				} else if (args.length<2) {
					sender.sendMessage(ChatColor.DARK_RED + "Too few arguments!");
					return false;
				} else if (args.length>2) {
					sender.sendMessage(ChatColor.DARK_RED + "Too many arguments!");
					return false;
				}
			} else {
				sender.sendMessage(ChatColor.DARK_RED + "You don't have the Permission " +
				ChatColor.YELLOW+ "SimpleWarnings.warn" + ChatColor.DARK_RED + "!");
				// Returning true on denial keeps Bukkit from adding the usage text.
				return true;
			}
		}
		if (cmd.getName().equalsIgnoreCase("customwarn")) {
			if (permission.has(sender, "SimpleWarnings.customwarn")){
				// Needs a player, a level and at least one reason word; arguments from index 2
				// are joined with a trailing space each, e.g. "spam chat ".
				if (args.length>=3) { //right amount of arguments
					String warntext = "";
					for (int i = 2;i<args.length;i++) { //Build Reason out of single Strings in args
						warntext = warntext+args[i]+" ";
						}
					int level = 0;
					try { //level is a number?
						level = Integer.parseInt(args[1]);
					} catch ( NumberFormatException ex ) { //If not
						sender.sendMessage(ChatColor.DARK_RED+"The level has to be an Integer!"); //give error
						return false;
					}
					addWarning(args[0],warntext,level,sender);
					saveYamls(); //save warnings
					return true;
				} else if (args.length<3) {
					sender.sendMessage(ChatColor.DARK_RED + "Too few arguments!");
					return false;
				}
			} else {
				sender.sendMessage(ChatColor.DARK_RED+"You don't have the Permission "+ChatColor.YELLOW+"SimpleWarnings.customwarn"+ChatColor.DARK_RED+"!"); //block
				return true;
			}
		}
		if (cmd.getName().equalsIgnoreCase("warnings")||cmd.getName().equalsIgnoreCase("warns")){
			if (args.length==0) { //single warnings-command
				// The no-argument form needs a player sender; the console gets false and Bukkit
				// prints the usage.
				if (sender instanceof Player) { //if sender is a player (no console, no command blocks)
					sender.sendMessage(getWarningsString(sender.getName())); //show own warnings
					sender.sendMessage(ChatColor.GRAY+"Get detailed info about your warnings with "+ChatColor.YELLOW+"/allwarnings");
					return true;
				} else {
					return false;
				}
			} else { //one or more arguments
				if (permission.has(sender, "SimpleWarnings.warnings")&&args.length>0){ //allowed?
					if (args.length==1) { ///warnings [PLAYERNAME] show warnings over all of that player
						sender.sendMessage(getWarningsString(args[0]));
						sender.sendMessage(ChatColor.GRAY+"To see detailed information, type "+ChatColor.YELLOW+"/warnings [player] [ID]");
						return true;
					}
					else if (args.length==2) { ///warnings [PLAYERNAME] [WARN-NR] show detailed information about one warning
						int ID = 0;
						try { //ID is a number?
							ID = Integer.parseInt(args[1]);
						} catch ( NumberFormatException e) { //If not
							sender.sendMessage(ChatColor.DARK_RED + "The ID has to be an Integer!"); //give error
						}				
						sender.sendMessage(getWarningsString(args[0],ID)); //get info
						return true;
					} else if (args.length>2){
						sender.sendMessage(ChatColor.DARK_RED + "Too many arguments!");
						return false;
					}
				} else {
					sender.sendMessage(ChatColor.DARK_RED+"You don't have the Permission "+ChatColor.YELLOW+"SimpleWarnings.warnings"+ChatColor.DARK_RED+"!"); //block
					return true;
				}
			}
		}
		if (cmd.getName().equalsIgnoreCase("allwarnings")||cmd.getName().equalsIgnoreCase("allwarns")||cmd.getName().equalsIgnoreCase("listwarns")||cmd.getName().equalsIgnoreCase("listwarnings")) {
			if (args.length==0) {
				if (sender instanceof Player) {
					sender.sendMessage(getAllWarnings(sender.getName())); //Get all warnings over sender
					return true;
				} else {
					return false;
				}
			} else if (permission.has(sender, "SimpleWarnings.allwarnings")&&args.length>0) {
				if (args.length==1) { //only 1 argument -> view warnings over args[0] (playername)
					sender.sendMessage(getAllWarnings(args[0])); //get all warnings over args[0] (player)
					return true;
				} else if (args.length>1) {
					sender.sendMessage(ChatColor.DARK_RED + "Too many arguments!");
				}
			} else {
				sender.sendMessage(ChatColor.DARK_RED+"You don't have the Permission "+ChatColor.YELLOW+"SimpleWarnings.allwarnings"+ChatColor.DARK_RED+"!"); //block
				return true;
			}
		}
		if (cmd.getName().equalsIgnoreCase("savewarnings")||cmd.getName().equalsIgnoreCase("savewarns")) { //save all warnings (works anytime)
			if (permission.has(sender, "SimpleWarnings.savewarnings")){
				saveYamls();
				sender.sendMessage(ChatColor.GREEN + "Warnings saved!");
				return true;
			}
			else {
				sender.sendMessage(ChatColor.DARK_RED + "You don't have the Permission " +
				ChatColor.YELLOW + "SimpleWarnings.savewarnings" + ChatColor.DARK_RED + "!");
				return true;
			}
		}
		if (cmd.getName().equalsIgnoreCase("deletewarning")||cmd.getName().equalsIgnoreCase("delwarn")||cmd.getName().equalsIgnoreCase("deletewarn")||cmd.getName().equalsIgnoreCase("delwarning")) { //delete one warning
			if (permission.has(sender, "SimpleWarnings.deletewarning")){
				if (args.length==2) { //right amount of arguments
					int ID=0;
					boolean deleted;
					try { //ID is a number?
						ID = Integer.parseInt(args[1]);
					} catch ( NumberFormatException e ) { //If not
						sender.sendMessage(ChatColor.DARK_RED+"The ID has to be an Integer!"); //give error
					}
					deleted = deleteWarning(args[0],ID); //will be true if warning was deleted
					saveYamls(); //save warnings
					if (deleted) {
						sender.sendMessage(ChatColor.GREEN+"Warning deleted.");
					} else {
						sender.sendMessage(ChatColor.DARK_RED+"Nothing deleted!"+ChatColor.BLUE+" Maybe you entered a wrong ID?");
					}
					return true;
				} else if (args.length>2) {
					sender.sendMessage(ChatColor.DARK_RED+"Too many arguments!");
					return false;
				} else if (args.length<2) {
					sender.sendMessage(ChatColor.DARK_RED+"Too few arguments!");
					return false;
				}
			} else {
				sender.sendMessage(ChatColor.DARK_RED+"You don't have the Permission "+ChatColor.YELLOW+"SimpleWarnings.deletewarning"+ChatColor.DARK_RED+"!");
				return true;
			}
		}
		if (cmd.getName().equalsIgnoreCase("warnstats")||cmd.getName().equalsIgnoreCase("warnstatistics")||cmd.getName().equalsIgnoreCase("warningstats")||cmd.getName().equalsIgnoreCase("warningstatistics")) {
			if (permission.has(sender, "SimpleWarnings.warnstats")) {
				sender.sendMessage(ChatColor.GRAY+"Statistics of all players:");
				List<String> players = warnings.getStringList("players");
				for (int i = 0;i<players.size(); i++) {
					sender.sendMessage(ChatColor.GRAY+""+(i+1)+". "+ChatColor.WHITE+players.get(i)
					+": "+ChatColor.YELLOW+getViolationLevel(players.get(i)));
				}
				return true;
			} else {
				sender.sendMessage(ChatColor.DARK_RED + "You don't have the Permission " +
						ChatColor.YELLOW + "SimpleWarnings.warnstats" + ChatColor.DARK_RED + "!");
				return true;
			}
		}
		// False makes Bukkit print the usage text from plugin.yml.
		return false; //wrong command syntax
	}
	
	public void addWarning(String player, String reason, int level, CommandSender sender) { //add Warning
		int warning = 1;
		// IDs are contiguous from 1, so the first unused number is one past the last warning.
		while (warnings.get(player+".warnings."+warning)!=null) { //go to next free warning-ID
			warning++;
		}
		//set warning-values
		warnings.set(player+".warnings."+warning+".reason", reason);
		warnings.set(player+".warnings."+warning+".told", false);
		warnings.set(player+".warnings."+warning+".level", level);
		warnings.set(player+".warnings."+warning+".active", true);
		warnings.set(player+".warnings."+warning+".timestamp", System.currentTimeMillis()); //Set to current time
		// Timeout scales with level; e.g. a configured timeout of 24 and level 3 store 72.
		warnings.set(player+".warnings."+warning+".timeout", config.getInt("timeout")*level); //Set timeout (scales with level)
		if (sender instanceof Player ){//look what the warned person doesn't know: issued-by
			warnings.set(player+".warnings."+warning+".issued-by", sender.getName());
		} else {
			warnings.set(player+".warnings."+warning+".issued-by", "Console");
		}
		// Each name enters the players list once; the hourly timeout check and warnstats iterate
		// only this list.
		if (!warnings.getStringList("players").contains(player)) { //If Player isn't in players: -> add it
			List<String> buffer = warnings.getStringList("players");
			buffer.add(player);
			warnings.set("players",buffer);
		}
		sender.sendMessage(ChatColor.GREEN + "Warning added."); //confirm to the sender
		// Only online players get the notice; others see the warning in the unread list when they
		// next join.
		Player[] list = Bukkit.getServer().getOnlinePlayers(); // are he on?
		List<String> listS = new ArrayList<String>();
		for (int i = 0; i<list.length; i++){
			listS.add(list[i].getName());
		}
		if (listS.contains(player)) {
			Bukkit.getServer().getPlayer(player).sendMessage(ChatColor.RED + "You have got a warning! "+ChatColor.YELLOW+"Read your warnings with "+ChatColor.GOLD+"/warnings");
		} //send him the warning-message only when he could see it
		// Runs on every warning added while the active total is at or above command-level, not
		// only on the first crossing.
		if (getViolationLevel(player)>=config.getInt("command-level")) { //if player has too high violation-level: run command
			String command = config.getString("command");
			command = command.replace("[player]",player);
			log("Command = "+command);
			Bukkit.dispatchCommand( Bukkit.getConsoleSender(), command );
		}
	}
	
	/**
	 * Sums the levels of active warnings only, so timed-out warnings add nothing; the scan stops
	 * at the first missing ID.
	 */
	public static int getViolationLevel(String player) { //compute level
		int levelbuffer = 0;
		int i = 1;
		while (warnings.get(player+".warnings."+i)!=null) {
			if (warnings.getBoolean(player+".warnings."+i+".active")) {
				levelbuffer = levelbuffer + warnings.getInt(player+".warnings."+i+".level");
			}
			i++;
		}
		return levelbuffer;
	}
	
	public String getWarningsString(String player){ //returns information over all warnings of some player
		   int warns = 0; //count warns
		   int level = 0; //compute level
		   for (int i = 1; warnings.get(player+".warnings."+i)!=null; i++){
			   if(warnings.getBoolean(player+".warnings."+i+".active")) {
			   warns++; //+1
			   level = level + warnings.getInt(player+".warnings."+i+".level");
			   }
			   }
		   //last: format (block if only 1 warns -> 1 warning)
		   return String.format(ChatColor.YELLOW + "%s" + ChatColor.GRAY + " has " + ChatColor.YELLOW + "%s" + ChatColor.GRAY + " active warning%s. Total violation-level: "+ChatColor.YELLOW+"%s", player, ((warns==0)?ChatColor.GREEN+"no"+ChatColor.GRAY:warns), (warns == 1 ? "" : "s"), level);
	   }
	
	public String getWarningsString(String player, int ID) { //detailed information about one warning
		  if (warnings.get(player+".warnings."+ID)!=null){ //If the warning really exists
		   return ChatColor.GRAY+"\nWarning number "+ChatColor.YELLOW+ID
		   +ChatColor.GRAY+" of "+ChatColor.YELLOW+player+ChatColor.GRAY+":"
		   +"\n"+ChatColor.DARK_RED+"Reason: "+ChatColor.YELLOW
		   +warnings.getString(player+".warnings."+ID+".reason") //get information from files
		   +"\n"+ChatColor.DARK_RED+"Violation-level: "+ChatColor.YELLOW
		   +warnings.getInt(player+".warnings."+ID+".level") //get information from files
		   +"\n"+ChatColor.DARK_RED+"Active: "+ChatColor.YELLOW
		   +warnings.getBoolean(player+".warnings."+ID+".active");
		  } else {
		   return ChatColor.DARK_RED+"\nThis warning does not exist."; //no warning exists
		  }
		 }
	
	public String getAllWarnings(String player) {
		// The default text survives only when warning 1 is absent; otherwise every warning, active
		// or not, is listed.
		String returns = ChatColor.YELLOW+player+ChatColor.WHITE+" has "+ChatColor.GREEN+"no"+ChatColor.GRAY+" active warnings";
		if (warnings.get(player+".warnings."+1)!=null){
			returns = "";
		}
		for (int i = 1; (warnings.get(player+".warnings."+i)!=null); i++) {
			returns = returns+getWarningsString(player, i);
		}
		return returns;
	}
	
	public boolean deleteWarning(String player, int ID) {
		boolean deleted = false;
		boolean isBanned = false;
		// The level is read before deletion so the timeout command runs only when this deletion
		// drops the level below command-level.
		if (getViolationLevel(player)>=config.getInt("command-level")) {
			isBanned = true;
		}
		if (warnings.get(player+".warnings."+ID)!=null){ //This warning really exists?
			warnings.set(player+".warnings."+ID, null);
			deleted = true;
			// Moves each later warning down one ID to keep numbering contiguous; e.g. deleting 2
			// of 4 moves 3 to 2 and 4 to 3.
			for (int i = ID+1; warnings.get(player+".warnings."+i)!=null; i++){ //shift the warnings after the deleted with 1 down
				warnings.set(player+".warnings."+(i-1),warnings.get(player+".warnings."+i));
				warnings.set(player+".warnings."+i, null); //Set to null, to delete
			}
			if (warnings.get(player+".warnings."+1)==null) { //no more warnings?
				// Removes the player's whole section once no warning is left; the players list is
				// left as it is.
				warnings.set(player, null); //Set to null, to delete
				} 
			if (getViolationLevel(player)<config.getInt("command-level")&&config.getBoolean("run-timeout-command")&&isBanned) { //too few warnings to trigger a command but was banned once before?
				String command = config.getString("timeout-command");
				command = command.replace("[player]",player);
				log("Command = "+command);
				Bukkit.dispatchCommand( Bukkit.getConsoleSender(), command );
			}
		}
   return deleted;
	}
	
	//Logging-methods
	public void log(String msg){
		logger.info("[SimpleWarnings] "+msg);
	}
	
	public void log(Level level, String msg) {
		logger.log(level, "[SimpleWarnings] "+msg);
	}
	
	//Put InputStreams to File
	private void copy(InputStream in, File file) {
	    try {
	        OutputStream out = new FileOutputStream(file);
	        byte[] buf = new byte[1024];
	        int len;
	        // Copies until read reports end of stream with -1.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        out.close();
	        in.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	//Load Files
	public void loadYamls() {
		try {
			config.load(configFile); //load config.yml
			warnings.load(warnFile); //load warnings.yml
			warnFileLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Save warnings.yml
	public void saveYamls() {
		try {
			// Only warnings.yml is written, once it has been read; config.yml is read but never saved back.
			if (warnFileLoaded) {
				warnings.save(warnFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
