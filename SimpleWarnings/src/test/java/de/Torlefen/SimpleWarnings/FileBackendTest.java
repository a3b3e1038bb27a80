/*
 * Drives the plug-in with backend: file through ServerTest: each test types console lines into a
 * fresh server, then checks what was printed and what the plug-in wrote to warnings.yml. Warnings
 * sit under the player's UUID as <uuid>.warnings.<n>, numbered from 1, and those UUIDs are listed
 * under players. The level arithmetic in the assertions follows from the tests themselves: warning
 * ID 1 adds 2 (Alice's stats read 2 after one ID 1) and ID 2 adds 5 (Alice's level after one ID
 * 2), so Bob's ID 2 plus ID 1 makes 7.
 */
package de.Torlefen.SimpleWarnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The current release's jobs with backend: file, as config.yml ships. */
public class FileBackendTest extends ServerTest {

	@Test
	public void startCopiesTheConfigTheWarningsAndBothLanguages() throws Exception {
		String joined = start("join Alice");
		// The first start leaves the config, the warnings file and both language files in
		// plugins/SimpleWarnings.
		for (String name : new String[] { "config.yml", "warnings.yml", "lang/English.yml", "lang/German.yml" }) {
			assertTrue(name, data(name).exists());
		}
		assertTrue(joined.contains("[Alice] Your current violation level is 0"));
		type("stop");
		// An unclosed flow list makes warnings.yml unreadable YAML; the assertion below checks
		// that neither the warn nor the stop writes over it.
		write("warnings.yml", "players: [Zed\n");
		start("warn Alice 1", "stop");
		assertEquals("players: [Zed\n", new String(Files.readAllBytes(data("warnings.yml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void warnStoresUnderTheUuidTellsEveryoneAndKicksAtPreventLevel() throws Exception {
		// Bob is online as well, so the broadcast of the warning reaches him too.
		String typed = start("join Alice", "join Bob", "warn Alice 2");
		String alice = Siwa.getUUIDFromName("Alice");
		assertEquals("Insulting other players", stored().getString(alice + ".warnings.1.reason"));
		assertEquals("[" + alice + "]", stored().getStringList("players").toString());
		assertTrue(typed.contains("[Console] Warning added."));
		assertTrue(typed.contains("[Alice] You have got a warning!"));
		assertTrue(typed.contains("[Bob] Alice has been warned: Insulting other players"));
		// One ID 2 warning puts Alice at 5, which causes no kick; the second lifts her to 10, at
		// or above the prevent level, and the kick follows.
		assertFalse(typed.contains("kicked"));
		assertTrue(type("warn Alice 2").contains("[Server] Alice was kicked: Your violation level is too high"));
	}

	@Test
	public void theCommandRunsOnceWhenAWarningLiftsTheLevelToCommandLevel() throws Exception {
		// One ID 3 warning stays below the command level and the second reaches it, so the ban
		// command runs only then; the ID 1 warning after that adds level while already above it
		// and must not run the command again.
		assertFalse(start("join Alice", "warn Alice 3").contains("banned"));
		assertTrue(type("warn Alice 3").contains("[Server] Alice was banned"));
		assertFalse(type("warn Alice 1").contains("banned"));
	}

	@Test
	public void customwarnStoresTheReasonAndTheIssuersUuid() throws Exception {
		// Mod needs the customwarn permission, and the line is typed as Mod so that Mod is the
		// issuer.
		start("join Alice", "join Mod", "perm Mod SimpleWarnings.customwarn", "Mod: customwarn Alice 3 spam in chat");
		String alice = Siwa.getUUIDFromName("Alice");
		// The expected reason keeps a trailing space: each typed word is stored followed by one
		// space, so "spam in chat" becomes "spam in chat ".
		assertEquals("spam in chat ", stored().getString(alice + ".warnings.1.reason"));
		assertEquals(3, stored().getInt(alice + ".warnings.1.level"));
		// issued-by holds the issuer's UUID, not the name Mod.
		assertEquals(Siwa.getUUIDFromName("Mod"), stored().getString(alice + ".warnings.1.issued-by"));
		// Typed at the console, this becomes Alice's second warning, stored under number 2.
		type("customwarn Alice 1 spam");
		assertEquals("spam ", stored().getString(alice + ".warnings.2.reason"));
	}

	@Test
	public void anUnknownNameGetsNoWarning() throws Exception {
		// Nobody never joined, so the server has no UUID for that name.
		assertTrue(start("warn Nobody 1").contains("No warning added: this player has never been on the server."));
		assertTrue(stored().getStringList("players").isEmpty());
	}

	@Test
	public void warningsLooksUpTheUuidAndShowsTheName() throws Exception {
		start("join Alice", "warn Alice 1", "customwarn Alice 3 griefing a house");
		// With no name, warnings shows the sender's own record: ID 1 adds 2 and the custom warning
		// 3, so the total is 5.
		assertTrue(type("Alice: warnings").contains("[Alice] Alice has 2 active warnings. Total violation level: 5"));
		// warns is an alias of warnings; the extra number picks one warning.
		String one = type("warns Alice 2");
		assertTrue(one.contains("Warning number 2 of Alice:"));
		assertTrue(one.contains("Reason: griefing a house"));
		// Only two warnings exist, so number 3 is reported as missing.
		assertTrue(type("warnings Alice 3").contains("This warning does not exist."));
	}

	@Test
	public void allwarningsListsEveryWarning() throws Exception {
		start("join Alice", "warn Alice 1", "warn Alice 2");
		String all = type("Alice: allwarns");
		assertTrue(all.contains("[Alice] Warning number 1 of Alice:"));
		assertTrue(all.contains("[Alice] Warning number 2 of Alice:"));
		// Bob never joined, yet the reply is the no-warnings message rather than the
		// unknown-player one.
		assertTrue(type("allwarnings Bob").contains("Bob has no active warnings."));
	}

	@Test
	public void savewarningsWritesWhatIsOnlyInMemory() throws Exception {
		// Alice is offline when warned, so the warning is stored with told false; the later join
		// shows it and marks it told in memory only.
		start("join Alice", "quit Alice", "warn Alice 1", "join Alice");
		String alice = Siwa.getUUIDFromName("Alice");
		// The file still holds false here; only savewarns writes the in-memory state out.
		assertFalse(stored().getBoolean(alice + ".warnings.1.told"));
		assertTrue(type("savewarns").contains("Warnings saved!"));
		assertTrue(stored().getBoolean(alice + ".warnings.1.told"));
	}

	@Test
	public void deletewarningRenumbersAndRunsTheTimeoutCommandWithTheName() throws Exception {
		// Two ID 3 warnings (Griefing) and one ID 1 (Spamming); deleting number 1 must also run
		// the time-out command, here a pardon with Alice's name.
		start("join Alice", "warn Alice 3", "warn Alice 3", "warn Alice 1");
		String typed = type("delwarn Alice 1");
		assertTrue(typed.contains("Warning deleted."));
		assertTrue(typed.contains("[Server] Alice was pardoned"));
		String alice = Siwa.getUUIDFromName("Alice");
		// The Spamming warning moves from number 3 down to number 2.
		assertEquals("Spamming", stored().getString(alice + ".warnings.2.reason"));
		// Only two warnings remain after the delete, so number 3 no longer exists.
		assertTrue(type("delwarn Alice 3").contains("Nothing deleted!"));
	}

	@Test
	public void warnstatsShowsNameLevelActiveAndAllWarnings() throws Exception {
		start("join Alice", "join Bob", "warn Alice 1", "warn Bob 2", "warn Bob 1");
		String stats = type("warningstats");
		// Each line reads "rank. name: total level;active warnings;all warnings"; Bob's 7 is 5 for
		// ID 2 plus 2 for ID 1.
		assertTrue(stats.contains("1. Alice: 2;1;1"));
		assertTrue(stats.contains("2. Bob: 7;2;2"));
	}

	@Test
	public void reloadReadsTheChosenLanguage() throws Exception {
		start();
		// config.yml is rewritten on disk while the server runs; only the reload makes the plug-in
		// read it and switch to the German language file.
		configure("language: German");
		String typed = type("siwa reload", "warnings Alice");
		assertTrue(typed.contains("Reload successful!"));
		assertTrue(typed.contains("Alice hat keine aktiven Verwarnungen."));
	}

	@Test
	public void convertTurnsNameKeysIntoUuids() throws Exception {
		// Both names must join first so that the server knows their UUIDs, which the converter
		// looks up.
		start("join Alice", "join Mod", "stop");
		String alice = Siwa.getUUIDFromName("Alice");
		// Old format: top-level keys and issued-by hold names; warning 2 carries only reason,
		// level and issuer.
		write("warnings.yml", "players: [Alice]\nAlice:\n  warnings:\n    1: {reason: old, level: 2, active: true, told: true,"
				+ " timestamp: 1000, timeout: 48, issued-by: Mod}\n    2: {reason: older, level: 2, issued-by: Console}\n");
		assertTrue(start("siwa convert").contains("Conversion successful!"));
		assertEquals("[" + alice + "]", stored().getStringList("players").toString());
		// issued-by is rewritten from the name Mod to Mod's UUID.
		assertEquals(Siwa.getUUIDFromName("Mod"), stored().getString(alice + ".warnings.1.issued-by"));
		assertEquals("older", stored().getString(alice + ".warnings.2.reason"));
		// The name-keyed section is gone after conversion.
		assertEquals(null, stored().get("Alice"));
	}

	@Test
	public void convertFailsForAnUnknownNameAndKeepsTheFile() throws Exception {
		start("join Alice", "stop");
		// Nobody never joined, so its name cannot be turned into a UUID.
		write("warnings.yml", "players: [Alice, Nobody]\nNobody:\n  warnings:\n    1: {reason: old, level: 2, issued-by: Console}\n");
		assertTrue(start("siwa convert", "stop").contains("Conversion failed!"));
		assertEquals("old", stored().getString("Nobody.warnings.1.reason"));
		assertEquals("[Alice, Nobody]", stored().getStringList("players").toString());
	}

	@Test
	public void loginIsRefusedAtPreventLevelUnlessOverridden() throws Exception {
		// A single ID 3 warning already reaches the prevent level.
		start("join Alice", "warn Alice 3");
		assertTrue(type("join Alice").contains("Alice could not log in: Your violation level is too high"));
		// The override permission lets the same level log in, and the warning below then causes no
		// kick.
		String joined = type("perm Alice SimpleWarnings.override", "join Alice");
		assertTrue(joined.contains("[Server] Alice joined the game"));
		assertFalse(joined.contains("Hello"));
		assertFalse(type("warn Alice 1").contains("kicked"));
	}

	@Test
	public void joinShowsTheLevelAndUnreadWarningsOnce() throws Exception {
		// Warned while offline, the warning is unread at the next join, so its reason is shown
		// then.
		String joined = start("join Alice", "quit Alice", "warn Alice 2", "join Alice");
		assertTrue(joined.contains("[Alice] Your current violation level is 5"));
		assertTrue(joined.contains("[Alice] Reason: Insulting other players"));
		// The second join finds nothing unread, so the notice appears only once.
		assertFalse(type("quit Alice", "join Alice").contains("unread"));
	}

	@Test
	public void timeoutCheckDeactivatesAndRunsTheTimeoutCommandWithTheName() throws Exception {
		// Joining makes Zed known, so its UUID can be written into the hand-made file.
		start("join Zed", "stop");
		String zed = Siwa.getUUIDFromName("Zed");
		// Warning 1 is stamped 1000 ms after the epoch, far in the past; warning 2 is ten hours
		// old (10 × 3600000 ms) with time-out 48 and must stay active.
		write("warnings.yml", "players: [" + zed + "]\n" + zed + ":\n  warnings:\n    1: {reason: old, level: 20, active: true,"
				+ " told: true, timestamp: 1000, timeout: 480, issued-by: Console}\n    2: {reason: new, level: 2, active: true, told: true,"
				+ " timestamp: " + (System.currentTimeMillis() - 10 * 3600000L) + ", timeout: 48, issued-by: Console}\n");
		// The stopped server's time-out check, 1 s after its start, must not take them.
		Thread.sleep(1500);
		start();
		// The check runs on the scheduler's timer, so this polls up to 50 × 100 ms = 5 s for it.
		for (int i = 0; i < 50 && stored().getBoolean(zed + ".warnings.1.active"); i++) {
			Thread.sleep(100);
		}
		assertFalse(stored().getBoolean(zed + ".warnings.1.active"));
		assertTrue(stored().getBoolean(zed + ".warnings.2.active"));
		// printed() returns all output since start(), because no type() call has reset it.
		assertTrue(printed().contains("[Server] Zed was pardoned"));
	}

	@Test
	public void stopSavesTheWarnings() throws Exception {
		// Warned offline and marked told at the join only in memory; stopping must write told true
		// to the file.
		start("join Alice", "quit Alice", "warn Alice 1", "join Alice", "stop");
		assertTrue(stored().getBoolean(Siwa.getUUIDFromName("Alice") + ".warnings.1.told"));
	}

	@Test
	public void commandsRefuseWithoutPermissionOrWithWrongArguments() throws Exception {
		start("join Eve");
		for (String command : new String[] { "warn Bob 1", "customwarn Bob 1 a b", "warnings Bob", "allwarnings Bob",
				"savewarnings", "deletewarning Bob 1", "warnstats" }) {
			// Eve has no permissions; the assertion matches only up to the node's prefix, so it
			// holds whatever permission name follows.
			assertTrue(command, type("Eve: " + command).contains("[Eve] You don't have the permission SimpleWarnings."));
		}
		// From here the console types, which has every permission, so the argument checks are
		// reached.
		assertTrue(type("warn Eve").contains("Too few arguments!"));
		assertTrue(type("warn Eve x").contains("The ID has to be a number!"));
		assertTrue(type("customwarn Eve x a b").contains("The level has to be a number!"));
		assertTrue(type("warnings Eve 1 2").contains("Too many arguments!"));
		// None of the refused or malformed commands stored a warning.
		assertTrue(stored().getStringList("players").isEmpty());
	}
}
