package de.Torlefen.SimpleWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.ConsoleServer;

/**
 * Starts the current release from its plugin.yml in the server stand-in, types lines at its
 * console and reads what was printed and what was stored.
 */
public abstract class ServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ConsoleServer server;

	/** Writes config.yml as the jar ships it, with each "key: value" given in place of the shipped one. */
	protected void configure(String... settings) throws Exception {
		InputStream shipped = getClass().getClassLoader().getResourceAsStream("config.yml");
		String config = new Scanner(shipped, "UTF-8").useDelimiter("\\A").next();
		for (String setting : settings) {
			config = config.replaceFirst("(?m)^" + setting.substring(0, setting.indexOf(':')) + ":.*$", setting);
		}
		write("config.yml", config);
	}

	protected void write(String name, String contents) throws Exception {
		data(name).getParentFile().mkdirs();
		Files.write(data(name).toPath(), contents.getBytes(StandardCharsets.UTF_8));
	}

	protected String start(String... lines) throws Exception {
		server = new ConsoleServer(folder.getRoot(), getClass().getClassLoader(), new PrintStream(out, true, "UTF-8"));
		return type(lines);
	}

	protected String type(String... lines) throws Exception {
		out.reset();
		for (String line : lines) {
			server.type(line);
		}
		return out.toString("UTF-8");
	}

	protected String printed() throws Exception {
		return out.toString("UTF-8");
	}

	protected File data(String name) {
		return new File(folder.getRoot(), "plugins/SimpleWarnings/" + name);
	}

	protected YamlConfiguration stored() throws Exception {
		YamlConfiguration warnings = new YamlConfiguration();
		warnings.load(data("warnings.yml"));
		return warnings;
	}

	@After
	public void stop() throws Exception {
		type("stop");
	}
}
