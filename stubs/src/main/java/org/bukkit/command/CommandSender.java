/*
 * Stand-in for Bukkit's API: whoever typed a command, a player or the console.
 */
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	String getName();

	boolean hasPermission(String permission);

	boolean isOp();
}
