package ch.dunes.model.ejb.client.sessions;

import java.sql.Connection;

import ch.dunes.model.ILogFactory;

/**
 * Stand-in for the workflow server's LogFactory home: each purge runs on its
 * own connection to the stand-in's database.
 */
public class LogFactoryHome {

	public ILogFactory create() {
		return () -> {
			try (Connection connection = VSOFactory.open()) {
				VSOFactory.purge(connection, "log_event", "originator_id");
			}
		};
	}
}
