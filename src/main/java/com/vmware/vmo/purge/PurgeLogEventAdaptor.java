package com.vmware.vmo.purge;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.ejb.client.sessions.LogFactoryHome;

/**
 * This purge adaptor contains the specific code that enables the action of
 * cleaning up the old log events
 * 
 */
public class PurgeLogEventAdaptor implements IPurgeAdaptor {
	
	public void purge() throws Exception {
		// The home is looked up and a session created on every call, so nothing is cached between
		// purge cycles.
		LogFactoryHome home =
			(LogFactoryHome) EJBHomeFactory.getFactory().
				lookUpHome(LogFactoryHome.class, "vso/LogFactory");
      ILogFactory logFactory = home.create();
      logFactory.purgeLogEventsByDistinctOriginatorId();
	}
}
