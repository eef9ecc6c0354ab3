/*
 * End-to-end checks of WinkApplication against the shared TestServer. Several tests serve
 * ItemResource and compare the raw JSON or XML text, so indentation, property order and element
 * order all matter. Others check which provider objects a provider group string puts into the
 * singletons, how a JAXB context resolver and marshaller or unmarshaller options act, and that a
 * Jackson deserializer modifier module is applied.
 */
package com.ixroza.jaxrs.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.digev.fw.exception.RuntimeGException;
import com.ixroza.jaxrs.Extra;
import com.ixroza.jaxrs.Item;
import com.ixroza.jaxrs.ItemResource;
import com.ixroza.jaxrs.TestServer;
import com.ixroza.jaxrs.jackson.BeanDeserializerModifierModule;
import com.ixroza.jaxrs.providers.JAXBContextResolver;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.wink.common.internal.providers.entity.xml.JAXBXmlProvider;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.BeanDeserializerBuilder;
import org.codehaus.jackson.map.deser.BeanDeserializerModifier;
import org.codehaus.jackson.map.introspect.BasicBeanDescription;
import org.junit.jupiter.api.Test;

public class WinkApplicationTest {

	private static final String JSON = "application/json";

	@Test
	public void servesBeanAsJsonAndXml() throws Exception {
		String base = TestServer.serve(new WinkApplication(new ItemResource()));
		HttpResponse<String> json = TestServer.call("GET", base + "/items/pen", null, "Accept", JSON);
		assertEquals(200, json.statusCode());
		// Pretty-printed JSON uses title from the XmlElement name instead of the field name; the
		// null note and the empty any list do not appear.
		assertEquals("{\n  \"title\" : \"pen\"\n}", json.body());
		HttpResponse<String> xml = TestServer.call("GET", base + "/items/pen", null, "Accept", "application/xml");
		assertEquals(200, xml.statusCode());
		// Only a substring is checked, since an XML declaration may come before the element.
		assertTrue(xml.body().contains("<item><title>pen</title></item>"), xml.body());
	}

	@Test
	public void providerGroups() {
		Object resource = new ItemResource();
		// The group string jackson, basic brings in Jackson's JSON provider and Wink's
		// StringProvider, but not the JAXB XML provider.
		WinkApplication app = new WinkApplication(Collections.singleton(Item.class), Collections.singleton(resource), "jackson, basic");
		assertTrue(has(app, JacksonJaxbJsonProvider.class) && has(app, org.apache.wink.common.internal.providers.entity.StringProvider.class));
		assertFalse(has(app, JAXBXmlProvider.class));
		// The none group adds no providers, so the singletons and classes are exactly those given.
		app.setProviders("none");
		assertEquals(Collections.singleton(resource), app.getSingletons());
		assertEquals(Collections.singleton(Item.class), app.getClasses());
		// null falls back to a default set that holds both the JSON and XML providers next to the
		// resource.
		app.setProviders(null);
		assertTrue(has(app, JacksonJaxbJsonProvider.class) && has(app, JAXBXmlProvider.class));
		assertTrue(app.getSingletons().contains(resource));
	}

	private static boolean has(WinkApplication app, Class<?> type) {
		return app.getSingletons().stream().anyMatch(type::isInstance);
	}

	@Test
	public void anyElementsAndJAXBElementAsJson() throws Exception {
		String base = TestServer.serve(new WinkApplication(new ItemResource()));
		// The any entries are spread into the JSON object: both tag values merge into one array,
		// size and extra follow, and title comes last.
		assertEquals("{\n  \"tag\" : [ \"a\", \"b\" ],\n  \"size\" : 3,\n  \"extra\" : {\n    \"value\" : \"x\"\n  },\n  \"title\" : \"full\"\n}",
				TestServer.call("GET", base + "/items/full", null, "Accept", JSON).body());
		// The JAXBElement's name, count, becomes the single property key.
		assertEquals("{\n  \"count\" : 7\n}", TestServer.call("GET", base + "/items/element", null, "Accept", JSON).body());
	}

	@Test
	public void unknownJsonPropertiesGoToAnyOrAnswer400() throws Exception {
		String base = TestServer.serve(new WinkApplication(new ItemResource()));
		// Unknown properties of every JSON kind; the echo expected below leaves out gone, whose
		// value is null.
		String posted = "{\"title\":\"cup\",\"color\":\"red\",\"dims\":{\"w\":1},\"tags\":[1,2],\"count\":3,\"ratio\":1.23456789,\"ok\":true,\"gone\":null}";
		HttpResponse<String> echo = TestServer.call("POST", base + "/items", posted, "Content-Type", JSON, "Accept", JSON);
		// Whitespace is stripped before comparing; the unknown properties come back in posted
		// order before title, so they went into any.
		assertEquals("{\"color\":\"red\",\"dims\":{\"w\":1},\"tags\":[1,2],\"count\":3,\"ratio\":1.23456789,\"ok\":true,\"title\":\"cup\"}",
				echo.body().replaceAll("\\s", ""));
		HttpResponse<String> plain = TestServer.call("POST", base + "/items/plain", "{\"value\":\"v\",\"color\":\"red\"}", "Content-Type", JSON, "Accept", JSON);
		// Extra has no any collection, so its unknown color property ends in 400 Bad Request.
		assertEquals(400, plain.statusCode());
	}

	@Test
	public void xmlRoundTripWithContextResolverAndOptions() throws Exception {
		JAXBContextResolver resolver = new JAXBContextResolver();
		resolver.setPackages("com.ixroza.jaxrs");
		// afterPropertiesSet builds the context for the package and has to run before the resolver
		// is used.
		resolver.afterPropertiesSet();
		Set<Object> singletons = new HashSet<Object>();
		singletons.add(new ItemResource());
		singletons.add(resolver);
		singletons.add(new JAXBXmlProvider());
		// The jaxb.encoding option makes XML output declare ISO-8859-1.
		singletons.add(new JAXBMarshallerOptions(Collections.singletonMap("jaxb.encoding", "ISO-8859-1")));
		// A property that JAXB does not accept, used to show which requests the unmarshaller
		// options reach.
		singletons.add(new JAXBUnmarshallerOptions(Collections.singletonMap("no.such.property", "v")));
		// null classes and the none group, so only these singletons handle the entities.
		String base = TestServer.serve(new WinkApplication(null, singletons, "none"));
		HttpResponse<String> full = TestServer.call("GET", base + "/items/full", null, "Accept", "text/xml");
		assertEquals(200, full.statusCode(), full.body());
		assertTrue(full.body().startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""), full.body());
		// In XML the any elements keep their insertion order, unlike the grouped JSON.
		assertTrue(full.body().contains("<tag>a</tag><size>3</size><tag>b</tag><extra><value>x</value></extra>"), full.body());
		HttpResponse<String> echo = TestServer.call("POST", base + "/items", "<item><title>cup</title><note>n</note></item>", "Content-Type", "application/xml", "Accept", "application/xml");
		// An application/xml post round-trips title and note in order.
		assertTrue(echo.body().contains("<item><title>cup</title><note>n</note></item>"), echo.body());
		// The unmarshaller options are for text/xml only, and JAXB refuses their property.
		assertEquals(500, TestServer.call("POST", base + "/items", "<item/>", "Content-Type", "text/xml").statusCode());

		JAXBContextResolver refused = new JAXBContextResolver();
		refused.setPackages("com.ixroza.nothing");
		// Configured with the package com.ixroza.nothing, afterPropertiesSet fails with
		// RuntimeGException.
		assertThrows(RuntimeGException.class, refused::afterPropertiesSet);
	}

	@Test
	public void deserializerModifierModuleReachesJackson() throws Exception {
		Set<Class<?>> seen = new HashSet<Class<?>>();
		ObjectMapper mapper = new ObjectMapper();
		// The anonymous modifier records each bean class whose deserializer builder it sees and
		// returns the builder unchanged.
		mapper.registerModule(new BeanDeserializerModifierModule(new BeanDeserializerModifier() {
			@Override
			public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BasicBeanDescription beanDesc, BeanDeserializerBuilder builder) {
				seen.add(beanDesc.getBeanClass());
				return builder;
			}
		}));
		assertEquals("v", mapper.readValue("{\"value\":\"v\"}", Extra.class).value);
		// Exactly one class, Extra, reached the modifier, so registering the module put it into
		// Jackson's deserializer building.
		assertEquals(Collections.singleton(Extra.class), seen);
	}
}
