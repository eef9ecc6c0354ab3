/*
 * Deploys a JAX-RS application by wrapping it in an ApplicationServlet and publishing a
 * ServletRegistration service through the application's own bundle context. Undeploying
 * unregisters that service. The base path is normalized into a servlet path spec, a missing name
 * gets a random UUID, and the application's properties go both to the servlet and to the service
 * registration. Registrations are tracked per ApplicationInfo in a concurrent map so undeploy can
 * find them.
 */
package com.ixroza.jaxrs.servlet;

import com.digev.fw.exception.ErrorCode;
import com.digev.fw.exception.GException;
import com.ixroza.jaxrs.deploy.ApplicationDeployer;
import com.ixroza.jaxrs.deploy.ApplicationInfo;
import com.ixroza.transport.http.deploy.ServletRegistration;
import com.ixroza.transport.http.deploy.impl.SimpleServletRegistration;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceRegistration;

public class ServletDeployer implements ApplicationDeployer {

	/**
	 * The ServletRegistration service of each deployed application, until it is undeployed.
	 */
	private Map<ApplicationInfo, ServiceRegistration> registrations = new ConcurrentHashMap<ApplicationInfo, ServiceRegistration>();

	/**
	 * Fails before anything is built when the bundle is missing, since its context is needed to
	 * register the service.
	 */
	public Object deploy(ApplicationInfo application) throws Exception {

		if (application.getBundle() == null) {
			throw new GException(ErrorCode.CONFIG_NULL_REQUIRED_PARAMETER, new String[] { "bundle" });
		}

		Properties props = new Properties();
		if (application.getProperties() != null) {
			for (String key : application.getProperties().keySet()) {
				// Each value is cast to String, so a non-string value throws ClassCastException.
				props.setProperty(key, (String) application.getProperties().get(key));
			}
		}

		ApplicationServlet servlet = new ApplicationServlet(application.getApplication(), props);

		String pathSpec = application.getBasePath();
		if (pathSpec == null || pathSpec.equals("/")) {
			pathSpec = "/*";
		}
		if (!pathSpec.startsWith("/")) {
			pathSpec = "/" + pathSpec;
		}
		if (!pathSpec.endsWith("/*")) {
			pathSpec += "/*";
		}

		SimpleServletRegistration registration = new SimpleServletRegistration();
		registration.setName(application.getName() == null ? UUID.randomUUID().toString() : application.getName());
		registration.setContext(application.getContextPath());
		registration.setPathSpec(pathSpec);
		registration.setServlet(servlet);

		registrations.put(application, application.getBundle().getBundleContext()
				.registerService(ServletRegistration.class.getName(), registration, props));

		return servlet;
	}
	
	/**
	 * Unknown or already undeployed applications are ignored; remove ensures a stored registration
	 * is unregistered at most once.
	 */
	public void undeploy(ApplicationInfo application) throws Exception {
		ServiceRegistration registration = registrations.remove(application);
		if (registration != null) {
			registration.unregister();
		}
	}
}
