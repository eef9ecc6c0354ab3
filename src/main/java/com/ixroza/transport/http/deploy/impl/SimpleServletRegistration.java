/*
 * Plain bean implementation of ServletRegistration: each getter returns what its setter last
 * stored, and null until then.
 */
package com.ixroza.transport.http.deploy.impl;

import com.ixroza.transport.http.deploy.ServletRegistration;

import javax.servlet.Servlet;

/**
 * Mutable holder for a ServletRegistration, filled through setters.
 */
public class SimpleServletRegistration implements ServletRegistration {

	private String name;
	/**
	 * JettyTransport mounts a null or empty context at the root path.
	 */
	private String context;
	private String pathSpec;
	private Servlet servlet;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getPathSpec() {
		return pathSpec;
	}

	public void setPathSpec(String pathSpec) {
		this.pathSpec = pathSpec;
	}

	public Servlet getServlet() {
		return servlet;
	}

	public void setServlet(Servlet servlet) {
		this.servlet = servlet;
	}
}
