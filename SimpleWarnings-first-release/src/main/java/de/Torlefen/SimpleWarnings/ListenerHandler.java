/*
 * Greets a joining player and lists their unread warnings, working on the shared static config and
 * warnings data of SimpleWarnings. The greeting and violation level appear only when
 * welcome-message is enabled, and the listing marks each shown warning as told so it is not shown
 * again.
 */
package de.Torlefen.SimpleWarnings;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class ListenerHandler  implements Listener {
	
	public ListenerHandler() {
		System.out.println("[SimpleWarnings] PlayerJoin-Listener activated!");
	}
	
	//If a player joins the game...
	@EventHandler
	  public void onPlayerJoin(PlayerJoinEvent event)
	  {
		if (SimpleWarnings.config.getBoolean("welcome-message")) {
			event.getPlayer().sendMessage(ChatColor.GRAY+"Hello, "+ChatColor.YELLOW+event.getPlayer().getName());
			ChatColor color = ChatColor.GREEN;
			// Green means no active warning level; any non-zero sum shows red.
			if (SimpleWarnings.getViolationLevel(event.getPlayer().getName())!=0) {
				color = ChatColor.RED;
			}
			event.getPlayer().sendMessage(ChatColor.GRAY+"Your current violation-level is "+color+SimpleWarnings.getViolationLevel(event.getPlayer().getName()));
		}
		
		//has anybody warned him, that the player didn't read?
		String warnings = getUnviewedWarnings(event.getPlayer().getName());
		// An empty result means every warning was already told, so no header is sent.
		if (!warnings.equals("")) {
			event.getPlayer().sendMessage(ChatColor.BOLD+""+ChatColor.YELLOW+"You have the following unread warnings:");
			event.getPlayer().sendMessage(warnings);
		}
	  }

	public String getUnviewedWarnings(String player) {
		String returns = "";
		int i = 1;
		// Scans IDs from 1 upward and stops at the first missing ID.
		while (SimpleWarnings.warnings.get(player+".warnings."+i)!=null) {
			if (!SimpleWarnings.warnings.getBoolean(player+".warnings."+i+".told")) {
				returns = returns + 
				"Warning "+ChatColor.YELLOW+i
				+ChatColor.WHITE+":\n"
				+ChatColor.DARK_RED+"Reason: "+ChatColor.YELLOW+SimpleWarnings.warnings.getString(player+".warnings."+i+".reason")
				+"\n"+ChatColor.DARK_RED+"Violation-level: "+ChatColor.YELLOW+SimpleWarnings.warnings.getInt(player+".warnings."+i+".level")
				+"\n"+ChatColor.WHITE;
				// The flag changes in memory only, so it lasts once SimpleWarnings saves
				// warnings.yml.
				SimpleWarnings.warnings.set(player+".warnings."+i+".told", true);
			}
			i++;
		}
		return returns;
	}

}
