/*
 * Runs one JAX-RS Application inside an Apache Wink RestServlet, with the Application and Wink
 * properties handed in by the creator. getApplication returns the held instance, and getProperties
 * layers the given properties over Wink's system properties, then fixes application-file loading
 * off and continued search on. The request processor is kept in a field of this instance through
 * the storeRequestProcessorOnServletContext override. Initialization runs with this class's loader
 * as the thread context loader, and each request failure is logged before it propagates.
 */
package com.ixroza.jaxrs.servlet;

import com.digev.fw.log.Log;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;

import org.apache.wink.common.internal.properties.WinkSystemProperties;
import org.apache.wink.server.internal.DeploymentConfiguration;
import org.apache.wink.server.internal.RequestProcessor;
import org.apache.wink.server.internal.servlet.RestServlet;

public class ApplicationServlet extends RestServlet {

	private static final Log log = Log.getLog(ApplicationServlet.class);

	private static final String PROPERTY_LOAD_WINK_APPLICATIONS = "wink.loadApplications";
	public static final String SEARCH_POLICY_CONTINUED_SEARCH_KEY = "wink.searchPolicyContinuedSearch";

	private Application app;
	private Properties props = new Properties();
	private RequestProcessor processor;

	/**
	 * The given properties replace the empty default set.
	 */
	public ApplicationServlet(Application app, Properties props) throws Exception {

		this.app = app;
		this.props = props;
	}

	public ApplicationServlet() throws Exception {

	}

	public void setApplication(Application app) {
		this.app = app;
	}

	protected Application getApplication(DeploymentConfiguration config) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		return this.app;
	}

	@Override
	protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException,
			IOException {

		// Checked servlet and I/O exceptions pass through unchanged after logging; any other
		// exception is logged and wrapped in a ServletException.
		try {

			super.service(httpServletRequest, httpServletResponse);

		} catch (ServletException e) {
			log.error(e);
			throw e;
		} catch (IOException e) {
			log.error(e);
			throw e;
		} catch (Exception e) {
			log.error(e);
			throw new ServletException(e);
		}
	}

	/**
	 * Later settings win: the two fixed keys override any value from the given or system
	 * properties.
	 */
	protected Properties getProperties() throws IOException {

		Properties result = new Properties();
		result.putAll(WinkSystemProperties.loadSystemProperties(this.props));
		result.setProperty(PROPERTY_LOAD_WINK_APPLICATIONS, Boolean.toString(false));
		result.setProperty(SEARCH_POLICY_CONTINUED_SEARCH_KEY, Boolean.toString(true));

		return result;
	}

	@Override
	public void init() throws ServletException {
		// Saved so the caller's loader is restored in the finally block even if Wink
		// initialization throws.
		ClassLoader original = Thread.currentThread().getContextClassLoader();
		try {
			// Wink's startup loads through the context loader; this class's loader lets it see the
			// classes this servlet can see.
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			super.init();
		} finally {
			Thread.currentThread().setContextClassLoader(original);
		}
	}

	@Override
	protected RequestProcessor getRequestProcessor() {

		// Falls back to the superclass lookup only while nothing is stored; once set, the same
		// processor serves every request.
		if (processor == null) {
			processor = super.getRequestProcessor();
		}

		return processor;
	}

	/**
	 * Does not call super, so the processor lives in this instance rather than a shared servlet
	 * context attribute and each ApplicationServlet keeps its own.
	 */
	protected void storeRequestProcessorOnServletContext(RequestProcessor requestProcessor) {

		this.processor = requestProcessor;
	}
}
