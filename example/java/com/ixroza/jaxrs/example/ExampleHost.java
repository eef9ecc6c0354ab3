package com.ixroza.jaxrs.example;

import com.ixroza.jaxrs.client.JAXRSClient;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.gemini.blueprint.context.support.OsgiBundleXmlApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The example host: Apache Felix in-process, the library's own Spring context and the example's,
 * each on the framework's BundleContext, and Jetty mounting each published servlet. The port is
 * the system property example.port, 8080 when unset.
 */
public class ExampleHost {

	/**
	 * Loaded first by main; the example context's application element waits for the deployer
	 * defined here.
	 */
	public static final String LIBRARY_CONTEXT = "classpath:META-INF/spring/jaxrs-context.xml";
	public static final String EXAMPLE_CONTEXT = "classpath:com/ixroza/jaxrs/example/example-context.xml";

	private final Framework framework;
	private final JettyTransport transport;

	public ExampleHost(int port) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// A fresh temporary storage directory per run, cleaned on first init, so no bundle state
		// carries over between runs.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		// The framework's BundleContext exists only once the framework is started, and the tracker
		// and contexts below need it.
		framework.start();
		transport = new JettyTransport(port);
		// The tracker mounts registrations already published and those published later, so
		// contexts may load after this.
		transport.track(getBundleContext());
	}

	public BundleContext getBundleContext() {
		return framework.getBundleContext();
	}

	public int getPort() {
		return transport.getPort();
	}

	/**
	 * Loads a Spring context on the framework's BundleContext, as the extender would.
	 */
	public OsgiBundleXmlApplicationContext load(String location) {
		OsgiBundleXmlApplicationContext context = new OsgiBundleXmlApplicationContext(new String[] { location });
		context.setBundleContext(getBundleContext());
		// refresh() creates the beans now, so the returned context is live.
		context.refresh();
		return context;
	}

	public static void main(String[] args) throws Exception {
		ExampleHost host = new ExampleHost(Integer.getInteger("example.port", 8080));
		// The library's context first: the application element waits for its deployer.
		host.load(LIBRARY_CONTEXT);
		OsgiBundleXmlApplicationContext example = host.load(EXAMPLE_CONTEXT);
		GreetingService client = example.getBean("greetingClient", GreetingService.class);
		((JAXRSClient) client).startRequest();
		((JAXRSClient) client).setLocation("http://127.0.0.1:" + host.getPort());
		System.out.println("Client answer: " + client.greet("example").message);
		System.out.println("Serving on http://127.0.0.1:" + host.getPort() + "/example/api/ until stopped");
		// Joining the current thread never returns; the process serves until it is killed.
		Thread.currentThread().join();
	}
}
