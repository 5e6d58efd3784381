/*
 * Stores ESAPI's encoder, cast to IQEncoder, as servlet context attribute "iqencoder" at startup
 * and removes it at shutdown; the cast fails unless that encoder is an IQEncoder.
 */
package com.renrevia.esapi;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.owasp.esapi.ESAPI;

public class IQEncoderListener implements ServletContextListener {
	public void contextDestroyed(ServletContextEvent event) {
		event.getServletContext().removeAttribute("iqencoder");
	}

	public void contextInitialized(ServletContextEvent event) {
		event.getServletContext().setAttribute("iqencoder", (IQEncoder)ESAPI.encoder());
	}
}
