package host;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the JBoss AS 4.2 server, doing only its part for this service:
 * console logging, in-VM JNDI naming, and deploying META-INF/jboss-service.xml
 * into the platform MBeanServer with the lifecycle calls of its
 * ServiceController. Ctrl-C undeploys in reverse order.
 */
public class JBossHost {

	static {
		BasicConfigurator.configure();
		System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
		System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
		try {
			NamingContext.setLocal(new NamingServer());
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	private final List<ObjectName> names = new ArrayList<ObjectName>();

	public static void main(String[] args) throws Exception {
		final JBossHost host = new JBossHost();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				host.undeploy();
			}
		});
		host.deploy();
		Thread.currentThread().join();
	}

	public void deploy() throws Exception {
		NodeList mbeans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/META-INF/jboss-service.xml"))
				.getElementsByTagName("mbean");
		for (int i = 0; i < mbeans.getLength(); i++) {
			Element mbean = (Element) mbeans.item(i);
			ObjectName name = new ObjectName(mbean.getAttribute("name"));
			server.createMBean(mbean.getAttribute("code"), name);
			names.add(name);
			NodeList attributes = mbean.getElementsByTagName("attribute");
			for (int j = 0; j < attributes.getLength(); j++) {
				Element attribute = (Element) attributes.item(j);
				// Each value goes in as its trimmed text String, unlike JBoss, which converts it
				// to the attribute's declared type and replaces ${...} system property references
				// first.
				server.setAttribute(name, new Attribute(attribute.getAttribute("name"),
						attribute.getTextContent().trim()));
			}
			lifecycle(name, "create");
			lifecycle(name, "start");
		}
	}

	public void undeploy() {
		Collections.reverse(names);
		for (ObjectName name : names) {
			try {
				lifecycle(name, "stop");
				// The MBeans stay registered here, unlike a JBoss undeploy, which also unregisters
				// them.
				lifecycle(name, "destroy");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		names.clear();
	}

	private void lifecycle(ObjectName name, String method) throws Exception {
		server.invoke(name, "jbossInternalLifecycle", new Object[] { method },
				new String[] { String.class.getName() });
	}
}
