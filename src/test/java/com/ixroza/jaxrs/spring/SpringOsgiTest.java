/*
 * Starts one example host for the whole class, loads the library and example contexts into it, and
 * then checks over real HTTP the greeting service, its client proxy, a context loaded and closed
 * at run time, and the static file publisher. The static fields are set once in start, so all
 * tests share the running host.
 */
package com.ixroza.jaxrs.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixroza.jaxrs.TestServer;
import com.ixroza.jaxrs.client.JAXRSClient;
import com.ixroza.jaxrs.example.ExampleHost;
import com.ixroza.jaxrs.example.GreetingService;

import java.net.http.HttpResponse;

import org.eclipse.gemini.blueprint.context.support.OsgiBundleXmlApplicationContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example host's Felix, library context and example context, shared by the tests.
 */
public class SpringOsgiTest {

	private static ExampleHost host;
	private static OsgiBundleXmlApplicationContext example;
	private static String base;

	@BeforeAll
	public static void start() throws Exception {
		// The base URL is built from getPort afterwards, so no test assumes a fixed port.
		host = new ExampleHost(0);
		host.load(ExampleHost.LIBRARY_CONTEXT);
		example = host.load(ExampleHost.EXAMPLE_CONTEXT);
		base = "http://127.0.0.1:" + host.getPort();
	}

	@Test
	public void exampleApplicationAndClient() throws Exception {
		// Compared as exact text, so the pretty-printed JSON layout is part of the check.
		assertEquals("{\n  \"message\" : \"Hello, test!\"\n}", TestServer.call("GET", base + "/example/api/greeting?name=test", null).body());
		GreetingService client = example.getBean("greetingClient", GreetingService.class);
		((JAXRSClient) client).startRequest();
		((JAXRSClient) client).setLocation(base);
		assertEquals("Hello, proxy!", client.greet("proxy").message);
	}

	@Test
	public void providersRefAndClose() throws Exception {
		OsgiBundleXmlApplicationContext context = host.load("classpath:com/ixroza/jaxrs/spring/test-context.xml");
		assertEquals(200, TestServer.call("GET", base + "/items/p/items/pen", null, "Accept", "application/json").statusCode());
		// The & prefix makes Spring return the ClientFactoryBean itself rather than the client it
		// makes, so destroy runs on the factory.
		context.getBean("&itemClient", ClientFactoryBean.class).destroy();
		context.close();
		// The same path now answers 404, so closing the context withdraws what it published.
		assertEquals(404, TestServer.call("GET", base + "/items/p/items/pen", null, "Accept", "application/json").statusCode());
	}

	@Test
	public void publisherAnswersFilesTagsAndMisses() throws Exception {
		String files = base + "/example/api/static/";
		HttpResponse<String> file = TestServer.call("GET", files + "index.html", null);
		assertEquals(200, file.statusCode());
		assertEquals("text/html", file.headers().firstValue("Content-Type").get());
		assertEquals("no-transform, max-age=86400", file.headers().firstValue("Cache-Control").get());
		String tag = file.headers().firstValue("ETag").get();
		assertEquals(304, TestServer.call("GET", files + "index.html", null, "If-None-Match", tag).statusCode());
		// A tag list gives 304 when any entry equals the current ETag, while a list with no match
		// gets the full 200.
		assertEquals(304, TestServer.call("GET", files + "index.html", null, "If-None-Match", "\"x\", " + tag).statusCode());
		assertEquals(200, TestServer.call("GET", files + "index.html", null, "If-None-Match", "\"x\"").statusCode());
		assertEquals("text/markdown", TestServer.call("GET", files + "readme.md", null).headers().firstValue("Content-Type").get());
		assertEquals(404, TestServer.call("GET", files + "missing.html", null).statusCode());
		// An encoded parent-directory segment is answered with 404, like a missing file.
		assertEquals(404, TestServer.call("GET", files + "%2e%2e/ExampleHost.class", null).statusCode());
	}
}
