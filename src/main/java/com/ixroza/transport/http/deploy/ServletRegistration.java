package com.ixroza.transport.http.deploy;

import javax.servlet.Servlet;

/**
 * Published as an OSGi service; an HTTP transport mounts the servlet at its context and path
 * spec.
 */
public interface ServletRegistration {

	String getName();

	/**
	 * JettyTransport mounts a null or empty context at "/".
	 */
	String getContext();

	String getPathSpec();

	Servlet getServlet();
}
