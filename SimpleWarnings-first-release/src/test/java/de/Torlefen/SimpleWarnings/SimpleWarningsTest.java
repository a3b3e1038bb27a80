/*
 * Drives the plug-in end to end through a ConsoleServer rooted in a temporary folder: start builds
 * a server whose output goes to one shared buffer, type feeds console lines and returns only what
 * they printed, and stored rereads warnings.yml so assertions see what reached disk, not memory.
 * The After method types "stop" on the last server. Expected numbers trace back to the bundled
 * config.yml: violation 2 has level 5, and its stored timeout of 120 means a configured timeout of
 * 24 per level.
 */
package de.Torlefen.SimpleWarnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ConsoleServer;

/**
 * The first release, loaded from its plugin.yml into the server stand-in: each line is typed at
 * its console, and the tests read what was printed and what warnings.yml holds.
 */
public class SimpleWarningsTest {
	/**
	 * A fresh root per test, so no warnings.yml carries over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Shared by every server a test starts; type clears it before each batch.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ConsoleServer server;

	private String start(String... lines) throws Exception {
		server = new ConsoleServer(folder.getRoot(), getClass().getClassLoader(), new PrintStream(out, true, "UTF-8"));
		return type(lines);
	}

	/**
	 * Resetting first means the returned text holds only the output of these lines.
	 */
	private String type(String... lines) throws Exception {
		out.reset();
		for (String line : lines) {
			server.type(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * data("") is the plug-in's data folder itself, which tests create before writing their own
	 * warnings.yml into it.
	 */
	private File data(String name) {
		return new File(folder.getRoot(), "plugins/SimpleWarnings/" + name);
	}

	/**
	 * Reads the file anew on each call, so values the plug-in holds only in memory show up only
	 * after a save.
	 */
	private YamlConfiguration stored() throws Exception {
		YamlConfiguration warnings = new YamlConfiguration();
		warnings.load(data("warnings.yml"));
		return warnings;
	}

	@After
	public void stop() throws Exception {
		type("stop");
	}

	@Test
	public void startCopiesTheDefaultsButKeepsExistingFiles() throws Exception {
		data("").mkdirs();
		Files.write(data("warnings.yml").toPath(), "players: [Zed]\n".getBytes(StandardCharsets.UTF_8));
		start();
		assertTrue(new String(Files.readAllBytes(data("config.yml").toPath()), StandardCharsets.UTF_8).contains("command-level: 10"));
		assertEquals("[Zed]", stored().getStringList("players").toString());
		type("stop");
		// The unclosed bracket makes the file unreadable, so loading fails and the plug-in must
		// not write over it.
		Files.write(data("warnings.yml").toPath(), "players: [Zed\n".getBytes(StandardCharsets.UTF_8));
		// The stopped server's time-out check, 1 s after its start, must not save over it either.
		Thread.sleep(1500);
		start("warn Bob 1", "stop");
		assertEquals("players: [Zed\n", new String(Files.readAllBytes(data("warnings.yml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void warnTakesTheViolationAndRunsTheCommandAtCommandLevel() throws Exception {
		// Violation 2 gives level 5, below command-level 10, so no ban command runs yet.
		String typed = start("join Alice", "warn Alice 2");
		assertTrue(typed.contains("[Console] Warning added."));
		assertTrue(typed.contains("[Alice] You have got a warning!"));
		assertEquals("Insulting other players", stored().getString("Alice.warnings.1.reason"));
		assertEquals(120, stored().getInt("Alice.warnings.1.timeout"));
		assertFalse(typed.contains("ban"));
		// The second warning lifts the total to 10, which reaches command-level and runs the
		// command.
		typed = type("warn Alice 2");
		assertTrue(typed.contains("[Server] Alice was banned"));
		assertEquals("[Alice]", stored().getStringList("players").toString());
	}

	@Test
	public void customwarnJoinsTheReasonWords() throws Exception {
		// "Mod:" types the line as that player; each joined word keeps a trailing space.
		start("join Mod", "perm Mod SimpleWarnings.customwarn", "Mod: customwarn Bob 3 spam in chat");
		assertEquals("spam in chat ", stored().getString("Bob.warnings.1.reason"));
		assertEquals(3, stored().getInt("Bob.warnings.1.level"));
		assertEquals("Mod", stored().getString("Bob.warnings.1.issued-by"));
		// Typed at the console, this goes to the next free ID, 2.
		type("customwarn Bob 1 spam");
		assertEquals("spam ", stored().getString("Bob.warnings.2.reason"));
	}

	@Test
	public void warningsShowsASummaryOrOneWarning() throws Exception {
		start("join Alice", "warn Alice 1", "customwarn Alice 4 griefing a house");
		// Violation 1 has level 2, plus the custom 4, gives 6.
		assertTrue(type("Alice: warns").contains("[Alice] Alice has 2 active warnings. Total violation-level: 6"));
		String one = type("warnings Alice 2");
		assertTrue(one.contains("Warning number 2 of Alice:"));
		assertTrue(one.contains("Reason: griefing a house"));
		assertTrue(type("warnings Alice 3").contains("This warning does not exist."));
		// Without arguments the console gets false, so the usage text is printed.
		assertTrue(type("warnings").contains("[Console] /warnings [player] [id]"));
	}

	@Test
	public void allwarningsListsEveryWarning() throws Exception {
		start("join Alice", "warn Alice 1", "warn Alice 2");
		String all = type("Alice: listwarns");
		assertTrue(all.contains("[Alice] Warning number 1 of Alice:"));
		assertTrue(all.contains("[Alice] Warning number 2 of Alice:"));
		// Bob has no warning 1, so the default text remains.
		assertTrue(type("allwarnings Bob").contains("Bob has no active warnings"));
	}

	@Test
	public void savewarningsWritesWhatIsOnlyInMemory() throws Exception {
		// Joining after the warning sets told only in memory, so the file still shows false until
		// the save.
		start("warn Alice 1", "join Alice");
		assertFalse(stored().getBoolean("Alice.warnings.1.told"));
		assertTrue(type("savewarns").contains("Warnings saved!"));
		assertTrue(stored().getBoolean("Alice.warnings.1.told"));
	}

	@Test
	public void deletewarningRenumbersAndRunsTheTimeoutCommand() throws Exception {
		// Levels 5, 2 and 5 total 12; deleting ID 1 leaves 7, below 10, so the timeout command
		// pardons.
		start("warn Alice 3", "warn Alice 1", "warn Alice 2");
		String typed = type("delwarn Alice 1");
		assertTrue(typed.contains("Warning deleted."));
		assertTrue(typed.contains("[Server] Alice was pardoned"));
		assertEquals("Spamming", stored().getString("Alice.warnings.1.reason"));
		assertEquals("Insulting other players", stored().getString("Alice.warnings.2.reason"));
		// Only IDs 1 and 2 are left after the shift.
		assertTrue(type("delwarn Alice 3").contains("Nothing deleted!"));
		type("delwarn Alice 1", "delwarn Alice 1");
		// Deleting the last warning removes the whole player section.
		assertEquals(null, stored().get("Alice"));
	}

	@Test
	public void warnstatsListsEveryWarnedPlayer() throws Exception {
		// Listed in players-list order: Alice 2, Bob 5 plus 2 gives 7.
		start("warn Alice 1", "warn Bob 2", "warn Bob 1");
		String stats = type("warningstats");
		assertTrue(stats.contains("1. Alice: 2"));
		assertTrue(stats.contains("2. Bob: 7"));
	}

	@Test
	public void joinGreetsAndShowsUnreadWarningsOnce() throws Exception {
		String joined = start("warn Alice 2", "join Alice");
		assertTrue(joined.contains("[Alice] Your current violation-level is 5"));
		assertTrue(joined.contains("[Alice] Reason: Insulting other players"));
		// The first join marked the warning as told, so rejoining lists nothing unread.
		assertFalse(type("quit Alice", "join Alice").contains("unread"));
	}

	@Test
	public void timeoutCheckDeactivatesOldWarningsAndRunsTheTimeoutCommand() throws Exception {
		data("").mkdirs();
		// Warning 1, stamped 1000 ms after the epoch, is far beyond 240 hours; warning 2 is ten
		// hours old against 48. Total level 12 falls to 2 once warning 1 is deactivated.
		Files.write(data("warnings.yml").toPath(), ("players: [Zed]\nZed:\n  warnings:\n    1: {reason: old, level: 10, active: true,"
				+ " told: true, timestamp: 1000, timeout: 240, issued-by: Console}\n    2: {reason: new, level: 2, active: true, told: true,"
				+ " timestamp: " + (System.currentTimeMillis() - 10 * 3600000L) + ", timeout: 48, issued-by: Console}\n").getBytes(StandardCharsets.UTF_8));
		start();
		// The hourly check first runs one second after start; this polls for up to 50 times 100
		// ms.
		for (int i = 0; i < 50 && stored().getBoolean("Zed.warnings.1.active"); i++) {
			Thread.sleep(100);
		}
		assertFalse(stored().getBoolean("Zed.warnings.1.active"));
		assertTrue(stored().getBoolean("Zed.warnings.2.active"));
		assertTrue(out.toString("UTF-8").contains("[Server] Zed was pardoned"));
	}

	@Test
	public void stopSavesTheWarnings() throws Exception {
		start("warn Alice 1", "join Alice", "stop");
		assertTrue(stored().getBoolean("Alice.warnings.1.told"));
	}

	@Test
	public void commandsRefuseWithoutPermission() throws Exception {
		start("join Eve");
		for (String command : new String[] { "warn Bob 1", "customwarn Bob 1 a b", "warnings Bob", "allwarnings Bob",
				"savewarnings", "deletewarning Bob 1", "warnstats" }) {
			// Each command prints its own permission name after this shared prefix.
			assertTrue(command, type("Eve: " + command).contains("[Eve] You don't have the Permission SimpleWarnings."));
		}
		// No refused warn may have added Bob.
		assertFalse(data("warnings.yml").exists() && stored().getStringList("players").contains("Bob"));
	}

	@Test
	public void commandsRefuseWrongArgumentCounts() throws Exception {
		start();
		assertTrue(type("warn Bob").contains("Too few arguments!"));
		assertTrue(type("warn Bob 1 2").contains("Too many arguments!"));
		assertTrue(type("customwarn Bob 1").contains("Too few arguments!"));
		assertTrue(type("warnings Bob 1 2").contains("Too many arguments!"));
		assertTrue(type("allwarnings Bob 1").contains("Too many arguments!"));
		assertTrue(type("delwarn Bob").contains("Too few arguments!"));
		assertTrue(type("delwarn Bob 1 2").contains("Too many arguments!"));
		// None of the rejected lines added a warning.
		assertTrue(stored().getStringList("players").isEmpty());
	}

	@Test
	public void commandsRefuseNumbersThatAreNot() throws Exception {
		start("warn Alice 1");
		assertTrue(type("warn Bob x").contains("The ID has to be a number!"));
		assertTrue(type("customwarn Bob x a b").contains("The level has to be an Integer!"));
		assertEquals("[Alice]", stored().getStringList("players").toString());
		// The failed parse leaves the ID at 0, and no warning has ID 0.
		assertTrue(type("warnings Alice x").contains("This warning does not exist."));
		assertTrue(type("delwarn Alice x").contains("Nothing deleted!"));
	}
}
