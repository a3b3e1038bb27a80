/*
 * Runs the same console-driven jobs with backend: sql and checks the rows in the players and
 * warnings tables with plain JDBC queries. Before each test both tables are dropped and config.yml
 * is rewritten to choose the sql backend, so each test starts from no rows and ids counted from 1.
 * Expected rows are compared as the text the sql helper builds from a result.
 */
package de.Torlefen.SimpleWarnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

/**
 * The current release's jobs with backend: sql, against the MariaDB server and the database
 * that config.yml ships with (.ci/run sets them up); the tables are dropped before each test.
 */
public class SqlBackendTest extends ServerTest {

	/**
	 * Opens its own connection for each call and closes it on return.
	 */
	private String sql(String query) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/simplewarnings", "simplewarnings", "simplewarnings");
				Statement statement = connection.createStatement()) {
			// execute returns false for updates and table drops, which give the empty string.
			if (!statement.execute(query)) {
				return "";
			}
			StringBuilder rows = new StringBuilder();
			ResultSet res = statement.getResultSet();
			while (res.next()) {
				for (int i = 1; i <= res.getMetaData().getColumnCount(); i++) {
					// Columns are joined by ";" and each row ends with a newline, e.g. a row (1,
					// uuid) gives "1;uuid\n"; a NULL column reads as null and is appended as the
					// text "null".
					rows.append(res.getString(i)).append(i < res.getMetaData().getColumnCount() ? ";" : "\n");
				}
			}
			return rows.toString();
		}
	}

	@Before
	public void useTheDatabase() throws Exception {
		// With the tables gone, Alice's player row gets id 1 in each test; the tests rely on the
		// plug-in creating the tables again at start.
		sql("DROP TABLE IF EXISTS players, warnings");
		// Written before start(), so the very first start already uses the sql backend.
		configure("backend: sql");
	}

	@Test
	public void warnStoresRowsWithTheReasonAsTyped() throws Exception {
		// The Java literal is don't \ grief: the quote and the backslash must reach the row
		// unchanged, plus the trailing space.
		start("join Alice", "warn Alice 1", "customwarn Alice 3 don't \\ grief");
		assertEquals("1;" + Siwa.getUUIDFromName("Alice") + "\n", sql("SELECT id, uuid FROM players"));
		// Columns: warned player id 1, reason, level, issuer id 0 for the console, time_active 48
		// or 72, active 1 and told 0.
		assertEquals("1;Spamming;2;0;48;1;0\n1;don't \\ grief ;3;0;72;1;0\n",
				sql("SELECT warned_player_id, reason, level, issued_player_id, time_active, active, told FROM warnings ORDER BY id"));
	}

	@Test
	public void warningsCountsActiveWarningsAndShowsOneByItsNumber() throws Exception {
		start("join Alice", "warn Alice 1", "customwarn Alice 3 griefing a house", "warn Alice 1");
		// The third row is made inactive by hand so the count leaves it out: 2 for ID 1 plus the
		// custom 3 gives 5.
		sql("UPDATE warnings SET active = 0 WHERE id = 3");
		assertTrue(type("warnings Alice").contains("Alice has 2 active warnings. Total violation level: 5"));
		String one = type("warnings Alice 2");
		assertTrue(one.contains("Warning number 2 of Alice:"));
		assertTrue(one.contains("Reason: griefing a house"));
		// Only three rows exist, so number 4 is missing.
		assertTrue(type("warnings Alice 4").contains("This warning does not exist."));
	}

	@Test
	public void allwarningsListsEveryRow() throws Exception {
		start("join Alice", "warn Alice 1", "warn Alice 2");
		String all = type("allwarnings Alice");
		assertTrue(all.contains("Warning number 1 of Alice:"));
		assertTrue(all.contains("Reason: Insulting other players"));
		assertTrue(type("allwarnings Bob").contains("Bob has no active warnings."));
	}

	@Test
	public void deletewarningMovesTheLaterNumbersDownAndRunsTheTimeoutCommand() throws Exception {
		start("join Alice", "warn Alice 3", "warn Alice 3", "warn Alice 1");
		String typed = type("delwarn Alice 1");
		assertTrue(typed.contains("Warning deleted."));
		assertTrue(typed.contains("[Server] Alice was pardoned"));
		// Deleting warning 1 removes its row; the other two keep their order, so Spamming becomes
		// number 2.
		assertEquals("Griefing\nSpamming\n", sql("SELECT reason FROM warnings ORDER BY id"));
		assertTrue(type("warnings Alice 2").contains("Reason: Spamming"));
		// Only two rows remain, so number 3 no longer exists.
		assertTrue(type("delwarn Alice 3").contains("Nothing deleted!"));
	}

	@Test
	public void warnstatsCountsTheRows() throws Exception {
		start("join Alice", "join Bob", "warn Alice 1", "warn Bob 2", "warn Bob 1");
		String stats = type("warnstats");
		// Same "level;active;all" format as the file backend, counted from the rows.
		assertTrue(stats.contains("Alice: 2;1;1"));
		assertTrue(stats.contains("Bob: 7;2;2"));
	}

	@Test
	public void joinShowsUnreadRowsAndMarksThemTold() throws Exception {
		String joined = start("join Alice", "quit Alice", "warn Alice 2", "join Alice");
		assertTrue(joined.contains("[Alice] Your current violation level is 5"));
		assertTrue(joined.contains("[Alice] Reason: Insulting other players"));
		// The join flips told from 0 to 1 in the row itself.
		assertEquals("1\n", sql("SELECT told FROM warnings"));
		assertFalse(type("quit Alice", "join Alice").contains("unread"));
	}

	@Test
	public void loginIsRefusedAtPreventLevel() throws Exception {
		// With the sql backend the very warning that reaches the prevent level kicks the player.
		assertTrue(start("join Alice", "warn Alice 3").contains("[Server] Alice was kicked"));
		assertTrue(type("join Alice").contains("Alice could not log in: Your violation level is too high"));
	}

	@Test
	public void timeoutCheckDeactivatesRowsAndRunsTheTimeoutCommand() throws Exception {
		// Joining creates Zed's player row, id 1 since the tables were dropped, which the inserted
		// rows point to.
		start("join Zed", "stop");
		// Issuer 0 is the console; the first row is stamped 1000 ms after the epoch, the second
		// ten hours ago with time_active 48.
		sql("INSERT INTO warnings (warned_player_id, reason, level, issued_player_id, timestamp, time_active, active)"
				+ " VALUES (1, 'old', 20, 0, 1000, 480, 1), (1, 'new', 2, 0, " + (System.currentTimeMillis() - 10 * 3600000L) + ", 48, 1)");
		// The stopped server's time-out check, 1 s after its start, must not take them.
		Thread.sleep(1500);
		start();
		// The check runs on the scheduler's timer, so this polls up to 5 s for its output.
		for (int i = 0; i < 50 && !printed().contains("pardoned"); i++) {
			Thread.sleep(100);
		}
		assertTrue(printed().contains("[Server] Zed was pardoned"));
		// Only the old row is deactivated; the ten-hour-old one stays active.
		assertEquals("old;0\nnew;1\n", sql("SELECT reason, active FROM warnings ORDER BY id"));
	}

	@Test
	public void convertRefusesOnTheSqlBackend() throws Exception {
		// The converter works only on the file backend, so it refuses here.
		String typed = start("siwa convert");
		assertTrue(typed.contains("Please set your backend to file to use this converter!"));
		assertTrue(typed.contains("Conversion failed!"));
	}
}
