/*
 * Handles login and join: at login it may refuse players whose violation level reaches the
 * configured prevent level, and at join it greets them with their level and lists warnings they
 * have not yet been told about. Unread warnings come from SQL or the warnings file depending on
 * the backend. Once read they are marked as told, so each is shown only once.
 */
package de.Torlefen.SimpleWarnings;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public class ListenerHandler implements Listener{
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e){
		
		// Override holders skip the greeting and level lines, but unread warnings below are still
		// shown to them.
		if(Siwa.config.getBoolean("welcome-message")&&!e.getPlayer().hasPermission("SimpleWarnings.override")){
			
			e.getPlayer().sendMessage(Siwa.parseCC(Siwa.language.getString("greeting").replace("[PLAYER]", e.getPlayer().getName())));
			if(Siwa.getViolationLevel(Siwa.getUUIDFromName(e.getPlayer().getName())) != 0){
				e.getPlayer().sendMessage(Siwa.parseCC(Siwa.language.getString("greet-level.more").replace("[LEVEL]", new Integer(Siwa.getViolationLevel(Siwa.getUUIDFromName(e.getPlayer().getName()))).toString())));
			}else{
				e.getPlayer().sendMessage(Siwa.parseCC(Siwa.language.getString("greet-level.0")));
			}
			
		}
		

		String warnings = getUnviewedWarnings(Siwa.getUUIDFromName(e.getPlayer().getName()));
		if(!warnings.equals("")){
			e.getPlayer().sendMessage(Siwa.parseCC(Siwa.language.getString("unread")));
			e.getPlayer().sendMessage(warnings);
		}
		
	}
	
	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent e) {
		
		// Login is refused only if the level is at least prevent-level, the player lacks override,
		// and join-prevent is on; e.g. prevent-level 3 refuses levels 3 and up.
		if(Siwa.getViolationLevel(Siwa.getUUIDFromName(e.getPlayer().getName())) >= Siwa.config.getInt("prevent-level") && !e.getPlayer().hasPermission("SimpleWarnings.override")){
			
			if(Siwa.config.getBoolean("join-prevent")){
			
				e.disallow(PlayerLoginEvent.Result.KICK_OTHER, Siwa.language.getString("no-join"));
			
			}
		}
	}

	/**
	 * Takes a UUID string and returns the formatted unread warnings joined together, or "" when
	 * there are none, marking them as told as it goes.
	 */
	public String getUnviewedWarnings(String player) {

		
		String returns = "";
		
		if(!Siwa.backend.equalsIgnoreCase("file")){
		
			ResultSet res = Siwa.sql.executeQuery("SELECT reason,level FROM warnings WHERE warned_player_id = "+Siwa.getIDOfPlayer(player)+" AND told = '0'");
			
			// Numbers the listed warnings from 1 in result order, not by their stored position.
			int i = 1;
			
			while(true){
				
				try {
					if(!res.next())break;
					returns += Siwa.parseCC(Siwa.language.getString("unread-warning").replace("[NUMBER]", new Integer(i).toString()).replace("[REASON]", res.getString("reason")).replace("[LEVEL]", new Integer(res.getInt("level")).toString()));
				} catch (SQLException e) {
					e.printStackTrace();
					break;
				}
				i++;
				
			}
			
			// Marks all of the player's untold warnings as told once the read loop ends, however
			// it ended.
			Siwa.sql.executeUpdate("UPDATE warnings SET told = '1' WHERE told = '0' AND warned_player_id = "+Siwa.getIDOfPlayer(player));
			
			return returns;
			
		}else{
			
			int i = 1;
			
			// Here [NUMBER] is the stored warning number, so warnings already told leave gaps,
			// e.g. only 2 and 4 listed.
			while(Siwa.warnings.get(player+".warnings."+i) != null){
				
				if(!Siwa.warnings.getBoolean(player+".warnings."+i+".told")){
					
					returns+=Siwa.parseCC(Siwa.language.getString("unread-warning").replace("[NUMBER]", new Integer(i).toString()).replace("[REASON]", Siwa.warnings.getString(player+".warnings."+i+".reason")).replace("[LEVEL]", new Integer(Siwa.warnings.getInt(player+".warnings."+i+".level")).toString()));
					
					Siwa.warnings.set(player+".warnings."+i+".told", true);
					
				}
				
				i++;
				
			}
			
			return returns;
			
		}
		
	}

}
