package de.Torlefen.SimpleWarnings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class addWarningThread implements Runnable {

	private final String player;
	private final String reason;
	private final int level;
	private final CommandSender sender;
	
	public addWarningThread(String player, String reason, int level,
			CommandSender sender) {
		
		this.player = player;
		this.reason = reason;
		this.level = level;
		this.sender = sender;
		
	}
	
	public void addWarning(String player,String reason,final int level, CommandSender sender){
		
		final String uuid = Siwa.getUUIDFromName(player);
		
		if(uuid == null){
			
			sender.sendMessage(Siwa.parseCC(Siwa.language.getString("warn-added-fail")));
			return;
			
		}
		
		int warning = 1;
		int id = 0;
		int issued = 0;
		
		if(Siwa.backend.equalsIgnoreCase("sql")){
		
			id = Siwa.getIDOfPlayer(uuid);
		
		}
		
		if(Siwa.backend.equalsIgnoreCase("file")){
			
			while(Siwa.warnings.get(uuid+".warnings."+warning)!=null)warning++;
			
			Siwa.warnings.set(uuid+".warnings."+warning+".reason", reason);
			Siwa.warnings.set(uuid+".warnings."+warning+".told", false);
			Siwa.warnings.set(uuid+".warnings."+warning+".level", level);
			Siwa.warnings.set(uuid+".warnings."+warning+".active", true);
			Siwa.warnings.set(uuid+".warnings."+warning+".timestamp", System.currentTimeMillis());
			Siwa.warnings.set(uuid+".warnings."+warning+".timeout", (int)Siwa.config.getInt("timeout") * level);
			
		}
		
		if(sender instanceof Player){
			
			if(Siwa.backend.equalsIgnoreCase("file")){
				
				Siwa.warnings.set(uuid+".warnings."+warning+".issued-by", Siwa.getUUIDFromName(sender.getName()));
				
			}else if(Siwa.backend.equalsIgnoreCase("sql")){
				
				issued = Siwa.getIDOfPlayer(Siwa.getUUIDFromName(sender.getName()));
				
			}
			
		}else{
			
			if(Siwa.backend.equalsIgnoreCase("file")){
				
				Siwa.warnings.set(uuid+".warnings."+warning+".issued-by", "Console");
				
			}else if(Siwa.backend.equalsIgnoreCase("sql")){
				
				issued = 0;
				
			}
			
		}
		
		if(Siwa.backend.equalsIgnoreCase("file")){
			
			if(!Siwa.warnings.getStringList("players").contains(uuid)){
				
				final List<String> buffer = Siwa.warnings.getStringList("players");
				buffer.add(uuid);
				Siwa.warnings.set("players", buffer);
				
			}
			
		}else{
			// escape the reason so it stays inside its string literal
			String escapedReason = reason.replace("\\", "\\\\").replace("'", "''");
			Siwa.sql.executeUpdate("INSERT INTO `warnings` (`id`, `warned_player_id`, `reason`, `level`, `issued_player_id`, `timestamp`, `time_active`, `active`) VALUES (NULL, "+id+", '"+escapedReason+"', "+level+", "+issued+", "+System.currentTimeMillis()+", "+(int)Siwa.config.getInt("timeout") * level+", 1)");
		}
		
		sender.sendMessage(Siwa.parseCC(Siwa.language.getString("warn-added")));
		
		Player[] list = Bukkit.getServer().getOnlinePlayers();
		List<String> listS = new ArrayList<String>();
		
		for(int i = 0;i<list.length;i++){
			
			listS.add(list[i].getName());
			
		}
		
		if(listS.contains(player)){
			
			Bukkit.getServer().getPlayer(player).sendMessage(Siwa.parseCC(Siwa.language.getString("receive-warn-on")));
			
			if(Siwa.getViolationLevel(uuid) >= (int)Siwa.config.getInt("prevent-level") && !Bukkit.getServer().getPlayer(player).hasPermission("SimpleWarnings.override")){
				
				if((boolean)Siwa.config.getBoolean("join-prevent")){
					
					final String command = "kick "+player+" "+Siwa.language.getString("no-join");
					
					Siwa.log("Command = "+command);
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
				
				}
			}
		}
	}

	@Override
	public void run() {
		this.addWarning(player,reason,level,sender);
	}

}
