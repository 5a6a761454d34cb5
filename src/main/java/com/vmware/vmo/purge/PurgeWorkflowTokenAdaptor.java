package com.vmware.vmo.purge;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.util.InternalUserToken;

import org.jboss.logging.Logger;

/**
 * This purge adaptor contains the specific code that enables the action of
 * cleaning up the old workflow tokens
 * 
 */
public class PurgeWorkflowTokenAdaptor implements IPurgeAdaptor {

	protected final Logger log = Logger.getLogger(getClass().getName());

	public void purge() throws Exception {
		VSOFactory vsoFactory = null;
		try {
			VSOFactoryHome home =
				(VSOFactoryHome) EJBHomeFactory.getFactory().
					lookUpHome(VSOFactoryHome.class, "vso/VSOFactory");
    		// Runs under an internal user token rather than any caller's identity.
    		vsoFactory = home.create(new InternalUserToken(), true);
    		vsoFactory.purgeWorkflowTokensByDistinctWorkflowId();
		} catch (Exception ex) {
			//In any case we give the exception to the caller
			throw ex;
		} finally {
			// Null here means the lookup or create failed before a session existed. Otherwise the
			// session is removed even when the purge throws.
			if (vsoFactory != null) {
				vsoFactory.remove();
			}
		}
	}
}
