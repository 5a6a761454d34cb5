package ch.dunes.ejb.util;

import javax.naming.NameNotFoundException;

import ch.dunes.model.ejb.client.sessions.LogFactoryHome;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;

/**
 * Stand-in for the workflow server's EJB home lookup: it serves the homes of
 * the stand-in's own sessions.
 */
public class EJBHomeFactory {

	private static final EJBHomeFactory FACTORY = new EJBHomeFactory();

	public static EJBHomeFactory getFactory() {
		return FACTORY;
	}

	public Object lookUpHome(Class<?> homeClass, String jndiName) throws NameNotFoundException {
		if ("vso/VSOFactory".equals(jndiName)) {
			return new VSOFactoryHome();
		}
		if ("vso/LogFactory".equals(jndiName)) {
			return new LogFactoryHome();
		}
		throw new NameNotFoundException(jndiName);
	}
}
