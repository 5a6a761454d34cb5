/*
 * Exercises the purge scheduler MBeans by deploying them through JBossHost into the platform
 * MBeanServer, then driving them with JMX attribute writes and checking the purge daemon threads
 * by name, the JNDI binding, captured log4j output and rows left in an H2 table. Each test
 * instance adds its own appender to the root logger, so assertions can search the text in logged.
 * undeployAll removes that appender, stops and unregisters every dunes:* MBean and clears the
 * system properties the tests set, so no daemon or setting leaks into the next test. Assertions on
 * daemons() rely on its sleep, which gives interrupted daemons time to end.
 */
package com.vmware.vmo.purge.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vmo.purge.IPurgeAdaptor;
import com.vmware.vmo.purge.PurgeLogEventAdaptor;
import com.vmware.vmo.purge.PurgeWorkflowTokenAdaptor;

import host.JBossHost;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.sql.ResultSet;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.jboss.mx.util.ObjectNameFactory;
import org.junit.After;
import org.junit.Test;

public class PurgeSchedulerTest {

	/**
	 * The tests expect each daemon thread to be named PurgeDaemon- followed by its adaptor's class
	 * name.
	 */
	private static final String TOKENS_DAEMON = "PurgeDaemon-" + PurgeWorkflowTokenAdaptor.class.getName();

	private static final String EVENTS_DAEMON = "PurgeDaemon-" + PurgeLogEventAdaptor.class.getName();

	/**
	 * Only the WorkflowToken scheduler is reconfigured, so the LogEvent daemon stays as a control
	 * in the assertions.
	 */
	private static final ObjectName tokens = ObjectNameFactory.create("dunes:name=PurgeScheduler,type=WorkflowToken");

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	private final JBossHost host = new JBossHost();

	private final StringWriter logged = new StringWriter();

	/**
	 * "%p %m%n" writes the level, a space and the message, e.g. "WARN Error while purging", the
	 * form the assertions search for.
	 */
	private final Appender appender = new WriterAppender(new PatternLayout("%p %m%n"), logged);

	{
		// JUnit makes a new instance per test, so each test gets a fresh writer and appender.
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void undeployAll() throws Exception {
		Logger.getRootLogger().removeAppender(appender);
		// The platform MBeanServer lives as long as the JVM, so the MBeans must be unregistered or
		// the next deploy's createMBean would meet names still registered; stop runs first so
		// their daemons end.
		for (ObjectName name : server.queryNames(new ObjectName("dunes:*"), null)) {
			server.invoke(name, "jbossInternalLifecycle", new Object[] { "stop" },
					new String[] { String.class.getName() });
			server.unregisterMBean(name);
		}
		System.getProperties().keySet().removeAll(Arrays.asList("vmo.purge.interval", "vso.db.url", "vso.purge.keep"));
	}

	@Test
	public void deployStartsBothDaemonsAndBindsTheLiveSchedulerUntilUndeploy() throws Exception {
		host.deploy();
		assertEquals("Started", server.getAttribute(tokens, "StateString"));
		// daemons() sorts names, and "...PurgeLogEventAdaptor" sorts before
		// "...PurgeWorkflowTokenAdaptor" because L precedes W.
		assertEquals(Arrays.asList(EVENTS_DAEMON, TOKENS_DAEMON), daemons());
		PurgeScheduler bound = (PurgeScheduler) new InitialContext().lookup(PurgeSchedulerMBean.JNDI_INTERNAL_NAME);
		assertEquals("dunes:name=PurgeScheduler,type=LogEvent", bound.getServiceName().toString());

		host.undeploy();
		assertEquals(Collections.emptyList(), daemons());
		try {
			new InitialContext().lookup(PurgeSchedulerMBean.JNDI_INTERNAL_NAME);
			fail("still bound");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void purgeIntervalSetAtRunTimeRestartsOrStopsTheDaemon() throws Exception {
		host.deploy();
		// No purge.test.interval property is set, so the expression gives its default, 2, as the
		// read-back shows.
		server.setAttribute(tokens, new Attribute("PurgeInterval", "${purge.test.interval:2}"));
		assertEquals("2", server.getAttribute(tokens, "PurgeInterval"));
		assertEquals(Arrays.asList(EVENTS_DAEMON, TOKENS_DAEMON), daemons());

		// An interval of 0 stops only this scheduler's daemon.
		server.setAttribute(tokens, new Attribute("PurgeInterval", "0"));
		assertEquals(Arrays.asList(EVENTS_DAEMON), daemons());

		// A non-number logs a warning, falls back to 60 minutes and starts the daemon again.
		server.setAttribute(tokens, new Attribute("PurgeInterval", "soon"));
		assertTrue(logged.toString().contains("WARN Invalid number format for purge internal 'soon'"));
		assertTrue(logged.toString().contains("INFO Purge interval set to 60 mins"));
		assertEquals(Arrays.asList(EVENTS_DAEMON, TOKENS_DAEMON), daemons());

		// A negative interval set while the daemon purges stops it, as when it waits. The notify
		// starts its purge now rather than in 60 minutes.
		server.setAttribute(tokens, new Attribute("PurgeClassName", NegativeIntervalDuringPurge.class.getName()));
		for (Thread daemon : Thread.getAllStackTraces().keySet()) {
			if (daemon.getName().equals(TOKENS_DAEMON)) {
				// notify needs the monitor of the object notified, hence the lock on the thread
				// itself.
				synchronized (daemon) {
					daemon.notify();
				}
			}
		}
		assertEquals(Arrays.asList(EVENTS_DAEMON), daemons());
	}

	/**
	 * Sets a negative interval during its purge, as a user may meanwhile, and then fails on the
	 * interrupt as the stand-in's database does.
	 */
	public static class NegativeIntervalDuringPurge implements IPurgeAdaptor {
		public void purge() throws Exception {
			// Going through the MBeanServer sends the change down the same path as a user's JMX
			// write.
			ManagementFactory.getPlatformMBeanServer().setAttribute(tokens, new Attribute("PurgeInterval", "-1"));
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				throw new Exception(ex);
			}
		}
	}

	@Test
	public void negativeIntervalBeforeStartStartsNoDaemonUntilAPositiveOne() throws Exception {
		// Set before deploy so the configured interval is negative from the first start.
		System.setProperty("vmo.purge.interval", "-1");
		host.deploy();
		assertEquals("Started", server.getAttribute(tokens, "StateString"));
		assertEquals(Collections.emptyList(), daemons());
		assertFalse(logged.toString().contains("WARN"));

		server.setAttribute(tokens, new Attribute("PurgeInterval", "5"));
		// Only the token daemon appears: the negative property also kept the LogEvent scheduler
		// from starting one.
		assertEquals(Arrays.asList(TOKENS_DAEMON), daemons());
	}

	@Test
	public void purgeClassNameSetAtRunTimeLoadsTheClassOrKeepsTheOldOne() throws Exception {
		host.deploy();
		try {
			// The MBeanServer wraps a RuntimeException thrown by a setter in
			// RuntimeMBeanException, so the cause is checked.
			server.setAttribute(tokens, new Attribute("PurgeClassName", "java.lang.String"));
			fail("not an IPurgeAdaptor");
		} catch (RuntimeMBeanException expected) {
			assertTrue(expected.getCause() instanceof ClassCastException);
		}
		assertEquals(PurgeWorkflowTokenAdaptor.class.getName(), server.getAttribute(tokens, "PurgeClassName"));

		server.setAttribute(tokens, new Attribute("PurgeClassName", PurgeLogEventAdaptor.class.getName()));
		assertEquals(PurgeLogEventAdaptor.class.getName(), server.getAttribute(tokens, "PurgeClassName"));
	}

	@Test
	public void daemonsPurgeOldRowsEachCycleAndGoOnAfterAFailedPurge() throws Exception {
		System.setProperty("vmo.purge.interval", "1");
		System.setProperty("vso.db.url", "jdbc:h2:mem:purge;DB_CLOSE_DELAY=-1");
		// Worked rows: workflow_token ids 1..6 give 'a' at 1,3,4,6 and 'b' at 2,5; keeping the
		// newest 2 per id deletes 1 and 3, leaving 2,4,5,6. log_event keeps x at 2,3 and y at 4.
		System.setProperty("vso.purge.keep", "2");
		Statement sql = DriverManager.getConnection(System.getProperty("vso.db.url")).createStatement();
		sql.execute("CREATE TABLE workflow_token(id BIGINT AUTO_INCREMENT PRIMARY KEY, workflow_id VARCHAR)");
		sql.execute("CREATE TABLE log_event(id BIGINT AUTO_INCREMENT PRIMARY KEY, originator_id VARCHAR)");
		sql.execute("INSERT INTO workflow_token(workflow_id) VALUES ('a'), ('b'), ('a'), ('a'), ('b'), ('a')");
		sql.execute("INSERT INTO log_event(originator_id) VALUES ('x'), ('x'), ('x'), ('y')");
		host.deploy();
		// Registered without a name and with no adaptor, so each of its purges fails.
		PurgeScheduler unnamed = new PurgeScheduler();
		// With a null name the server uses the name the MBean supplies on registration, expected
		// to be OBJECT_NAME.
		assertEquals(PurgeSchedulerMBean.OBJECT_NAME, server.registerMBean(unnamed, null).getObjectName());
		// Set before create and start so its daemon starts on a one-minute cycle.
		unnamed.setPurgeInterval("1");
		unnamed.jbossInternalLifecycle("create");
		unnamed.jbossInternalLifecycle("start");

		// One one-minute cycle plus a margin for the purge to finish.
		Thread.sleep(65000);
		assertEquals("2,4,5,6", ids(sql, "workflow_token"));
		assertEquals("2,3,4", ids(sql, "log_event"));
		assertTrue(logged.toString().contains("WARN Error while purging"));
		// The failing daemon is still alive; "PurgeDaemon-Unknown" sorts first because U precedes
		// c.
		assertEquals(Arrays.asList("PurgeDaemon-Unknown", EVENTS_DAEMON, TOKENS_DAEMON), daemons());
	}

	private static String ids(Statement sql, String table) throws Exception {
		// One row holding the ids joined by commas in ascending order.
		ResultSet rows = sql.executeQuery("SELECT LISTAGG(id, ',') WITHIN GROUP (ORDER BY id) FROM " + table);
		rows.next();
		return rows.getString(1);
	}

	/** Names of the live purge daemons, once interrupted ones had the time to end. */
	private static List<String> daemons() throws InterruptedException {
		// Gives interrupted daemons time to end before threads are listed.
		Thread.sleep(300);
		List<String> names = new ArrayList<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("PurgeDaemon-")) {
				names.add(thread.getName());
			}
		}
		// Sorting makes the list independent of thread enumeration order.
		Collections.sort(names);
		return names;
	}
}
