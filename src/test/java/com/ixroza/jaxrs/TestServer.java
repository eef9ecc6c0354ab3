/*
 * Shared in-process HTTP harness for tests. serve lazily starts one JettyTransport on a free port
 * and mounts each servlet under a new context, /app1, /app2 and so on, returning that context's
 * base URL. call sends a single request with the JDK HttpClient and returns the body as a string.
 */
package com.ixroza.jaxrs;

import com.ixroza.jaxrs.example.JettyTransport;
import com.ixroza.jaxrs.servlet.ApplicationServlet;
import com.ixroza.transport.http.deploy.impl.SimpleServletRegistration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.ws.rs.core.Application;

/**
 * One Jetty for all tests; each served application gets a context of its own.
 */
public final class TestServer {

	private static JettyTransport transport;
	/**
	 * Counter for context names; serve is synchronized, so two callers never get the same name.
	 */
	private static int count;

	public static synchronized String serve(Servlet servlet) throws Exception {
		if (transport == null) {
			// Port 0 lets the system pick a free port, which getPort reads back.
			transport = new JettyTransport(0);
		}
		SimpleServletRegistration registration = new SimpleServletRegistration();
		// Pre-increment makes the first context app1.
		registration.setName("app" + (++count));
		registration.setContext("/" + registration.getName());
		registration.setPathSpec("/*");
		registration.setServlet(servlet);
		// Mounted directly, with no BundleContext or tracker involved.
		transport.mount(registration);
		return "http://127.0.0.1:" + transport.getPort() + registration.getContext();
	}

	public static String serve(Application application) throws Exception {
		// Wraps the application in an ApplicationServlet with empty properties.
		return serve(new ApplicationServlet(application, new Properties()));
	}

	/**
	 * Sends one request; headers come in name, value pairs.
	 */
	public static HttpResponse<String> call(String method, String url, String body, String... headers) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			// The pairs are passed as given, and the builder rejects an odd count.
			builder.headers(headers);
		}
		// A new HttpClient is made for each call, and the body is decoded as a String.
		return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}
}
