/*
 * Builds a Spring context from an inline bean definition, takes the Servlet that the factory bean
 * produces and serves it over HTTP. The test checks that the resource class and the singleton
 * provider, both given as bean properties, take part in answering a request.
 */
package com.ixroza.jaxrs.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixroza.jaxrs.TestServer;

import java.net.http.HttpResponse;

import javax.servlet.Servlet;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

public class ApplicationServletFactoryBeanTest {

	/**
	 * Declares the factory bean with one resource class, a JAXB context resolver singleton whose
	 * packages property is com.ixroza.jaxrs, and a properties map passed as given.
	 */
	private static final String XML = "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>"
			+ "<bean id='servlet' class='com.ixroza.jaxrs.servlet.ApplicationServletFactoryBean'>"
			+ "<property name='classes'><set><value>com.ixroza.jaxrs.ItemResource</value></set></property>"
			+ "<property name='singletons'><set><bean class='com.ixroza.jaxrs.providers.JAXBContextResolver'>"
			+ "<property name='packages' value='com.ixroza.jaxrs'/></bean></set></property>"
			+ "<property name='properties'><map><entry key='wink.defaultUrisRelative' value='false'/></map></property>"
			+ "</bean></beans>";

	@Test
	public void springDeclaredServletServesItsClassesAndSingletons() throws Exception {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext(new ByteArrayResource(XML.getBytes()));
		Servlet servlet = context.getBean("servlet", Servlet.class);
		// A second lookup must return the same object, so the factory bean's product is shared
		// rather than built anew for each lookup.
		assertSame(servlet, context.getBean("servlet"));
		// The Extra in the answer is known only to the resolver's context.
		HttpResponse<String> full = TestServer.call("GET", TestServer.serve(servlet) + "/items/full", null, "Accept", "application/xml");
		// The body is passed as the failure message, so a wrong status shows what came back.
		assertEquals(200, full.statusCode(), full.body());
		assertTrue(full.body().contains("<extra><value>x</value></extra>"), full.body());
		context.close();
	}
}
