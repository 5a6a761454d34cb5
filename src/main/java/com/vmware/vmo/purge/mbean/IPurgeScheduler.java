package com.vmware.vmo.purge.mbean;

/**
 * Describes the management attributes and operations of the purge scheduler.
 * 
 */
public interface IPurgeScheduler {
	
	/**
	 * Getter for the purge interval property.
	 */
	public String getPurgeInterval();
	
	/**
	 * Setter for the purge interval property.
	 */
	public void setPurgeInterval(String interval);
	
	
	/**
	 * Getter to get the class that will be invoked using the Java reflection.
	 */
	public String getPurgeClassName();
	
	/**
	 * Setter to set the class that will get invoked using the Java reflection.
	 */
	public void setPurgeClassName(String purgeClassName) throws Exception;
	
}
