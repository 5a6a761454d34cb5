package com.vmware.vmo.purge.mbean;

import com.vmware.vmo.purge.IPurgeAdaptor;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.StringPropertyReplacer;

/**
 * This class implements the logic of the purging. This MBean is used to handle the daemon
 * that will remove the old workflow token or log events.
 * The purge interval is expressed in minutes.
 * 
 */
public class PurgeScheduler extends ServiceMBeanSupport 
									implements PurgeSchedulerMBean {
	
        private static long DEFAULT_PURGE_INTERVAL_IN_MINS = 60;

	private String purgeIntervalInMinsAsString;

	/**
	 * Stays at the default until setPurgeInterval runs.
	 */
	private long purgeIntervalInMins = DEFAULT_PURGE_INTERVAL_IN_MINS;

	private IPurgeAdaptor purgeAdaptor;

	private volatile Thread purgeThread;

	public PurgeScheduler() {
		// empty
	}

	/**
	 * @see org.jboss.system.ServiceMBeanSupport#startService()
	 */
	protected void startService() throws Exception {
		// Failures are only logged, not rethrown, so the service can count as started with no
		// daemon or no JNDI binding.
		try {
			init();
			bind();
			log.debug("PurgeScheduler started");
		} catch (Exception ex) {
			log.error("Unable to initialize the PurgeScheduler MBean", ex);
		}
	}

	/**
	 * @see org.jboss.system.ServiceMBeanSupport#stopService()
	 */
	protected void stopService() throws Exception {
		unbind();
		end();
		log.debug("PurgeScheduler stopped");
	}

	/**
	 * @see com.vmware.vmo.purge.mbean.IPurgeScheduler#getPurgeInterval()
	 */
	public synchronized String getPurgeInterval() {
		return this.purgeIntervalInMinsAsString;
	}

	/**
	 * @see com.vmware.vmo.purge.mbean.IPurgeScheduler#setPurgeInterval(String)
	 */
	public synchronized void setPurgeInterval(String valueInMins) {
		this.purgeIntervalInMinsAsString = StringPropertyReplacer
				.replaceProperties(valueInMins);
		// Null or non-numeric input falls back to 60 minutes. Zero and negative values are kept as
		// given.
		this.purgeIntervalInMins = DEFAULT_PURGE_INTERVAL_IN_MINS;
		if (this.purgeIntervalInMinsAsString != null) {
			try {
				this.purgeIntervalInMins = Long
						.parseLong(this.purgeIntervalInMinsAsString);
			} catch (NumberFormatException ex) {
				log.warn("Invalid number format for purge internal '"
						+ this.purgeIntervalInMinsAsString + "'");
                                this.purgeIntervalInMins = DEFAULT_PURGE_INTERVAL_IN_MINS;
			}
		}
		if (log.isInfoEnabled()) {
			log.info("Purge interval set to " + this.purgeIntervalInMins
					+ " mins for " + this.getDisplayNameForPurgeClass());
		}
		// Before start the value is only stored. init() later starts the daemon for a positive
		// interval.
		if (this.getState() == STARTED) {
			if (this.purgeIntervalInMins > 0) {
				if (this.purgeThread != null) {
					// The interrupt wakes the old daemon, which leaves its loop once replaced, so only
					// one daemon keeps purging.
					this.purgeThread.interrupt();
				}
				// Restart the daemon so that the new interval is used
				this.purgeThread = new PurgeDaemon();
				this.purgeThread.start();
			} else {
				if (this.purgeThread != null) {
					this.purgeThread.interrupt();
					this.purgeThread = null;
				}
			}
		}
	}

	/**
	 * @see com.vmware.vmo.purge.mbean.IPurgeScheduler#getPurgeClassName()
	 */
	public synchronized String getPurgeClassName() {
		return (this.purgeAdaptor != null) ? this.purgeAdaptor.getClass()
				.getName() : null;
	}

	/**
	 * @see com.vmware.vmo.purge.mbean.IPurgeScheduler#setPurgeClassName(String)
	 */
	@SuppressWarnings("unchecked")
	public synchronized void setPurgeClassName(String value) throws Exception {
		// A null value leaves the current adaptor in place.
		if (value != null) {
			Class<IPurgeAdaptor> clazz = (Class<IPurgeAdaptor>) Class
					.forName(value);
			// The class needs a public no-argument constructor. A class that does not implement
			// IPurgeAdaptor fails here with a ClassCastException.
			this.purgeAdaptor = clazz.newInstance();
		}
	}

	protected ObjectName getObjectName(MBeanServer server, ObjectName name)
			throws MalformedObjectNameException {
		return name == null ? OBJECT_NAME : name;
	}

	public String getName() {
		return "PurgeScheduler";
	}

	private void bind() throws NamingException {
		InitialContext rootCtx = new InitialContext();
		// Create the subcontexts to the location we are to bind at
		Name fullName = rootCtx.getNameParser("").parse(
				PurgeSchedulerMBean.JNDI_INTERNAL_NAME);
		// Binds the live instance without serializing it. The true flag creates any missing
		// subcontexts.
		NonSerializableFactory.rebind(fullName, this, true);
	}

	private void unbind() {
		try {
			InitialContext rootCtx = new InitialContext();
			rootCtx.unbind(PurgeSchedulerMBean.JNDI_INTERNAL_NAME);
			NonSerializableFactory
					.unbind(PurgeSchedulerMBean.JNDI_INTERNAL_NAME);
		} catch (NamingException ex) {
			log.error("Failed to unbind", ex);
		}
	}

	private String getDisplayNameForPurgeClass() {
		return (getPurgeClassName() != null) ? getPurgeClassName() : "Unknown";
	}

	private void init() {
		if (this.purgeIntervalInMins > 0) {
			this.purgeThread = new PurgeDaemon();
			this.purgeThread.start();
		}
	}

	private void end() {
		if (this.purgeThread != null) {
			this.purgeThread.interrupt();
			this.purgeThread = null;
		}
	}

	private class PurgeDaemon extends Thread {

		private boolean doIt = true;

		protected PurgeDaemon() {
			// The name is fixed when the thread is created, so a later adaptor change does not
			// rename it.
			super("PurgeDaemon-" + getDisplayNameForPurgeClass());
       		this.setPriority(Thread.MIN_PRIORITY);
			log.info("Creating a new PurgeDaemon for '"
					+ getDisplayNameForPurgeClass() + "'");
		}

		public void run() {
			// A daemon that setPurgeInterval() or end() replaced or dropped ends, even when its purge
			// swallowed the interrupt.
			while (this.doIt && PurgeScheduler.this.purgeThread == this) {
				try {
					// Wait for the purge interval, then purge
					synchronized (this) {
						// Example: 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms. The wait
						// restarts after each purge, so cycles are spaced by the interval plus the
						// purge time.
						this.wait(PurgeScheduler.this.purgeIntervalInMins
								* 60L * 1000L);
					}
					// A null adaptor throws here. That is logged as a warning and retried next
					// cycle.
					PurgeScheduler.this.purgeAdaptor.purge();
				} catch (InterruptedException ex) {
					PurgeScheduler.this.log.info("Purging thread '"
							+ getPurgeClassName() + "' has been interrupted");
					// Reached through the interrupt sent by end() or setPurgeInterval(). The
					// thread then exits.
					this.doIt = false;
				} catch (Exception ex) {
					PurgeScheduler.this.log.warn("Error while purging "
							+ "(reason : " + ex.getMessage() + ")");
					PurgeScheduler.this.log.debug(
							"Error while purging", ex);
				}
			}
		}
	}
}
