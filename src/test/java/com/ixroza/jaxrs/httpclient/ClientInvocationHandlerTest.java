/*
 * Drives the HttpClient-based JAX-RS client proxy against an in-process EchoResource. deploy
 * serves the resource once, then builds a proxy for EchoApi through HttpClientDeployer, using an
 * Apache HttpClient whose interceptor copies a context attribute into a header. The proxy also
 * implements JAXRSClient, and its request state (started request, location, headers, properties,
 * attachments) is shared across tests and cleared after each one by reset. Tests cover the HTTP
 * methods, parameter kinds, entity, Response and DataSource results, headers and properties,
 * multipart in both directions, and failure when no request is started or no location is set.
 */
package com.ixroza.jaxrs.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.digev.fw.exception.GException;
import com.ixroza.jaxrs.Item;
import com.ixroza.jaxrs.TestServer;
import com.ixroza.jaxrs.application.WinkApplication;
import com.ixroza.jaxrs.client.JAXRSClient;
import com.ixroza.jaxrs.deploy.impl.SimpleApplicationInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.BufferedOutMultiPart;
import org.apache.wink.common.model.multipart.InPart;
import org.apache.wink.common.model.multipart.OutPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ClientInvocationHandlerTest {

	/**
	 * Client-side view whose annotations shape each request; it differs from EchoResource in
	 * places, such as put lacking X-Property and form taking a single String.
	 */
	public interface EchoApi {
		@GET @Path("items/{name}") @Produces("application/json")
		Item get(@PathParam("name") String name, @QueryParam("note") String note);
		/**
		 * Overload with no query parameter; the tests check that it binds its own parameters.
		 */
		@GET @Path("items/{name}") @Produces("application/json")
		Item get(@PathParam("name") String name);
		/**
		 * Returns the raw Response, whose entity the tests read as an InputStream.
		 */
		@GET @Path("items/{name}")
		Response getResponse(@PathParam("name") String name);
		@POST @Path("items") @Consumes("application/json") @Produces("application/xml")
		Item post(Item item);
		/**
		 * No Produces here, while the server side produces text/plain.
		 */
		@PUT @Path("text") @Consumes("text/plain")
		String put(String text, @HeaderParam("X-Tag") String tag);
		@POST @Path("form")
		String form(@FormParam("a") String a);
		/**
		 * The server answers touch with no Content-Type, and the tests expect null from it.
		 */
		@POST @Path("touch")
		String touch();
		@DELETE @Path("items/{name}")
		Response delete(@PathParam("name") String name);
		@HEAD @Path("items/{name}")
		Response head(@PathParam("name") String name);
		/**
		 * A path with no server method, used for a HEAD that fails with 404.
		 */
		@HEAD @Path("nothing")
		Response headMissing();
		@OPTIONS @Path("items")
		Response options();
		/**
		 * The server answers 404 with a text body, and the proxy raises WebApplicationException
		 * carrying it.
		 */
		@GET @Path("missing")
		DataSource missing();
		@POST @Path("parts") @Consumes("application/json")
		String parts(Item item);
		/**
		 * Two methods on the bare base path: this one reads the body as a String, the next as a
		 * DataSource.
		 */
		@GET
		String root();
		@GET
		DataSource rootSource();
	}

	/**
	 * Server side that echoes parameters and bodies, so the tests can see exactly what the client
	 * sent.
	 */
	@Path("/")
	public static class EchoResource {
		@GET @Path("items/{name}") @Produces({"application/json", "application/xml"})
		public Item get(@PathParam("name") String name, @QueryParam("note") String note) {
			Item item = Item.of(name);
			item.note = note;
			return item;
		}
		@POST @Path("items") @Consumes("application/json") @Produces("application/xml")
		public Item post(Item item) {
			return item;
		}
		@PUT @Path("text") @Consumes("text/plain") @Produces("text/plain")
		public String put(String text, @HeaderParam("X-Tag") String tag, @HeaderParam("X-Property") String property) {
			return text + "/" + tag + "/" + property;
		}
		@POST @Path("form") @Produces("text/plain")
		public String form(@FormParam("a") List<String> a) {
			return a.toString();
		}
		/**
		 * Answers a body with no Content-Type, written past Wink.
		 */
		@POST @Path("touch")
		public void touch(@Context HttpServletResponse response) throws IOException {
			response.getOutputStream().write('x');
			// flushBuffer commits the single byte, so the response is sent as it stands.
			response.flushBuffer();
		}
		@DELETE @Path("items/{name}")
		public Response delete(@PathParam("name") String name) {
			// 204 with a header; the client returns null for it yet exposes the header.
			return Response.noContent().header("X-Deleted", name).build();
		}
		@GET @Path("missing") @Produces("text/plain")
		public Response missing() {
			// 404 with an entity, to exercise the client's error path.
			return Response.status(404).entity("no such thing").build();
		}
		@GET @Produces("text/plain")
		public String root() {
			return "root";
		}
		/**
		 * Answers a summary of the posted parts, then one part with a Content-ID and one named.
		 */
		@POST @Path("parts") @Consumes("multipart/form-data") @Produces("multipart/mixed")
		public BufferedOutMultiPart parts(BufferedInMultiPart in) throws IOException {
			StringBuilder summary = new StringBuilder();
			for (InPart part : in.getParts()) {
				// Each line holds disposition, content type and body text, so the tests can check
				// part names and order.
				summary.append(part.getHeaders().getFirst("Content-Disposition")).append(' ').append(part.getContentType())
						.append(' ').append(part.getBody(String.class, null)).append('\n');
			}
			BufferedOutMultiPart out = new BufferedOutMultiPart();
			// Holds the summary; its only extra header is X-Ignored, so it has neither a
			// Content-ID nor a name.
			out.addPart(part("text/plain", summary.toString(), "X-Ignored", "1"));
			// The tests find this part under the key first in the response attachments.
			out.addPart(part("text/plain", "by id", "Content-ID", "first"));
			// Named second through Content-Disposition; the tests read it under that name.
			out.addPart(part("application/json", "{}", "Content-Disposition", "form-data; name=\"second\""));
			return out;
		}
		private static OutPart part(String type, String body, String header, String value) {
			OutPart part = new OutPart();
			part.setContentType(type);
			part.setBody(body);
			part.addHeader(header, value);
			return part;
		}
	}

	/**
	 * Shared proxy whose JAXRSClient state carries over between tests, which is why reset runs
	 * after each one.
	 */
	private static EchoApi api;
	private static String location;

	@BeforeAll
	public static void deploy() throws Exception {
		URI base = URI.create(TestServer.serve(new WinkApplication(new EchoResource())));
		// The location holds only scheme, host and port; the context path goes to the application
		// info as the base path.
		location = "http://" + base.getHost() + ":" + base.getPort();
		HttpClientDeployer deployer = new HttpClientDeployer();
		// Copies the request property "property" into a header, as an interceptor of the caller's would.
		// A connection that a call leaves held makes a later call fail within 5 s instead of waiting.
		deployer.setClient(HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(5000).build()).addInterceptorFirst((HttpRequestInterceptor) (request, context) -> {
			// Only when the call carries a property does the value from setRequestProperty reach
			// the server as X-Property.
			if (context.getAttribute("property") != null) {
				request.addHeader("X-Property", String.valueOf(context.getAttribute("property")));
			}
		}).build());
		SimpleApplicationInfo info = new SimpleApplicationInfo();
		// A WinkApplication with no resources, given as the client's application.
		info.setApplication(new WinkApplication());
		info.setBasePath(base.getPath());
		// deploy returns a proxy implementing EchoApi, which the casts below also treat as a
		// JAXRSClient.
		api = (EchoApi) deployer.deploy(EchoApi.class, info);
		((JAXRSClient) api).startRequest();
		((JAXRSClient) api).setLocation(location);
	}

	@AfterEach
	public void reset() {
		// Clears per-request state so that headers, attachments and properties from one test never
		// reach the next.
		client().clearRequestHeaders();
		client().clearRequestAttachments();
		client().setRequestProperties(null);
	}

	private static JAXRSClient client() {
		return (JAXRSClient) api;
	}

	@Test
	public void methodsParametersAndEntities() throws Exception {
		Item item = api.get("pen", "blue");
		assertEquals("pen", item.name);
		assertEquals("blue", item.note);
		// The status and headers of the last call are read from the client after the call returns.
		assertEquals(200, client().getResponseStatus());
		// The lookup by the lowercase name content-type succeeds.
		assertEquals("application/json", client().getResponseHeaders().getFirst("content-type"));
		// Path and query values belong to one call.
		assertNull(api.get("cup", null).note);
		// Overloads of one name each have their own parameters.
		assertEquals("cup", api.get("cup").name);
		assertEquals("cup", api.post(Item.of("cup")).name);
		// text/a/null: the body, X-Tag from the parameter, and no X-Property because no request
		// property is set.
		assertEquals("text/a/null", api.put("text", "a"));
		assertEquals("[1]", api.form("1"));
		// A second form call shows that the first call's value is not carried over.
		assertEquals("[2]", api.form("2"));
		// An answer with no Content-Type gives null and frees its connection for the next calls.
		for (int i = 0; i < 3; i++) {
			assertNull(api.touch());
		}
		Response deleted = api.delete("pen");
		assertEquals(204, client().getResponseStatus());
		assertEquals("pen", client().getResponseHeaders().getFirst("X-Deleted"));
		// A 204 yields null even for a Response return type, while its status and headers stay
		// readable on the client.
		assertNull(deleted);
		// HEAD and OPTIONS return null as well; the OPTIONS answer lists the allowed methods in
		// its Allow header.
		assertNull(api.head("pen"));
		assertEquals(200, client().getResponseStatus());
		assertNull(api.options());
		assertTrue(client().getResponseHeaders().getFirst("Allow").contains("POST"));
		assertEquals("root", api.root());
	}

	@Test
	public void resultAsResponseAndDataSource() throws Exception {
		Response response = api.getResponse("pen");
		assertEquals(200, response.getStatus());
		// The Response entity is the raw stream, here the server's pretty-printed JSON.
		assertTrue(new String(((InputStream) response.getEntity()).readAllBytes()).contains("\"title\" : \"pen\""));
		client().setRequestHeader("Accept", "application/xml");
		response = api.getResponse("pen");
		// A request header set on the client decides the Accept, so XML comes back.
		assertEquals("application/xml", response.getMetadata().getFirst("Content-Type").toString());
		((InputStream) response.getEntity()).readAllBytes();
		// Cleared so that later calls in this test use the default Accept.
		client().clearRequestHeaders();
		// A DataSource result wraps the raw body.
		assertEquals("root", new String(api.rootSource().getInputStream().readAllBytes()));
		// A 404 becomes a WebApplicationException whose Response entity is a DataSource over the
		// error body.
		WebApplicationException missing = assertThrows(WebApplicationException.class, api::missing);
		assertEquals(404, missing.getResponse().getStatus());
		assertEquals("no such thing", new String(((DataSource) missing.getResponse().getEntity()).getInputStream().readAllBytes()));
		// A HEAD on a path with no resource method fails the same way.
		assertEquals(404, assertThrows(WebApplicationException.class, api::headMissing).getResponse().getStatus());
	}

	@Test
	public void headersPropertiesAndAttachments() throws Exception {
		// The charset parameter still lets the server's text/plain Consumes match.
		client().setRequestHeader("Content-Type", "text/plain; charset=UTF-8");
		client().setRequestProperty("property", "p");
		// t/b/p: p reached the server through the interceptor reading the request property.
		assertEquals("t/b/p", api.put("t", "b"));
		// A null header name is refused with GException.
		assertThrows(GException.class, () -> client().setRequestHeader(null, "x"));
		client().clearRequestHeaders();
		// With an attachment the call goes out as multipart: the entity comes first as a part
		// named by its class name, then the attachment under its own name.
		client().addRequestAttachment("note", new DataHandler("hello", "text/plain"));
		String summary = api.parts(Item.of("cup"));
		assertTrue(summary.startsWith("form-data; name=\"com.ixroza.jaxrs.Item\" application/json {"), summary);
		assertTrue(summary.contains("\"title\" : \"cup\""), summary);
		assertTrue(summary.endsWith("form-data; name=\"note\" text/plain hello\n"), summary);
		// Response attachments are looked up by Content-ID, or by the Content-Disposition name
		// when a part has no Content-ID.
		assertEquals("by id", new String(client().getResponseAttachments().get("first").getInputStream().readAllBytes()));
		assertEquals("application/json", client().getResponseAttachments().get("second").getContentType());
	}

	@Test
	public void callWithoutStartAndLocationThrows() throws Exception {
		// A fresh thread has not called startRequest, so its call throws.
		Thread other = new Thread(() -> assertThrows(RuntimeException.class, () -> api.get("pen", null)));
		other.start();
		other.join();
		// Without a location the call throws as well; the location is restored afterwards for
		// later tests.
		client().clearLocation();
		assertThrows(RuntimeException.class, () -> api.get("pen", null));
		client().setLocation(location);
	}
}
