/*
 * Converts file-backend warnings from player-name keys to UUID keys, also replacing each issuer
 * name other than "Console" with that issuer's UUID. It walks the "players" list, reports
 * progress, and moves each player's section under the UUID. It returns false if the backend is not
 * file or a name cannot be resolved.
 */
package de.Torlefen.SimpleWarnings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public class Converter {
	
	public boolean convert(CommandSender sender){
		
		if(Siwa.backend.equalsIgnoreCase("file")){
			
			List<String> players = Siwa.warnings.getStringList("players");
			List<String> uuids = new ArrayList<String>();
			
			for(int i = 0;i<players.size();i++){
				
				// Shows the share done before this player, e.g. the second of four players shows
				// 25%.
				sender.sendMessage("Converting... ("+(int)(((double)i/players.size())*100d)+"%)");
				
				final String uuid = Siwa.getUUIDFromName(players.get(i));
				
				if(uuid == null){
					
					return false;
					
				}
				
				int warning = 1;
				
				// Warnings are numbered from 1 and read until the first missing number.
				while(Siwa.warnings.get(players.get(i)+".warnings."+warning) != null){
					
					if(!Siwa.warnings.getString(players.get(i)+".warnings."+warning+".issued-by").equals("Console")){
						
						String issuingPlayer = Siwa.getUUIDFromName(Siwa.warnings.getString(players.get(i)+".warnings."+warning+".issued-by"));
						
						if(issuingPlayer == null){
							
							return false;
							
						}
						
						Siwa.warnings.set(players.get(i)+".warnings."+warning+".issued-by", issuingPlayer);
						
					}
					
					warning++;
					
				}
				
				final Object temp = Siwa.warnings.get(players.get(i));
				Siwa.warnings.set(players.get(i), null);
				Siwa.warnings.set(uuid, temp);
				
				uuids.add(uuid);
				Siwa.warnings.set("players", uuids);
				
			}
			
		}else{
			
			sender.sendMessage("Please set your backend to file to use this converter!");
			return false;
			
		}
		
		return true;
		
	}

}
