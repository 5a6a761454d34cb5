package ch.dunes.model.ejb.client.sessions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the workflow server's VSOFactory session over an H2 database at
 * the JDBC URL in system property vso.db.url. A session holds its connection
 * until remove(). A purge keeps the newest vso.purge.keep rows (default 100)
 * of each distinct id and deletes the rest.
 */
public class VSOFactory {

	private final Connection connection;

	VSOFactory(Connection connection) {
		this.connection = connection;
	}

	public void purgeWorkflowTokensByDistinctWorkflowId() throws SQLException {
		purge(connection, "workflow_token", "workflow_id");
	}

	public void remove() throws SQLException {
		connection.close();
	}

	static Connection open() throws SQLException {
		Connection connection = DriverManager.getConnection(
				System.getProperty("vso.db.url", "jdbc:h2:mem:vso;DB_CLOSE_DELAY=-1"));
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS workflow_token(id BIGINT AUTO_INCREMENT PRIMARY KEY, workflow_id VARCHAR NOT NULL)");
			statement.execute("CREATE TABLE IF NOT EXISTS log_event(id BIGINT AUTO_INCREMENT PRIMARY KEY, originator_id VARCHAR NOT NULL)");
		}
		return connection;
	}

	static void purge(Connection connection, String table, String idColumn) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table
				+ " old WHERE (SELECT COUNT(*) FROM " + table + " newer WHERE newer." + idColumn
				+ " = old." + idColumn + " AND newer.id > old.id) >= ?")) {
			statement.setInt(1, Integer.getInteger("vso.purge.keep", 100));
			statement.executeUpdate();
		}
	}
}
