package com.ixroza.jaxrs.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixroza.jaxrs.ItemResource;
import com.ixroza.jaxrs.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

public class WinkApplicationTest {

	@Test
	public void servesBeanAsJsonAndXml() throws Exception {
		String base = TestServer.serve(new WinkApplication(new ItemResource()));
		HttpResponse<String> json = TestServer.call("GET", base + "/items/pen", null, "Accept", "application/json");
		assertEquals(200, json.statusCode());
		assertEquals("{\n  \"title\" : \"pen\"\n}", json.body());
		HttpResponse<String> xml = TestServer.call("GET", base + "/items/pen", null, "Accept", "application/xml");
		assertEquals(200, xml.statusCode());
		assertTrue(xml.body().contains("<item><title>pen</title></item>"), xml.body());
	}
}
