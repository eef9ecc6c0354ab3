/*
 * Runs a Jetty server bound to loopback and turns ServletRegistration services into servlet
 * contexts. The constructor starts the server at once. track then opens a ServiceTracker whose
 * callbacks mount a new ServletContextHandler for each service as it appears and unmount it when
 * the service goes. mount and unmount can also be called directly, without a tracker. Every
 * handler sits in one ContextHandlerCollection that is the server's handler, so contexts are added
 * and removed while the server runs.
 */
package com.ixroza.jaxrs.example;

import com.ixroza.transport.http.deploy.ServletRegistration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The example's HTTP transport: a Jetty server on loopback that mounts each published
 * ServletRegistration at its context and path spec, and takes it away when the service goes.
 */
public class JettyTransport implements ServiceTrackerCustomizer<ServletRegistration, ServletContextHandler> {

	private final Server server = new Server();
	private final ServerConnector connector = new ServerConnector(server);
	private final ContextHandlerCollection contexts = new ContextHandlerCollection();
	private BundleContext bundleContext;
	private ServiceTracker<ServletRegistration, ServletContextHandler> tracker;

	/**
	 * Listens on 127.0.0.1 at the given port; 0 picks a free one.
	 */
	public JettyTransport(int port) throws Exception {
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(contexts);
		server.start();
	}

	public int getPort() {
		// getLocalPort reports the port actually bound, so a 0 given to the constructor reads back
		// here as the chosen port.
		return connector.getLocalPort();
	}

	/**
	 * Mounts every ServletRegistration service of the framework, now and later.
	 */
	public void track(BundleContext bundleContext) {
		// Stored before the tracker opens, because opening calls addingService for services
		// already registered, and addingService uses this field.
		this.bundleContext = bundleContext;
		tracker = new ServiceTracker<>(bundleContext, ServletRegistration.class, this);
		tracker.open();
	}

	public ServletContextHandler mount(ServletRegistration registration) throws Exception {
		String context = registration.getContext();
		ServletContextHandler handler = new ServletContextHandler();
		// A null or empty context maps to the root path /.
		handler.setContextPath(context == null || context.isEmpty() ? "/" : context);
		handler.addServlet(new ServletHolder(registration.getName(), registration.getServlet()), registration.getPathSpec());
		contexts.addHandler(handler);
		handler.start();
		// Returned handler becomes the tracked object that the tracker hands back to
		// removedService.
		return handler;
	}

	public void unmount(ServletContextHandler handler) throws Exception {
		// Stopped first, then taken out of the collection so it no longer receives requests.
		handler.stop();
		contexts.removeHandler(handler);
	}

	public void stop() throws Exception {
		// tracker stays null when track was never called, as when mount is used directly.
		if (tracker != null) {
			tracker.close();
		}
		server.stop();
	}

	@Override
	public ServletContextHandler addingService(ServiceReference<ServletRegistration> reference) {
		try {
			// The service object stays held until removedService ungets its reference.
			return mount(bundleContext.getService(reference));
		} catch (Exception e) {
			// Checked exceptions from mount are wrapped because the customizer method cannot
			// declare them.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Property changes on a registration leave its mounted context as it is.
	 */
	@Override
	public void modifiedService(ServiceReference<ServletRegistration> reference, ServletContextHandler handler) {
	}

	@Override
	public void removedService(ServiceReference<ServletRegistration> reference, ServletContextHandler handler) {
		try {
			unmount(handler);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Releases the service taken in addingService, only after its handler is gone.
		bundleContext.ungetService(reference);
	}
}
