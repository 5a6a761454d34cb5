package com.vmware.vmo.purge;

/**
 * This interface represents a simple way to purge something on a very
 * lightweight way. This interface should never be used directly but should be
 * used as a base interface for specific implementation where specific code is
 * executed to purge log events, workflow tokens...
 * 
 */
public interface IPurgeAdaptor {
	
	/**
	 * Exceptions thrown here are logged by the scheduler daemon, which keeps running.
	 */
	void purge() throws Exception ;
	
}
