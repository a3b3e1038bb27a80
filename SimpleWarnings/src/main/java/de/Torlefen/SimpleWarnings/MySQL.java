package de.Torlefen.SimpleWarnings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The connection of the sql backend, to a MySQL or MariaDB server; it creates the tables players
 * and warnings when they are missing. Values are handed in as the statement's parameters, in the
 * order of its question marks.
 */
public class MySQL {
	
	private final Connection connection;
	
	public MySQL(String url, String user, String password) throws SQLException {
		connection = DriverManager.getConnection(url, user, password);
		executeUpdate("CREATE TABLE IF NOT EXISTS players (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL UNIQUE)");
		executeUpdate("CREATE TABLE IF NOT EXISTS warnings (id INT AUTO_INCREMENT PRIMARY KEY, warned_player_id INT NOT NULL,"
				+ " reason TEXT, level INT NOT NULL, issued_player_id INT NOT NULL, timestamp BIGINT NOT NULL,"
				+ " time_active INT NOT NULL, active BOOLEAN NOT NULL, told BOOLEAN NOT NULL DEFAULT 0)");
	}
	
	public ResultSet executeQuery(String query, Object... parameters) {
		try {
			PreparedStatement statement = prepare(query, parameters);
			statement.closeOnCompletion();
			return statement.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void executeUpdate(String update, Object... parameters) {
		try (PreparedStatement statement = prepare(update, parameters)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private PreparedStatement prepare(String sql, Object[] parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			statement.setObject(i + 1, parameters[i]);
		}
		return statement;
	}
}
