/*
 * Stand-in for Bukkit's API: runs a plug-in's repeating tasks in turn with the server's own work,
 * each holding the lock that the server holds while it carries out a line, as a server runs them
 * on its one thread between ticks. Delays and periods are in ticks, 20 a second.
 */
package org.bukkit.scheduler;

import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final Object serverLock;
	private final Timer timer = new Timer(true);

	public BukkitScheduler(Object serverLock) {
		this.serverLock = serverLock;
	}

	public void scheduleSyncRepeatingTask(JavaPlugin plugin, final Runnable task, long delay, long period) {
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (serverLock) {
					task.run();
				}
			}
		}, delay * 50, period * 50);
	}

	/** Stops every task; the server does this when it disables the plug-in. */
	public void cancelTasks(JavaPlugin plugin) {
		timer.cancel();
	}
}
