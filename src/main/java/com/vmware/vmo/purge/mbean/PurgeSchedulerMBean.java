package com.vmware.vmo.purge.mbean;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

/**
 * This MBean will periodically purge old log events or old workflow tokens.
 * 
 */
public interface PurgeSchedulerMBean extends ServiceMBean,
		IPurgeScheduler {
	
	// Constants -----------------------------------------------------
	String JNDI_INTERNAL_NAME = "java:/dunes/PurgeScheduler";
	
	/**
	 * Used by getObjectName when the service is registered without an explicit name.
	 */
	ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=PurgeScheduler");
	

}
