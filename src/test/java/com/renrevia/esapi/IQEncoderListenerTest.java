/*
 * Starts an embedded Jetty server with the test web application and checks that IQEncoderListener
 * publishes an IQEncoder under the "iqencoder" context attribute while the application runs. The
 * test also checks that the attribute is gone once the application stops. Probe records what it
 * sees at shutdown in a static field, which the test reads after the server has stopped.
 */
package com.renrevia.esapi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class IQEncoderListenerTest {

	/** Listed before IQEncoderListener in web.xml, so the container stops it after that one. */
	public static class Probe implements ServletContextListener {
		/**
		 * The starting value is not null, so a null after the test shows that contextDestroyed ran
		 * and found no attribute, not that it never ran.
		 */
		static Object atStop = "not stopped";

		public void contextInitialized(ServletContextEvent event) {
		}

		public void contextDestroyed(ServletContextEvent event) {
			atStop = event.getServletContext().getAttribute("iqencoder");
		}
	}

	@Test
	public void listenerPublishesTheEncoderWhileTheApplicationRuns() throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext(getClass().getResource("/webapp").toString(), "/");
		server.setHandler(webapp);
		server.start();
		try {
			assertTrue(webapp.getServletContext().getAttribute("iqencoder") instanceof IQEncoder);
		} finally {
			server.stop();
		}
		// Null means the attribute was removed before Probe's contextDestroyed read it.
		assertNull(Probe.atStop);
	}
}
