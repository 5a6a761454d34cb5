package ch.dunes.model.ejb.client.sessions;

import java.sql.SQLException;

import ch.dunes.util.InternalUserToken;

/**
 * Stand-in for the workflow server's VSOFactory home.
 */
public class VSOFactoryHome {

	public VSOFactory create(InternalUserToken token, boolean internal) throws SQLException {
		return new VSOFactory(VSOFactory.open());
	}
}
